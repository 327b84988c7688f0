/*
 * Hands TrackInfoTask a bundled asset's descriptor range, which is the file, start offset and
 * length, so the metadata retriever reads only that asset.
 */
package com.mivorio.musik.instrumental;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException
	{
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally
		{
			// Closed in finally, even when setDataSource throws, so every descriptor passed in is
			// released here.
			fd.close();
		}
	}
}
