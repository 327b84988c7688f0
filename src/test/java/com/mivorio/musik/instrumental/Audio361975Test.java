package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361975Test
{
	private final Host host = new Host();

	@After
	public void tearDown()
	{
		host.close();
	}

	@Test
	public void opensWithTheAlbumList()
	{
		host.service(AudioService.class);
		host.service(AudioCacheService.class);
		final Audio361975 screen = Robolectric.buildActivity(Audio361975.class).setup().get();
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.runUntil(() -> list.getChildCount() == 4);
		assertEquals("Piano Nocturnes", screen.getTitle().toString());
		assertEquals("Nocturne in Blue", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}
}
