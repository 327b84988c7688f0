/*
 * Runs the harness as a single test whose screen comes from the screen property, which names both
 * the activity class and the album. rows() lets opening wait until the adapter has items and as
 * many rows are laid out, then the test prints them and draws the window into a PNG.
 */
package com.mivorio.musik.instrumental;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the screen named by -Dscreen (default Audio361975) in
 * Robolectric with its services and its remote tracks served on 127.0.0.1, prints its title and
 * tracks, and writes a screenshot to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ScreenHarness<Activity>
{
	private static final String SCREEN = System.getProperty("screen", "Audio361975");

	@Override
	Class<Activity> screenClass()
	{
		try
		{
			// An unchecked cast: a class named here that is not an Activity fails only when the
			// screen is built.
			return (Class<Activity>) Class.forName("com.mivorio.musik.instrumental." + SCREEN);
		} catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException("No screen " + SCREEN, e);
		}
	}

	@Override
	String album()
	{
		return SCREEN;
	}

	@Override
	int rows()
	{
		// -1 never equals a child count, so opening waits until the adapter has items and then
		// until that many rows are laid out.
		return list().getAdapter() != null && list().getAdapter().getItemCount() > 0 ? list().getAdapter().getItemCount() : -1;
	}

	@Test
	public void start() throws Exception
	{
		System.out.println(screen.getTitle());
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
		{
			System.out.println((i + 1) + ". " + item(i).title + " - " + item(i).description + " (" + item(i).source + ")");
		}
		View window = screen.getWindow().getDecorView();
		// The bitmap takes the size of the laid-out decor view; native graphics mode makes draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// A relative path, so the target folder is looked for in the working directory and must
		// already exist.
		File png = new File("target", SCREEN + ".png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			// PNG is lossless, so the quality value of 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
