/*
 * Tests for AudioService run as a started and bound service through Host, with Robolectric's media
 * player standing in for playback. Playlists are built from an album's resource arrays, commands
 * are sent as start intents, and each test waits on the service's player state, the playlist index
 * or the recorded state, error and now-playing broadcasts.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	static final String ACTION = "com.mivorio.musik.instrumental.audio.action.";
	static final String STATE_CHANGED = "com.mivorio.musik.instrumental.broadcast.STATE_CHANGED";
	static final String ERROR = "com.mivorio.musik.instrumental.broadcast.ERROR";

	private final Host host = new Host();
	private AudioService service;

	@Before
	public void setUp()
	{
		// Every data source gets a 3000 ms duration and a 100 ms preparation delay, so tracks end
		// by themselves as the looper advances.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		host.listen(STATE_CHANGED, ERROR, "com.mivorio.musik.instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/**
	 * Builds the playlist from the album's four named resource arrays; the owner is the album's
	 * activity class, which the notification later opens.
	 */
	static Playlist album(Host host, String album)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = album + "/playlist";
		builder.owner = "com.mivorio.musik.instrumental." + album;
		android.content.res.Resources res = host.app.getResources();
		String pkg = host.app.getPackageName();
		return builder.fromResources(host.app, res.getIdentifier(album + "_track_files", "array", pkg),
				res.getIdentifier(album + "_track_titles", "array", pkg), res.getIdentifier(album + "_track_descriptions", "array", pkg),
				res.getIdentifier(album + "_track_types", "array", pkg)).build();
	}

	/**
	 * An index of -1 is sent with commands that take no track index.
	 */
	private void send(String action, int index)
	{
		host.app.startService(new Intent(ACTION + action, null, host.app, AudioService.class).putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", index));
	}

	private void runUntil(final AudioService.PlayerState state)
	{
		host.runUntil(() -> service.getPlayerState() == state);
	}

	@Test
	public void playsPausesResumesAndStopsABundledTrack()
	{
		service.setPlaylist(album(host, "Audio361975"));
		send("PLAY", 1);
		runUntil(AudioService.PlayerState.Playing);
		assertEquals("Quiet Keys", service.getCurrentTitle());
		assertEquals("Playing", host.last(STATE_CHANGED).getStringExtra("com.mivorio.musik.instrumental.extra.STATE"));
		// The duration comes from the media info provider set in setUp.
		assertEquals(3000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent must open the playlist owner's screen and mark that it
		// came from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.mivorio.musik.instrumental.Audio361975", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send("PAUSE", -1);
		runUntil(AudioService.PlayerState.Paused);
		assertTrue(service.hasTrack());
		send("PLAY", 1);
		runUntil(AudioService.PlayerState.Playing);
		send("STOP", -1);
		runUntil(AudioService.PlayerState.Stopped);
		assertFalse(service.hasTrack());
		assertEquals("", service.getCurrentTitle());
	}

	@Test
	public void followsRepeatWhenATrackEndsAndStepsWithNextAndPrevious()
	{
		Playlist playlist = album(host, "Audio361975");
		service.setPlaylist(playlist);
		send("PLAY", 0);
		runUntil(AudioService.PlayerState.Playing);
		// Track 0 ends after its 3000 ms and the playlist moves on to index 1.
		host.runUntil(() -> playlist.getCurrentIndex() == 1);
		assertEquals("Quiet Keys", service.getCurrentTitle());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Three Preparing broadcasts are track 0, track 1 and one repeat of track 1; the index
		// staying at 1 shows the repeat.
		host.runUntil(() -> host.broadcasts.stream().filter(b -> "Preparing".equals(b.getStringExtra("com.mivorio.musik.instrumental.extra.STATE"))).count() >= 3);
		assertEquals(1, playlist.getCurrentIndex());

		send("NEXT", -1);
		host.runUntil(() -> playlist.getCurrentIndex() == 2);
		send("PREV", -1);
		host.runUntil(() -> playlist.getCurrentIndex() == 1);
		send("PREV", -1);
		send("PREV", -1);
		// From index 1 two PREVs lead to 0 and then wrap around to index 3.
		host.runUntil(() -> playlist.getCurrentIndex() == 3);
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndThenPlays() throws Exception
	{
		Playlist saved = album(host, "Audio361977");
		// The playlist is saved to a file; the service must load it through the PendingIntent
		// before it can play index 1.
		new Playlist.PlaylistLoader(saved).save(host.app, "saved.json");
		Intent load = Audio361977_PlaylistManager.createLoadIntent(host.app, "saved.json");
		Intent play = new Intent(ACTION + "PLAY", null, host.app, AudioService.class)
				.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", 1)
				.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_ID", saved.id)
				.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		runUntil(AudioService.PlayerState.Playing);
		assertTrue(saved.isEqualTo(service.getPlaylist()));
		assertEquals("Open Strings", service.getCurrentTitle());
	}

	@Test
	public void aTrackThatCannotPlayIsReportedAndStops()
	{
		Playlist playlist = album(host, "Audio361975");
		// Robolectric's media player throws this IOException when given track 2's URL, so
		// preparing that track fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(2)), new IOException("unreachable"));
		service.setPlaylist(playlist);
		send("PLAY", 2);
		host.runUntilBroadcast(ERROR);
		assertEquals("Unable to play Midnight Study", host.last(ERROR).getStringExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE"));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
	}
}
