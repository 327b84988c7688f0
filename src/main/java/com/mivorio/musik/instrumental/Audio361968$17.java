package com.mivorio.musik.instrumental;

final class Audio361968$17
	implements TrackInfoListener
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
		Audio361968.access$5300(outer);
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
		Audio361968.access$5100(outer);
		// trackInfoReady is set before dialog 2 is shown.
		outer.trackInfoReady = true;
		Audio361968.access$5500(outer);
		outer.showDialog(2);
	}
}
