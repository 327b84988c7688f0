/*
 * Album screen tests for Audio361975 through AlbumScreenTest: its list comes from resource arrays
 * with no refresh option, and choosing one of its tracks must take playback back from another
 * album's playlist.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio361975Test extends AlbumScreenTest<Audio361975>
{
	@Override
	Class<Audio361975> screenClass()
	{
		return Audio361975.class;
	}

	@Override
	String album()
	{
		return "Audio361975";
	}

	@Override
	int rows()
	{
		return 4;
	}

	@Test
	public void showsItsListBuiltFromTheArraysWithoutRefresh()
	{
		assertEquals("Piano Nocturnes", screen.getTitle().toString());
		assertEquals("Nocturne in Blue", text(list().getChildAt(0), R.id.title));
		assertNull(option(R.id.refresh));
	}

	@Test
	public void downloadAndPlayTakesOverFromAnotherAlbumsList() throws Exception
	{
		// Row 2's URL is read while this album's playlist is still in the player, before the other
		// album replaces it.
		final String url = player.getPlaylist().getUrl(2);
		controller.pause().stop();
		// The other album fetches more.json on open; an empty array leaves it with only its
		// bundled tracks.
		host.serve("/Audio361977/more.json", "application/json", 200, "[]".getBytes());
		ActivityController<Audio361977> other = Robolectric.buildActivity(Audio361977.class).setup();
		final RecyclerView otherList = (RecyclerView) other.get().findViewById(R.id.recycler);
		host.runUntil(() -> otherList.getChildCount() > 0);
		otherList.getChildAt(0).performClick();
		host.runUntil(() -> player.isPlaying() && player.getPlaylist().id.startsWith("Audio361977"));
		other.pause().stop();
		controller.restart().start().resume();

		// Choosing row 2 again must switch the player back to the remembered URL and play it from
		// a download rather than a stream.
		choose(2, 11);
		host.runUntil(() -> player.isPlaying() && url.equals(player.getCurrentItem().url));
		assertFalse(player.isStreaming());
	}
}
