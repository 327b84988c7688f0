/*
 * Fetches the stats page on a background thread, parses it and hands the result to the callback on
 * the main thread. doInBackground records the stream url and a failure code in fields, and
 * onPostExecute reads them once it finishes. On failure the callback gets onError followed by
 * onTrackData with the empty info, so onTrackData is called in every case.
 */
package com.mivorio.musik.instrumental;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the stats page of the Shoutcast server behind a live stream. A failure is reported with
 * the stream's url and a code, then the empty info follows: -1 for a page that is no stats line,
 * -2 when the server cannot be reached, -3 for an HTTP error.
 */
public class ShoutcastTask extends TrackInfoTask<String>
{
	public interface TrackCallback
	{
		void onTrackData(ShoutcastInfo info);

		void onError(String html, int code);
	}

	private final TrackCallback callback;
	private String url;
	private int error;

	public ShoutcastTask(TrackCallback callback)
	{
		super(null);
		this.callback = callback;
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String source)
	{
	}

	@Override
	protected Object doInBackground(String[] urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Shoutcast servers answer the stats page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				error = -3;
				return null;
			}
			// A 200 page that does not parse still returns null, with -1 recorded for
			// onPostExecute.
			ShoutcastInfo info = ShoutcastInfo.parse(Playlist.readAll(connection.getInputStream()));
			if (info == null) error = -1;
			return info;
		} catch (IOException e)
		{
			error = -2;
			return null;
		} finally
		{
			// Runs on success and failure alike, so no connection is left open.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Object info)
	{
		if (info == null) callback.onError(url, error);
		// A null result is swapped for the shared empty info, so callers never get null here.
		callback.onTrackData(info != null ? (ShoutcastInfo) info : ShoutcastInfo.empty());
	}
}
