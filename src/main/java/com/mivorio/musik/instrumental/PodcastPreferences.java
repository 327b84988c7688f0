/*
 * Reads the stream mode from the app's private preferences and defaults to STREAM; valueOf throws
 * for a stored name with no matching constant.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;

/**
 * The player preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static StreamMode getStreamMode(Context context)
	{
		String mode = context.getSharedPreferences("com.mivorio.musik.instrumental.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("STREAM_MODE", StreamMode.STREAM.name());
		return StreamMode.valueOf(mode);
	}
}
