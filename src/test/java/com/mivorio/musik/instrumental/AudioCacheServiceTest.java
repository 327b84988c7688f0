/*
 * Tests for AudioCacheService that drive it the way a device would, with intents passed through
 * Host and Host's local HTTP server as the remote end. Every cache broadcast is recorded, so each
 * test checks both the broadcasts and the files on disk: downloads with progress and autoplay,
 * refused types and server errors, cancel and delete, saving only on change, loading back, merging
 * an older cache file, and a download finishing after the service has moved to another cache file.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String BROADCAST = "com.mivorio.musik.instrumental.AudioCache.broadcast.";
	private static final String EXTRA = "com.mivorio.musik.instrumental.extra.";
	private static final String URL = "http://127.0.0.1:18080/track.wav";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Host host = new Host();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// AudioCacheMap.directory is static, so each test points it at its own temporary folder.
		AudioCacheMap.directory = folder.newFolder("cache");
		host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
				BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
		// 100000 bytes is over Host's 50000-byte split, so the body arrives in two halves 300 ms
		// apart and progress can be caught at 50000.
		host.serve("/track.wav", "audio/wav", 200, new byte[100000]);
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		host.close();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/**
	 * Collects, in broadcast order, the status carried by each STATUS_CHANGE broadcast.
	 */
	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : host.broadcasts)
		{
			if (intent.getAction().endsWith("STATUS_CHANGE")) states.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		return states;
	}

	/**
	 * The intent reaches the service only when Host.runUntil hands it to onStartCommand.
	 */
	private void download(String url)
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		host.app.startService(intent.putExtra(EXTRA + "FROM_URI", url));
	}

	private void downloadTrack()
	{
		// Downloads are recorded in audio_cache.dat, the file that savesOnlyWhenChanged and
		// preload read back from disk.
		service.switchTo("audio_cache.dat");
		Intent play = new Intent(AudioServiceTest.ACTION + "PLAY", null, host.app, AudioService.class);
		service.enqueueDownload(URL, false, true, PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
	}

	@Test
	public void downloadsIntoTheCacheAndStartsTheAutoplayIntent()
	{
		host.app.startService(new Intent("com.mivorio.musik.instrumental.AudioCache.action.START", null, host.app, AudioCacheService.class));
		service.switchTo("audio_cache.dat");
		Intent play = new Intent(AudioServiceTest.ACTION + "PLAY", null, host.app, AudioService.class);
		service.enqueueDownload(URL, false, true, PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE));
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.runUntil(() -> {
			Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			// The notification holds 50000 only during the pause between the two halves of the
			// body.
			return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 50000;
		});
		assertEquals(100000, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
		// One download goes through exactly these three states, with no repeat of any of them.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states().toString());
		assertTrue(service.isCached(URL));
		assertEquals(100000, new File(service.getItemPath(URL)).length());
		// The autoplay PendingIntent targets AudioService, so its PLAY intent shows up among those
		// Host started.
		host.runUntil(() -> host.started.stream().anyMatch(intent -> (AudioServiceTest.ACTION + "PLAY").equals(intent.getAction())));

		// A second request for the same URL finds it cached and leaves the foreground state.
		download(URL);
		host.runUntilBroadcast(BROADCAST + "ALREADY_IN_CACHE");
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusedTypesAndServerErrorsEndInError() throws Exception
	{
		// Served with status 200, yet the text/html type makes the service refuse the file.
		host.serve("/page.wav", "text/html", 200, "<html></html>".getBytes());
		download("http://127.0.0.1:18080/page.wav");
		host.runUntilBroadcast(BROADCAST + "ERROR");
		assertEquals("Not an audio file: text/html", host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals("ERROR", service.getItem("http://127.0.0.1:18080/page.wav").state.name());

		host.broadcasts.clear();
		// gone.wav was never passed to serve, so Host answers 404, and no partial file may remain.
		download("http://127.0.0.1:18080/gone.wav");
		host.runUntilBroadcast(BROADCAST + "ERROR");
		assertEquals("The server answered 404", host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(new File(service.getItemPath("http://127.0.0.1:18080/gone.wav")).exists());
	}

	@Test
	public void cancelStopsADownloadAndDeleteRemovesOne()
	{
		service.enqueueDownload(URL, false, false, null);
		// The cancel comes straight after the enqueue, before the download can finish.
		service.cancelDownload(URL);
		host.runUntil(() -> service.getItem(URL).state == CacheItem.CacheState.CANCELLED);
		assertFalse(service.isCached(URL));
		assertFalse(new File(service.getItemPath(URL)).exists());

		downloadTrack();
		Intent delete = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DELETE", null, host.app, AudioCacheService.class);
		host.app.startService(delete.putExtra(EXTRA + "FROM_URI", URL));
		host.runUntilBroadcast(BROADCAST + "DELETED");
		assertFalse(new File(service.getItemPath(URL)).exists());
		assertFalse(service.isCached(URL));
		// A deleted item stays known to the service, but in READY state and no longer cached.
		assertEquals(CacheItem.CacheState.READY, service.getItem(URL).state);
	}

	@Test
	public void savesOnlyWhenChangedAndLoadsTheFileBack() throws Exception
	{
		downloadTrack();
		host.runUntilBroadcast(BROADCAST + "SAVED");
		Intent save = new Intent("com.mivorio.musik.instrumental.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		// A change made while a save runs is written by the next save.
		host.broadcasts.clear();
		// A copy with only the action lacks ONLY_IF_CHANGED, so this save runs unconditionally.
		service.onStartCommand(new Intent(save.getAction()), 0, 0);
		// The short sleep lets that save start before the state change below, so the change lands
		// while it runs.
		Thread.sleep(5);
		service.setItemState(URL, CacheItem.CacheState.READY);
		host.runUntilBroadcast(BROADCAST + "SAVED");
		host.broadcasts.clear();
		// The change made during the first save is still pending, so the only-if-changed save
		// writes and broadcasts.
		host.app.startService(save);
		host.runUntilBroadcast(BROADCAST + "SAVED");
		host.broadcasts.clear();
		host.app.startService(save);
		// Waits until Host has handed this very intent to the service; one more pass of runUntil
		// then lets it finish before checking that nothing was saved.
		host.runUntil(() -> host.started.size() > 1 && host.started.get(host.started.size() - 1) == save);
		host.runUntil(() -> true);
		assertNull(host.last(BROADCAST + "SAVED"));

		// The flag changes only in memory; LOAD_CACHE must restore the cached state from the saved
		// file.
		service.setItemFlag(URL, false);
		assertFalse(service.isCached(URL));
		host.app.startService(new Intent("com.mivorio.musik.instrumental.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.runUntilBroadcast(BROADCAST + "LOADED");
		assertTrue(service.isCached(URL));
	}

	@Test
	public void preloadMergesAnOlderCacheFileOnce() throws Exception
	{
		// A cache map built apart from the service and written under the name of an older cache
		// file.
		AudioCacheMap older = new AudioCacheMap(null);
		older.setFlag("http://127.0.0.1:18080/old.wav", true);
		older.setState("http://127.0.0.1:18080/old.wav", CacheItem.CacheState.DOWNLOADED);
		File olderFile = host.app.getFileStreamPath("Audio361975_cache.dat");
		older.write(olderFile);
		service.switchTo("audio_cache.dat");
		service.preloadCache("Audio361975_cache.dat");
		// Preload merges the older file into the current cache and then deletes it.
		host.runUntil(() -> !olderFile.exists());
		assertTrue(service.isCached("http://127.0.0.1:18080/old.wav"));
		// A preference keyed by the older file's name is set once the file has been merged.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio361975_cache.dat", false));

		service.switchTo("other.dat");
		// After switching, the merged entry is gone from the current map, yet the save that
		// follows writes it into audio_cache.dat on disk.
		assertFalse(service.containsItem("http://127.0.0.1:18080/old.wav"));
		host.runUntilBroadcast(BROADCAST + "SAVED");
		assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat")).isCached("http://127.0.0.1:18080/old.wav"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		service.switchTo("first.dat");
		service.enqueueDownload(URL, false, false, null);
		// The switch happens before the download ends, so the result must go to first.dat and not
		// to the current second.dat.
		service.switchTo("second.dat");
		host.runUntilBroadcast(BROADCAST + "DOWNLOADED");
		assertFalse(service.containsItem(URL));
		host.runUntil(() -> {
			try
			{
				return AudioCacheMap.read(host.app.getFileStreamPath("first.dat")).isCached(URL);
			} catch (java.io.IOException stillWriting)
			{
				// The file may be read while it is still being written; the IOException only means
				// to try again on the next pass.
				return false;
			}
		});
	}
}
