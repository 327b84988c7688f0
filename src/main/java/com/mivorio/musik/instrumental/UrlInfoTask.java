/*
 * Points the retriever at a remote url with an empty header map, so no extra request headers are
 * sent.
 */
package com.mivorio.musik.instrumental;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class UrlInfoTask extends TrackInfoTask<String>
{
	public UrlInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
