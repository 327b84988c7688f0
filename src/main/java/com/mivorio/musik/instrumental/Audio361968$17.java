package com.mivorio.musik.instrumental;

final class Audio361968$17
	implements InfoCallback
{
	final Audio361968 outer;
	final AudioItem item;

	Audio361968$17(Audio361968 audio361968, AudioItem audioitem)
	{
		super();
		outer = audio361968;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.infoTitle = item.title;
		// With null info, artist, album and genre become empty strings rather than null. Title and
		// description always come from the item.
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoDetails = "";
		outer.infoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// trackInfoReady is set before dialog 2 is shown.
		outer.trackInfoReady = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
