/*
 * A subclass only points the retriever at its source, and doInBackground reads artist, album, year
 * and genre from it off the main thread. Every failure yields null, which onPostExecute passes on
 * to the callback.
 */
package com.mivorio.musik.instrumental;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's tags off the main thread with MediaMetadataRetriever. Subclasses name the
 * data source.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
	private final InfoCallback callback;

	TrackInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

	@Override
	protected Object doInBackground(P[] sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first source is used.
			setDataSource(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		} catch (IOException | RuntimeException e)
		{
			// A missing or unreadable source reaches the callback as a null TrackInfo rather than
			// an exception.
			return null;
		} finally
		{
			try
			{
				// The retriever is released on every path; a release error is ignored so it cannot
				// hide the result.
				retriever.release();
			} catch (IOException ignored)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(Object info)
	{
		callback.onTrackInfo((TrackInfo) info);
	}
}
