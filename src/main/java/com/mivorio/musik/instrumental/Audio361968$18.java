package com.mivorio.musik.instrumental;

final class Audio361968$18
	implements Runnable
{
	final Audio361968 outer;
	final AudioItem item;

	Audio361968$18(Audio361968 audio361968, AudioItem audioitem)
	{
		super();
		outer = audio361968;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Fills the info from the item alone: artist, album, genre and details are empty strings.
		// It then shows dialog 2.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoDetails = "";
		outer.infoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
