/*
 * Runs each request on the service's worker thread and answers with a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file from the app's private files and registers its map with
 * AudioCacheService.registerCache before it answers LOADED.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA = "com.mivorio.musik.instrumental.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try
		{
			// The map is registered before LOADED is sent, so receivers can fetch it by file name.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		} catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// The caller's merge flag is sent back unchanged, with false when it was absent, so the
		// receiver decides what to do with the loaded map.
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
