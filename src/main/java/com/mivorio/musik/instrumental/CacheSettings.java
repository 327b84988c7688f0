/*
 * Fixed answers for the cache: every switch returns true.
 */
package com.mivorio.musik.instrumental;

/**
 * The cache settings. The app has no settings screen, so caching, cleanup of missing files and
 * resuming queued downloads are always on.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	public static boolean isAllowed()
	{
		return true;
	}

	public static boolean isAutoCleanup()
	{
		return true;
	}

	public static boolean isAutoDownload()
	{
		return true;
	}
}
