/*
 * Screen tests shared by the album screens: each concrete subclass runs them against its own
 * activity. Every test drives the screen through clicks, menu options and row actions, then waits
 * with host.runUntil or waitFor until the player service, cache and broadcasts have caught up, so
 * the assertions read settled state. The numbers 11 to 19 given to choose and offers are the cache
 * groups of PlaylistAdapter.addCacheItems; other numbers are the screen's own row actions, such as
 * 4 for share and 6 for track info, as the assertions after them show.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The jobs that both album screens do, run through the real screen, services and broadcasts.
 */
public abstract class AlbumScreenTest<T extends Activity> extends ScreenHarness<T>
{
	@Test
	public void aTappedTrackPlaysWithTheControlsFollowing()
	{
		list().getChildAt(0).performClick();
		waitFor(AudioService.PlayerState.Playing);
		host.runUntil(() -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(item(0).title, text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// Through TimeFormat, "5:00" means a duration between 300000 and 300999 ms.
		assertEquals("5:00", text(R.id.time_total));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it, and 2500 ms
		// shows as "0:02" because TimeFormat drops the remainder.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
		host.runUntil(() -> "0:02".equals(text(R.id.time_current)));

		screen.findViewById(R.id.pause).performClick();
		waitFor(AudioService.PlayerState.Paused);
		host.runUntil(() -> screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.next).performClick();
		host.runUntil(() -> player.getPlaylist().getCurrentIndex() == 1 && player.isPlaying());
		assertEquals(item(1).title, text(R.id.track_title));
		screen.findViewById(R.id.prev).performClick();
		host.runUntil(() -> player.getPlaylist().getCurrentIndex() == 0 && player.isPlaying());
		screen.onOptionsItemSelected(option(R.id.stop));
		waitFor(AudioService.PlayerState.Stopped);
		host.runUntil(() -> text(R.id.track_title).isEmpty() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shuffleAndRepeatAreSetAndRemembered()
	{
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// Repeat-all from the menu replaces the single-track repeat set by the indicator, while
		// shuffle stays on.
		screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
		host.runUntil(() -> player.getPlaylist() != null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player.getShuffleOrder());

		// recreate builds a new activity, so the checks below must come from state kept outside
		// the old one.
		controller.recreate();
		screen = controller.get();
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		screen.onOptionsItemSelected(option(R.id.shuffle_mode_off));
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesFromTheMenuAndFromARowAndHasNoCurrentTrackToGoTo()
	{
		screen.onOptionsItemSelected(option(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Musik Instrumental", share.getStringExtra(Intent.EXTRA_TEXT));

		// A row share adds that track's title and url, while the menu share above, with nothing
		// playing, sends only the fixed text.
		choose(2, 4);
		share = shadowOf(screen).getNextStartedActivity();
		AudioItem remote = item(2);
		assertEquals("Listening to " + remote.title + " " + remote.url, share.getStringExtra(Intent.EXTRA_TEXT));

		screen.onOptionsItemSelected(option(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTrackInfoForAnAssetARemoteFileAndALiveStream() throws Exception
	{
		// A progress dialog covers the lookup until trackInfo returns the info view.
		choose(0, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		View info = trackInfo(0);
		assertEquals(item(0).title, text(info, R.id.title_text));
		assertEquals(item(0).description, text(info, R.id.description_text));
		dismissTrackInfo();

		String remote = player.getPlaylist().getUrl(2);
		// Metadata is registered for row 2's url, which UrlInfoTask hands to the retriever.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Arbor");

		choose(2, 6);
		assertEquals("Ann Arbor", text(trackInfo(2), R.id.artist_text));
		dismissTrackInfo();

		choose(3, 6);
		info = trackInfo(3);
		assertTrue(text(info, R.id.title_text).endsWith("Evening Song"));
		// Row 3 is a live stream, so its text comes from the parsed stats line: 3 current
		// listeners, 5 unique, and the song title as the last field.
		assertTrue(text(info, R.id.shoutcast_text).contains("3 listeners (5 unique)"));
		dismissTrackInfo();
	}

	@Test
	public void aLookupCanBeCancelledAndAStreamThatAnswersBadlyIsNotAskedAgain() throws Exception
	{
		// A large page with no commas, in which ShoutcastInfo.parse finds fewer than seven fields.
		host.serve("/7.html", "text/html", 200, new byte[60000]);
		choose(3, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		// After 800 ms of real time the cancelled lookup must not have opened a dialog, so the
		// latest dialog is still the hidden progress one.
		final long end = System.currentTimeMillis() + 800;
		host.runUntil(() -> System.currentTimeMillis() > end);
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());

		host.serve("/7.html", "text/html", 200, "<html><body>no stats here</body></html>".getBytes());
		choose(3, 6);
		// A page with no stats line ends in ShoutcastInfo.empty(), shown as an empty stats text.
		assertEquals("", text(trackInfo(3), R.id.shoutcast_text));
		dismissTrackInfo();
		choose(3, 6);
		trackInfo(3);
		// Two requests in all, the cancelled one and the one without stats; the third opening of
		// row 3 fetched nothing.
		assertEquals(2, (int) host.requests.get("/7.html"));
	}

	@Test
	public void setsATrackAsRingtoneThroughThePermissionSteps()
	{
		host.listen("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET", "com.mivorio.musik.instrumental.SetRingtoneService.ERROR");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_ERRORED makes the app unable to write system settings, so the screen must ask for
		// that first.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> true);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Storage permission is requested only after settings access comes back allowed.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not answer permission requests itself, so the test delivers the grant.
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

		host.runUntilBroadcast("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		// Cleared so that the wait below needs a new RINGTONE_SET and not the first one.
		host.broadcasts.clear();
		// With both permissions now held, row 1 is set as the alarm with no further steps.
		choose(1, 3);
		host.runUntilBroadcast("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadsPlaysRewindsPausesResumesStopsCancelsAndDeletesFromTheRowMenu()
	{
		final String url = player.getPlaylist().getUrl(2);
		// Row 0 is not offered a download, unlike row 2.
		assertFalse(offers(0, 12));
		choose(2, 12);
		host.runUntil(() -> cache.isCached(url));
		// Once the file is pinned, the row offers play (14), and playback comes from the cache
		// rather than a stream.
		choose(2, 14);
		waitFor(AudioService.PlayerState.Playing);
		assertEquals(url, player.getCurrentItem().url);
		assertFalse(player.isStreaming());

		// While playing, the row holds pause, stop and rewind, as addCacheItems builds them.
		host.runUntil(() -> offers(2, 16) && offers(2, 17) && offers(2, 18));
		choose(2, 18);
		choose(2, 16);
		waitFor(AudioService.PlayerState.Paused);
		host.runUntil(() -> offers(2, 15));
		choose(2, 15);
		waitFor(AudioService.PlayerState.Playing);
		choose(2, 17);
		waitFor(AudioService.PlayerState.Stopped);
		// Stopped but still pinned, the row falls back to play.
		host.runUntil(() -> offers(2, 14));
		// Delete must remove both the cache entry and its file.
		choose(2, 19);
		host.runUntil(() -> !cache.isCached(url) && !new File(cache.getItemPath(url)).exists());

		choose(2, 11);
		// Cancel exists only while a download is queued or running, so it is chosen right after
		// download-and-play.
		choose(2, 13);
		host.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isCached(url));
		// Download-and-play after a cancel starts over and ends with the file cached and playing.
		choose(2, 11);
		waitFor(AudioService.PlayerState.Playing);
		assertTrue(cache.isCached(url));
	}

	@Test
	public void aDownloadToPlayOutlivesTheScreen()
	{
		final String url = player.getPlaylist().getUrl(2);
		choose(2, 11);
		// The screen is paused and stopped right after the request, yet the download and playback
		// still finish.
		controller.pause().stop();
		waitFor(AudioService.PlayerState.Playing);
		assertTrue(cache.isCached(url));
		assertEquals(url, player.getCurrentItem().url);
	}

	@Test
	public void keepsTrackInfoAndTheTitleAcrossRecreation()
	{
		list().getChildAt(1).performClick();
		waitFor(AudioService.PlayerState.Playing);
		String title = player.getCurrentTitle();
		choose(1, 6);
		trackInfo(1);
		dismissTrackInfo();
		controller.recreate();
		screen = controller.get();
		host.runUntil(() -> title.equals(text(R.id.track_title)));
		// A device shows the managed dialog again itself; Robolectric leaves that to the test.
		screen.showDialog(2);
		// The re-shown track-info dialog must still carry the playing track's title.
		assertEquals(title, text(trackInfo(1), R.id.title_text));
	}
}
