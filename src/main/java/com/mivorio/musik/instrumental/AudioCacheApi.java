/*
 * Clients start a download or set a state by url key, and StateListener reports each key's new
 * state.
 */
package com.mivorio.musik.instrumental;

/**
 * What the audio cache offers to its clients.
 */
public interface AudioCacheApi
{
	interface StateListener
	{
		void onStateChanged(String key, CacheItem.CacheState state);
	}

	boolean downloadItem(String key);

	void setItemState(String key, CacheItem.CacheState state);
}
