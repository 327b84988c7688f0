/*
 * Builds media-store values for the chosen sound type, copies the track's bytes from an asset, a
 * cached file or its url, and then makes the new entry the default sound. From Android Q the row
 * is inserted first and written through its uri. Before Q the file is written to the public
 * directory and inserted by path afterwards. The outcome always goes out as one local broadcast.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, registers it with the media store and makes it the default
 * ringtone, notification or alarm sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.musik.instrumental.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as the success broadcast, and the catch below turns it into ERROR, so exactly one
		// broadcast is sent.
		Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
		try
		{
			// Any type other than ringtone or notification is filed under alarms.
			String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
			// The last path segment becomes the file name: "a/b/tune.mp3" gives "tune.mp3". With
			// no slash, lastIndexOf gives -1 and the whole url is kept.
			String name = item.url.substring(item.url.lastIndexOf('/') + 1);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Exactly one of the three flags is true for a ringtone, notification or alarm type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			// From Android Q shared storage is written through the media store; before it, the
			// file is written and then registered by its path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else
			{
				// The directory may not exist yet, and FileOutputStream does not create it.
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = null;
			}
			String cached = AudioService.cachedPath(item);
			// Source order: a bundled asset, then a cached copy, and only then the network.
			try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.url))
					: cached != null ? new FileInputStream(cached) : new URL(item.url).openStream();
				 OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target))
			{
				byte[] buffer = new byte[16384];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
			// Before Q the row is registered only once the file is complete.
			if (uri == null) uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// String.valueOf turns a null insert result into "null" rather than throwing.
			result.putExtra(PREFIX + "URI", String.valueOf(uri));
		} catch (IOException | RuntimeException e)
		{
			result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
