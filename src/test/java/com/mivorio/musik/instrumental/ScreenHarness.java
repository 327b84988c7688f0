/*
 * Gives album screen tests a running screen: subclasses name the activity, the album and the row
 * count to wait for. setUp serves the album's remote list and each remote track over the host,
 * starts the player and cache services, and only then opens the screen and runs until the list
 * shows its rows. The helpers reach rows through the RecyclerView's laid-out children, find
 * context menu items by group id and find the info dialog among Robolectric's shown dialogs, so a
 * test works the screen through these fields and methods after setUp.
 */
package com.mivorio.musik.instrumental;


import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * Opens an album screen in Robolectric with its services, and works it as a user would: rows,
 * their context menus, the options menu and the track info dialog.
 */
public abstract class ScreenHarness<T extends Activity>
{
	/**
	 * The address the host serves on, which expanded track URLs begin with.
	 */
	static final String SERVER = "http://127.0.0.1:18080/";
	static final String EXTRA = "com.mivorio.musik.instrumental.extra.";

	final Host host = new Host();
	ActivityController<T> controller;
	T screen;
	AudioService player;
	AudioCacheService cache;

	abstract Class<T> screenClass();

	abstract String album();

	/** The rows the screen shows once its list has arrived. */
	abstract int rows();

	@Before
	public void setUp() throws Exception
	{
		// A duration of 300000 ms and a preparation delay of 100 ms, so tracks do not finish on
		// their own during a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 100));
		AudioCacheMap.directory = new File(host.app.getCacheDir(), "audio_cache");
		host.serve("/" + album() + "/more.json", "application/json", 200, moreJson().getBytes());
		String[] files = host.app.getResources().getStringArray(array("files"));
		String[] types = host.app.getResources().getStringArray(array("types"));
		for (int i = 0; i < files.length; i++)
		{
			// Only entries typed "remote" are served, each as 100000 zero bytes of audio/wav.
			if ("remote".equals(types[i])) host.serve("/" + files[i], "audio/wav", 200, new byte[100000]);
		}
		host.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Evening Song</body></html>".getBytes());
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		// Opened last, so the services and served files are in place when the screen starts.
		open();
	}

	@After
	public void tearDown()
	{
		host.close();
		// Clears the cache registered under "audio_cache.dat" so it does not carry into the next
		// test.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	int array(String name)
	{
		// For album Audio361977, array("files") looks up Audio361977_track_files; 0 when there is
		// none.
		return host.app.getResources().getIdentifier(album() + "_track_" + name, "array", host.app.getPackageName());
	}

	/** The remote list that expanding the album's playlist fetches. */
	String moreJson()
	{
		return "[{\"file\":\"" + album() + "/extra.wav\",\"title\":\"Extra Take\",\"description\":\"From the list\",\"type\":\"remote\"}]";
	}

	void open()
	{
		// setup() takes the activity through create, start, resume and visible before the wait for
		// rows.
		controller = Robolectric.buildActivity(screenClass()).setup();
		screen = controller.get();
		host.runUntil(() -> list().getChildCount() == rows());
	}

	RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The row's context menu, as a long press builds it. */
	Menu rowMenu(int position)
	{
		// getChildAt counts laid-out children, so position is counted among the rows on screen;
		// the wait keeps the menu from being built while layout is still running.
		host.runUntil(() -> list().getChildAt(position) != null && list().getChildAt(position).isLaidOut() && !list().isComputingLayout());
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu has the row's view fill the menu, as a long press would.
		list().getChildAt(position).createContextMenu(menu);
		return menu;
	}

	boolean offers(int position, int group)
	{
		Menu menu = rowMenu(position);
		for (int i = 0; i < menu.size(); i++)
		{
			// Only the first item in the group is checked for.
			if (menu.getItem(i).getGroupId() == group) return true;
		}
		return false;
	}

	void choose(int position, int group)
	{
		Menu menu = rowMenu(position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Fails the test, naming the group and row that offered nothing.
		throw new AssertionError("group " + group + " not offered for row " + position);
	}

	MenuItem option(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void waitFor(AudioService.PlayerState state)
	{
		host.runUntil(() -> player.getPlayerState() == state);
	}

	AudioItem item(int position)
	{
		// Reads the adapter's item at that position; the cast fails if the adapter holds something
		// other than an AudioItem.
		return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** The track info dialog, once it shows the row's track. */
	View trackInfo(final int position)
	{
		host.runUntil(() -> trackInfoDialog() != null
				&& text(trackInfoDialog(), R.id.title_text).startsWith(item(position).title));
		return trackInfoDialog();
	}

	static View trackInfoDialog()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			// The info dialog is told apart from other shown dialogs by its scrollview.
			if (dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) return dialog.findViewById(R.id.scrollview);
		}
		return null;
	}

	/**
	 * Closes the dialogs. Robolectric prepares a managed dialog only when it creates it, so the
	 * closed info dialog is removed, to be made and prepared anew as a device does on each show.
	 */
	void dismissTrackInfo()
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
		screen.removeDialog(2);
	}

	static String text(View view, int id)
	{
		TextView text = (TextView) view.findViewById(id);
		// A hidden text view counts as showing an empty string.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}
}
