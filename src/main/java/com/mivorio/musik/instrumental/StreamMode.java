/*
 * Has one constant, the default that PodcastPreferences falls back to.
 */
package com.mivorio.musik.instrumental;

/**
 * How remote tracks are played.
 */
public enum StreamMode
{
	STREAM
}
