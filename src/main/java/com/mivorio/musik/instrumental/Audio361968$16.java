package com.mivorio.musik.instrumental;

final class Audio361968$16
	implements ShoutcastTask.TrackCallback
{
	final Audio361968 outer;
	final AudioItem item;

	Audio361968$16(Audio361968 audio361968, AudioItem audioitem)
	{
		super();
		outer = audio361968;
		item = audioitem;
	}

	@Override
	public final void onTrackData(ShoutcastInfo info)
	{
		// Hands the fetched info to the outer instance for this item.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 are kept as the stream error; all others are dropped.
		switch (i)
		{
			default:
				return;

			case -3:
			case -1:
				outer.streamError = s;
				break;
		}
	}
}
