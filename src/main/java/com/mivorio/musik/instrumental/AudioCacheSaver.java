/*
 * Runs as a foreground service and writes the map registered under the given file name to that
 * private file. It answers with a local broadcast ending in SAVED, or in ERROR when no map is
 * registered or the write fails.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** Started as a foreground service, so it shows the cache's notification while it works. */
	static Notification workNotification(Context context)
	{
		// The notification uses the "audio_cache" channel. The updater shows the same
		// notification.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Foreground starts once per service instance, before any intent is handled.
		startForeground(R.id.audio_cache_work_notification, workNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA + "FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// The result starts as ERROR, so a missing map and a failed write both report it.
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				cache.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
