/*
 * Checks Playlist's own rules on albums built by AudioServiceTest.album: how advance and previous
 * move by repeat mode and reason, that shuffle order plays each track once, which resource lists
 * need expanding and what kinds of item they give, and how sameness by id differs from equality of
 * contents.
 */
package com.mivorio.musik.instrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Host host = new Host();

	@Test
	public void aFinishedTrackAdvancesByTheRepeatMode()
	{
		Playlist playlist = AudioServiceTest.album(host, "Audio361975");
		playlist.setCurrentIndex(3);
		// Completing index 3 under the default repeat mode returns -1 and leaves the index at 3,
		// so play ends there.
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only on completion; a MANUAL advance still moves on, here wrapping
		// from 3 to 0.
		assertEquals(3, playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS both directions wrap: previous from 0 gives 3, and completing 3 gives
		// 0.
		assertEquals(3, playlist.previous());
		assertEquals(0, playlist.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void shufflePlaysEveryTrackOnce()
	{
		Playlist playlist = AudioServiceTest.album(host, "Audio361977");
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		// One manual advance picks the first track of the shuffled order; then size() completions
		// must visit size() distinct indexes, and one more completion ends play with -1.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		for (int i = 0; i < playlist.size(); i++)
		{
			played.add(playlist.getCurrentIndex());
			playlist.advance(Playlist.AdvanceReason.COMPLETED);
		}
		assertEquals(playlist.size(), played.size());
		assertEquals(-1, playlist.advance(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void onlyAListWithARemoteListEntryNeedsExpanding()
	{
		assertTrue(Playlist.isExpandable(host.app, R.array.Audio361977_track_types, R.array.Audio361977_track_files));
		assertFalse(Playlist.isExpandable(host.app, R.array.Audio361975_track_types, R.array.Audio361975_track_files));
		Playlist built = AudioServiceTest.album(host, "Audio361977");
		// The built list holds four items while the resources include a remote list entry that
		// isExpandable finds.
		assertEquals(4, built.size());
		assertEquals("Audio361977", built.folder);
		assertTrue(built.getItem(0).isAsset());
		assertTrue(built.getItem(2).isDownloadable());
		assertTrue(built.getItem(3).source.isLive() && built.getItem(3).isRemote() && !built.getItem(3).isDownloadable());
	}

	@Test
	public void samePlaylistAndEqualPlaylistDiffer()
	{
		Playlist a = AudioServiceTest.album(host, "Audio361975");
		Playlist b = AudioServiceTest.album(host, "Audio361975");
		assertTrue(a.isEqualTo(b));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = a.id;
		Playlist empty = builder.build();
		// isSamePlaylist matches this empty playlist by its id alone, while isEqualTo compares
		// contents; indexOf and indexOfUrl also find items of another, equal playlist.
		assertTrue(a.isSamePlaylist(empty));
		assertFalse(a.isEqualTo(empty));
		assertEquals(2, a.indexOf(b.getItem(2)));
		assertEquals(3, a.indexOfUrl(b.getUrl(3)));
	}
}
