/*
 * Screen tests for Audio361968 that run through ScreenHarness, which takes the screen class, album
 * name, extra JSON and row count from the overrides here. The tests tap a row, open the track info
 * dialog for a live stream, a bundled asset, a remote file and a missing asset, and recreate the
 * activity while the dialog or its lookup is still open.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio361968Test extends ScreenHarness<Audio361968>
{
	@Override
	Class<Audio361968> screenClass()
	{
		return Audio361968.class;
	}

	@Override
	String album()
	{
		return "Audio361968";
	}

	@Override
	String moreJson()
	{
		// One extra asset entry whose file is not bundled; it becomes the fourth row, which is why
		// rows() is 4 and item(3) is "Lost Take".
		return "[{\"file\":\"missing.wav\",\"title\":\"Lost Take\",\"description\":\"Not bundled\",\"type\":\"asset\"}]";
	}

	@Override
	int rows()
	{
		return 4;
	}

	@Test
	public void listsItsTracksThroughItsManager()
	{
		assertEquals("Strings at Dawn", screen.getTitle().toString());
		assertEquals("First Light", item(0).title);
		assertEquals("Lost Take", item(3).title);
		// The test ends only once the playlist manager's stored status reads SAVED.
		host.runUntil(() -> Audio361968_PlaylistManager.readStatus(host.app) == PlaylistManagerStatus.SAVED);
	}

	@Test
	public void aTappedTrackPlays()
	{
		list().getChildAt(0).performClick();
		waitFor(AudioService.PlayerState.Playing);
		assertEquals("First Light", player.getCurrentTitle());
	}

	@Test
	public void showsTrackInfoForALiveStreamAnAssetAndARemoteFile()
	{
		choose(2, 6);
		View info = trackInfo(2);
		assertTrue(text(info, R.id.title_text).endsWith("Evening Song"));
		assertTrue(text(info, R.id.shoutcast_text).contains("3 listeners (5 unique)"));
		dismissTrackInfo();

		choose(0, 6);
		assertEquals(item(0).description, text(trackInfo(0), R.id.description_text));
		dismissTrackInfo();

		// Metadata is registered for the exact DataSource of row 1's URL, so only that remote
		// track's info shows the album and genre.
		DataSource remote = DataSource.toDataSource(item(1).url);
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn Sessions");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Strings");
		choose(1, 6);
		info = trackInfo(1);
		assertEquals("Dawn Sessions", text(info, R.id.album_text));
		assertEquals("Strings", text(info, R.id.genre_text));
		dismissTrackInfo();

		// The unbundled asset still shows the description from its JSON entry, but its album field
		// stays empty.
		choose(3, 6);
		info = trackInfo(3);
		assertEquals("Not bundled", text(info, R.id.description_text));
		assertEquals("", text(info, R.id.album_text));
	}

	@Test
	public void keepsTheShownTrackInfoAcrossRecreation()
	{
		choose(0, 6);
		String description = text(trackInfo(0), R.id.description_text);
		controller.recreate();
		screen = controller.get();
		// A device shows the managed dialog again itself; Robolectric leaves that to the test.
		screen.showDialog(2);
		// Dialog id 2 is the track info dialog; after recreation it must show the same title and
		// description as before, with the artist heading still hidden.
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("First Light", text(info, R.id.title_text));
		assertEquals(description, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void aLookupLostWithTheScreenEndsInAToast()
	{
		choose(0, 6);
		controller.recreate();
		screen = controller.get();
		// A device shows the managed progress dialog again itself; Robolectric leaves that to the test.
		screen.showDialog(3);
		// With the progress dialog shown again on the new screen, the test waits for the toast
		// that reports the lookup as failed.
		host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
	}
}
