/*
 * Handles download requests queued as IntentService intents, one at a time on its worker thread,
 * reporting each stage as a local broadcast that copies the request's extras. Cancel requests are
 * caught in onStartCommand on the main thread and put in a synchronized set that the worker checks
 * before starting and between reads.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file that is
 * renamed when complete. Every broadcast carries the request's extras, so AUDIO_CACHE_FILENAME,
 * AUTOPLAY and AUTOPLAY_INTENT come back to the cache service.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = AudioCacheLoader.EXTRA;
	private static final String CANCEL = "com.mivorio.musik.instrumental.FileDownloader.action.CANCEL";

	/** Urls cancelled while queued or downloading. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Seen here, on the main thread, so that it reaches a download already running.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The cancel intent itself is also queued; by the time the worker reaches it, its url is
		// already in the set.
		if (intent == null || CANCEL.equals(intent.getAction())) return;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// The download goes into this temporary file beside the target, so the target only ever
		// appears complete.
		File temp = new File(target.getPath() + ".tmp");
		// A url cancelled while queued is skipped; remove also clears the mark, so a later request
		// for it downloads.
		if (cancelled.remove(uri))
		{
			send("CANCELLED", intent);
			return;
		}
		send("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// Any status but 200 fails with a message naming the code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(getString(R.string.download_failed_status, connection.getResponseCode()));
			// Parameters after ';' are dropped, for example "audio/mpeg; charset=x" becomes
			// "audio/mpeg"; without a content type the type is empty.
			String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType))
				throw new IOException(getString(R.string.download_refused_type, mimeType));
			// getContentLength gives -1 when the length is unknown.
			long total = connection.getContentLength();
			long done = 0;
			// Creates the target's folder, where the temporary file also goes.
			target.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// Checked before each write, so a cancel stops the copy after at most one more
					// buffer.
					if (cancelled.remove(uri))
					{
						// Closed before deleting, so the file is released first.
						out.close();
						temp.delete();
						send("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					Intent progress = broadcast("PROGRESS", intent);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					// With no known length the total reported is the bytes so far, for example
					// 32768 of 32768, so progress stays at full until the end.
					progress.putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : done);
					broadcastManager.sendBroadcast(progress);
				}
			}
			// The rename only happens after the streams are closed by the try block.
			if (!temp.renameTo(target)) throw new IOException(getString(R.string.download_not_saved, target.getPath()));
			send("DOWNLOADED", intent);
		} catch (IOException e)
		{
			// Any failure leaves no temporary file; the error message goes out with the request's
			// extras.
			temp.delete();
			Intent error = broadcast("ERROR", intent);
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			broadcastManager.sendBroadcast(error);
		} finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	private static Intent broadcast(String name, Intent request)
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all request extras lets receivers match a broadcast to its request by the same
		// keys they sent.
		intent.putExtras(request);
		return intent;
	}

	private void send(String name, Intent request)
	{
		broadcastManager.sendBroadcast(broadcast(name, request));
	}
}
