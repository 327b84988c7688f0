/*
 * Runs as a foreground service that marks one key as downloaded in the named cache file, then
 * writes the file. It broadcasts SAVED or ERROR.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED)
 * and answers SAVED with the download's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_work_notification, AudioCacheSaver.workNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.mivorio.musik.instrumental.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheLoader.EXTRA + "KEY");
		File file = getFileStreamPath(filename);
		String result = "SAVED";
		try
		{
			// A registered map is updated in place, so its listener hears the change. Otherwise
			// the file is read, or a new map is started when no file exists yet.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null)
			{
				try
				{
					cache = AudioCacheMap.read(file);
				} catch (FileNotFoundException e)
				{
					cache = new AudioCacheMap(null);
				}
			}
			// The record is pinned before its state is set, so isCached is already true when the
			// listener is told.
			cache.setFlag(key, true);
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			cache.write(file);
		} catch (IOException e)
		{
			// A damaged file or a failed write ends here, and the file is left as it was.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request, including the file name and key, are copied into the answer.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
