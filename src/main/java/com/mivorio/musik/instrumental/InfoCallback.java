/*
 * Callback that takes a track's tags or null.
 */
package com.mivorio.musik.instrumental;

/**
 * Receives the tags of a track, or null when they could not be read.
 */
public interface InfoCallback
{
	void onTrackInfo(TrackInfo info);
}
