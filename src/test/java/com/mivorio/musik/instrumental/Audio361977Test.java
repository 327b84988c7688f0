/*
 * Album screen tests for Audio361977, whose list is expanded from a served more.json and saved by
 * its playlist manager. The server's request count tells whether a later open fetched the JSON
 * again or loaded the saved list, which the manager announces with a local broadcast.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio361977Test extends AlbumScreenTest<Audio361977>
{
	/**
	 * Prefix of the manager's broadcast actions; the tests append the action name to it.
	 */
	private static final String MANAGER = "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.";

	@Override
	Class<Audio361977> screenClass()
	{
		return Audio361977.class;
	}

	@Override
	String album()
	{
		return "Audio361977";
	}

	@Override
	int rows()
	{
		return 5;
	}

	private String status()
	{
		return Audio361977_PlaylistManager.readStatus(host.app).name();
	}

	@Test
	public void expandsItsListWhenNoneIsSavedThenLoadsTheSavedOne()
	{
		assertEquals("Guitar Evenings", screen.getTitle().toString());
		assertEquals("Extra Take", item(4).title);
		host.runUntil(() -> "SAVED".equals(status()));
		// The first open fetches more.json exactly once, and that fetch supplies the fifth row,
		// "Extra Take".
		assertEquals(1, (int) host.requests.get("/Audio361977/more.json"));

		controller.pause().stop().destroy();
		host.listen(MANAGER + "broadcast.PLAYLIST_LOADED");
		// The second open must use the saved list: its first recorded broadcast is PLAYLIST_LOADED
		// and the request count is still 1.
		open();
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", host.broadcasts.get(0).getAction());
		assertEquals(1, (int) host.requests.get("/Audio361977/more.json"));
	}

	@Test
	public void refreshShowsItsProgressUntilTheListIsExpandedAgain()
	{
		host.runUntil(() -> "SAVED".equals(status()));
		screen.onOptionsItemSelected(option(R.id.refresh));
		// While the refresh runs the menu item carries an action view; it is cleared once the
		// second fetch of more.json has expanded the list.
		assertNotNull(option(R.id.refresh).getActionView());
		host.runUntil(() -> option(R.id.refresh).getActionView() == null);
		assertEquals(2, (int) host.requests.get("/Audio361977/more.json"));
	}

	@Test
	public void aRestartReloadsTheSavedList()
	{
		host.runUntil(() -> "SAVED".equals(status()));
		host.listen(MANAGER + "broadcast.PLAYLIST_LOADED");
		controller.pause().stop().restart().start().resume();
		// Stop and restart without destroy must still announce PLAYLIST_LOADED again.
		host.runUntilBroadcast(MANAGER + "broadcast.PLAYLIST_LOADED");
	}
}
