/*
 * Tests the per-album playlist manager services by starting them with action intents and checking
 * the broadcasts they answer with. setUp listens for every answer action of every album, and send
 * clears the collected broadcasts, starts the service and runs the host until an answer is in,
 * then returns the first one. Each manager class is found by a name built from the album, and its
 * current playlist is set and read through static methods by reflection, so that playlist is state
 * shared between the test and the service. The manager's STATUS is read from shared preferences
 * named after it.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of every extra key, as in EXTRA + "FILENAME".
	 */
	private static final String EXTRA = "com.mivorio.musik.instrumental.PlaylistManager.extra.";
	/**
	 * A one-entry remote list served as more.json; its file path is relative, and the expand test
	 * expects it resolved against the served address.
	 */
	private static final String LIST = "[{\"file\":\"Audio361977/extra.wav\",\"title\":\"Extra\",\"description\":\"d\",\"type\":\"remote\"}]";

	private final Host host = new Host();

	@Before
	public void setUp()
	{
		// All five answers of all three albums are listened for before any test, so whichever
		// answer a manager sends can be seen in host.broadcasts, which send polls.
		for (String album : new String[]{"Audio361968", "Audio361975", "Audio361977"})
		{
			for (String answer : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				host.listen(prefix(album) + "broadcast." + answer);
		}
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private static String prefix(String album)
	{
		// For "Audio361977" this gives
		// "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.", to which "action.LOAD" or
		// "broadcast.ERROR" is appended.
		return "com.mivorio.musik.instrumental." + album + ".PlaylistManager.";
	}

	private Intent intent(String album, String action) throws ClassNotFoundException
	{
		// An explicit intent to the album's own manager class; an album without one throws
		// ClassNotFoundException here.
		Class<?> manager = Class.forName("com.mivorio.musik.instrumental." + album + "_PlaylistManager");
		return new Intent(prefix(album) + "action." + action, null, host.app, manager);
	}

	/** Sends the intent and returns the manager's answer. */
	private Intent send(String album, Intent intent)
	{
		// Cleared first so that get(0) below is an answer to this request and not one left from an
		// earlier call.
		host.broadcasts.clear();
		host.app.startService(intent);
		host.runUntil(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				for (Intent answer : host.broadcasts)
				{
					// Any broadcast other than PLAYLIST_SAVED ends the wait, but PLAYLIST_SAVED
					// ends it only for a SAVE request, so a load or expand is not taken as
					// answered by a save notice alone.
					if (!answer.getAction().endsWith("PLAYLIST_SAVED") || intent.getAction().endsWith("SAVE")) return true;
				}
				return false;
			}
		});
		return host.broadcasts.get(0);
	}

	private Intent load(String album, String filename, long maxAge) throws Exception
	{
		// maxAge is in milliseconds: 86400000 is one day, and 1 lets a file of a few milliseconds
		// count as too old.
		Intent load = intent(album, "LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return send(album, load);
	}

	private Intent expand(String album) throws Exception
	{
		// Starts from an empty playlist carrying the album's id, so the expanded list is built
		// from the album's four resource arrays; SAVE_AFTER_EXPANDING also makes the manager save
		// to <album>.json.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = album + "/playlist";
		setCurrent(album, builder.build());
		int files = res(album + "_track_files");
		Intent expand = intent(album, "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", files)
				.putExtra(EXTRA + "TITLES_RES_ID", res(album + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(album + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(album + "_track_types"))
				.putExtra(EXTRA + "FILENAME", album + ".json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return send(album, expand);
	}

	private int res(String name)
	{
		// getIdentifier returns 0 when no array has that name.
		return host.app.getResources().getIdentifier(name, "array", host.app.getPackageName());
	}

	private static void setCurrent(String album, Playlist playlist) throws Exception
	{
		// Invoked with a null receiver because setCurrentPlaylist is static; the playlist set here
		// stays with the class for later calls.
		Class.forName("com.mivorio.musik.instrumental." + album + "_PlaylistManager")
				.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private static Playlist current(String album) throws Exception
	{
		return (Playlist) Class.forName("com.mivorio.musik.instrumental." + album + "_PlaylistManager")
				.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private String status(String album)
	{
		// Mode 0 is MODE_PRIVATE; null is returned when no STATUS has been written.
		return host.app.getSharedPreferences("com.mivorio.musik.instrumental." + album + ".PlaylistManager", 0).getString("STATUS", null);
	}

	@Test
	public void eachManagerSavesAndLoadsItsPlaylist() throws Exception
	{
		// Every album's manager is given the same Audio361975 tracks under its own id, so only the
		// manager differs between rounds.
		for (String album : new String[]{"Audio361968", "Audio361975", "Audio361977"})
		{
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
			builder.id = album + "/playlist";
			Playlist saved = builder.fromResources(host.app, res("Audio361975_track_files"), res("Audio361975_track_titles"),
					res("Audio361975_track_descriptions"), res("Audio361975_track_types")).build();
			setCurrent(album, saved);
			Intent answer = send(album, intent(album, "SAVE").putExtra(EXTRA + "FILENAME", album + ".json"));
			assertEquals(prefix(album) + "broadcast.PLAYLIST_SAVED", answer.getAction());
			assertEquals("SAVED", status(album));

			// Clearing the current playlist makes the final check compare with what LOAD read from
			// the file, not with the object still held.
			setCurrent(album, null);
			answer = load(album, album + ".json", 86400000L);
			assertEquals(prefix(album) + "broadcast.PLAYLIST_LOADED", answer.getAction());
			assertEquals(album + "/playlist", answer.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals("FRESH", status(album));
			assertTrue(saved.isEqualTo(current(album)));
		}
	}

	@Test
	public void loadReportsStaleMissingDamagedAndUnnamedFiles() throws Exception
	{
		String album = "Audio361977";
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = album + "/playlist";
		setCurrent(album, builder.build());
		// Saves an empty playlist; the 5 ms sleep makes the file older than the 1 ms maximum age,
		// so loading it reports STALE.
		send(album, intent(album, "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
		Thread.sleep(5);
		Intent answer = load(album, "old.json", 1L);
		assertEquals(prefix(album) + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
		assertEquals("STALE", answer.getStringExtra(EXTRA + "STATUS"));

		// With a maximum age of 0 a file that does not exist is answered with NOT_FOUND.
		assertEquals("NOT_FOUND", load(album, "missing.json", 0L).getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = host.app.openFileOutput("damaged.json", 0))
		{
			// A truncated JSON object, so parsing fails and the status is ERROR_LOADING.
			out.write("{\"saved\":".getBytes());
		}
		assertEquals("ERROR_LOADING", load(album, "damaged.json", 0L).getStringExtra(EXTRA + "STATUS"));

		// An empty name is answered with broadcast.ERROR rather than PLAYLIST_NOT_LOADED, though
		// the status is the same ERROR_LOADING.
		answer = load(album, "", 0L);
		assertEquals(prefix(album) + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_LOADING", answer.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandReplacesTheRemoteListAndSaves() throws Exception
	{
		host.serve("/Audio361977/more.json", "application/json", 200, LIST.getBytes());
		Intent answer = expand("Audio361977");
		assertEquals(prefix("Audio361977") + "broadcast.PLAYLIST_EXPANDED", answer.getAction());
		Playlist expanded = current("Audio361977");
		// Four tracks from the resources plus the one served entry, which lands at index 4 with
		// its path joined to the server address.
		assertEquals(5, expanded.size());
		assertEquals("http://127.0.0.1:18080/Audio361977/extra.wav", expanded.getUrl(4));
		assertEquals("Audio361977", expanded.folder);
		// The save follows the EXPANDED answer, so its broadcast is waited for before the status
		// is read.
		host.runUntilBroadcast(prefix("Audio361977") + "broadcast.PLAYLIST_SAVED");
		assertEquals("SAVED", status("Audio361977"));
	}

	@Test
	public void expandFailsWithoutTheRemoteListAndStopsWhenCancelled() throws Exception
	{
		// Only /other is served, so fetching Audio361968's more.json fails and expanding ends in
		// ERROR_EXPANDING.
		host.serve("/other", "text/plain", 200, new byte[0]);
		Intent answer = expand("Audio361968");
		assertEquals(prefix("Audio361968") + "broadcast.ERROR", answer.getAction());
		assertEquals("ERROR_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));

		for (String album : new String[]{"Audio361968", "Audio361975", "Audio361977"})
		{
			host.app.startService(intent(album, "CANCEL"));
			answer = expand(album);
			assertEquals("CANCELLED_EXPANDING", answer.getStringExtra(EXTRA + "STATUS"));
			// The manager takes one intent at a time: once a later LOAD is answered, the
			// cancelled EXPAND has sent all it sends.
			host.app.startService(intent(album, "LOAD"));
			// This LOAD carries no FILENAME, so its answer is ERROR_LOADING; it is at index 1
			// because the cancelled expand's answer stays at index 0.
			host.runUntil(() -> host.broadcasts.size() > 1);
			assertEquals("ERROR_LOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		}
		assertFalse(Audio361975_PlaylistManager.isSavingOrExpanding(host.app));
	}

	@Test
	public void aWaitingPlayStartsOnTheExpandedList() throws Exception
	{
		// Robolectric's MediaInfo takes a duration of 3000 ms and a preparation delay of 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		// Audio361975 gets no list served; its playlist has no remote list entry, so expanding it
		// needs none.
		host.serve("/Audio361968/more.json", "application/json", 200, LIST.getBytes());
		host.serve("/Audio361977/more.json", "application/json", 200, LIST.getBytes());
		AudioService player = host.service(AudioService.class);
		for (String album : new String[]{"Audio361968", "Audio361975", "Audio361977"})
		{
			Intent play = new Intent(AudioServiceTest.ACTION + "PLAY", null, host.app, AudioService.class);
			host.app.startService(play.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_ID", album + "/playlist")
					.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", 0));
			expand(album);
			// The player must hold the very Playlist object the manager now has, not merely an
			// equal one, which shows the waiting PLAY picked up the expanded list.
			host.runUntil(() -> player.isPlaying() && player.getPlaylist() == current(album));
			assertTrue(player.getPlaylist().size() > 0);
		}
	}
}
