/*
 * Keeps one record per url key in a concurrent map. Records are created on first write, and reads
 * of unknown or null keys return CacheItem.empty(). read and write turn the records into a JSON
 * array and back, and mergeFrom folds another map in. A file's path depends only on its key, so
 * every map names the same key's file alike.
 */
package com.mivorio.musik.instrumental;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, by url. Downloaded files live in one cache directory,
 * named after their url.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String filename, boolean success);
	}

	/**
	 * Shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The app's cache directory on a device, where the system points java.io.tmpdir. */
	static File directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

	public DeleteListener deleteListener;
	public AudioCacheApi.StateListener stateListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates and stores a record the first time a key is written. Every setter goes through here.
	 */
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	public boolean hasItem(String key)
	{
		return key != null && items.containsKey(key);
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		obtain(key).state = state;
		// The listener is read into a local once, so the null check and the call use the same
		// reference.
		AudioCacheApi.StateListener listener = stateListener;
		if (listener != null) listener.onStateChanged(key, state);
	}

	public void setFlag(String key, boolean pinned)
	{
		obtain(key).pinned = pinned;
	}

	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	/** True once the url's file has been downloaded. */
	public boolean isCached(String key)
	{
		return getItem(key).pinned;
	}

	public String getDirectory()
	{
		return directory.getPath();
	}

	public String getFilePath(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	public String getTempPath(String key)
	{
		return getFilePath(key) + ".tmp";
	}

	public void setTempPath(String key, String path)
	{
		obtain(key).tempPath = path;
	}

	/** Takes the records this map lacks, and the downloaded files of the ones it has not got. */
	public void mergeFrom(AudioCacheMap other)
	{
		for (CacheItem item : other.items.values())
		{
			CacheItem own = items.get(item.key);
			// An incoming record wins when this map lacks the key, or when it is pinned and this
			// map's record is not.
			if (own == null || (item.pinned && !own.pinned)) items.put(item.key, item);
		}
	}

	public static AudioCacheMap read(File file) throws IOException
	{
		try
		{
			// A missing file raises FileNotFoundException, which is not caught below and so
			// reaches the caller unchanged.
			JSONArray array = new JSONArray(Playlist.readAll(new FileInputStream(file)));
			AudioCacheMap map = new AudioCacheMap(null);
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject entry = array.getJSONObject(i);
				CacheItem item = map.obtain(entry.getString("key"));
				// An unknown state name raises IllegalArgumentException, which is reported as a
				// damaged file like a JSON error.
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.pinned = entry.getBoolean("pinned");
				item.progress = entry.getInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Damaged cache file " + file, e);
		}
	}

	public void write(File file) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values())
			{
				// Each record becomes an object with key, state name, pinned and progress. The
				// temp path is not stored.
				array.put(new JSONObject().put("key", item.key).put("state", item.state.name())
						.put("pinned", item.pinned).put("progress", item.progress));
			}
			out.write(array.toString().getBytes("UTF-8"));
		} catch (JSONException e)
		{
			throw new IOException("Cannot write cache file " + file, e);
		}
	}
}
