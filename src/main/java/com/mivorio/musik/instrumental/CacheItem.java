/*
 * Plain record the cache keeps per url: a lifecycle state, a pinned flag, a progress value and a
 * temporary path, all changed by its owner.
 */
package com.mivorio.musik.instrumental;

/**
 * The cache's record of one url: its state, whether its file is downloaded (pinned), the play
 * progress and the temporary download path.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One instance shared by every call to empty().
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/**
	 * The url the record belongs to; final, so a record never moves to another url.
	 */
	public final String key;
	public CacheState state = CacheState.NONE;
	public boolean pinned;
	public int progress;
	public String tempPath;

	public CacheItem(String key)
	{
		this.key = key;
	}

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
