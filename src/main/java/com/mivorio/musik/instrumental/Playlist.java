/*
 * Holds a playlist's tracks, current index, order and repeat mode, and builds, expands, saves and
 * reads them. PlaylistBuilder and PlaylistExpander turn the parallel string arrays of files,
 * titles, descriptions and types into AudioItems through toItem; both depend on the static
 * serverUrl, which isExpandable and the PlaylistBuilder constructor set from resources. advance
 * and previous walk the play order, using the shuffled order when one matches the list size and
 * list order otherwise, and both move the current index the service plays from. PlaylistLoader
 * keeps a playlist as JSON in app-private storage, under a "saved" time and a "playlist" object.
 */
package com.mivorio.musik.instrumental;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle. The track arrays name each
 * entry's type: "asset" (a file in the playlist's folder), "remote" (a downloadable file), "live"
 * (a stream) or "playlist" (a remote list that PlaylistExpander replaces by the tracks it lists).
 * Remote entries without a scheme are relative to the media_server_url setting.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSaveMode { MANUAL, AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final String TYPE_PLAYLIST = "playlist";
	/**
	 * Prefixed to remote and playlist entries without a scheme; it holds the value last set by
	 * isExpandable or a PlaylistBuilder.
	 */
	private static String serverUrl = "";
	/**
	 * Made lazily by ensureInitialized, which shuffle calls first.
	 */
	private static Random random;

	public String id;
	public String name;
	public String owner;
	public String title;
	public String description;
	public String category;
	public String author;
	public String version;
	public String folder;
	public String source;
	public String type;
	public String extra;
	public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Written by AudioService whenever its state changes.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** The play order while shuffled: shuffledOrder[n] is the index played n-th. */
	private int[] shuffledOrder;
	/**
	 * -1 until a track is chosen; setCurrentIndex only ever stores a valid index.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name)
	{
		this.id = id;
		this.name = name;
		// The folder starts as the name; builders and JSON may set it otherwise.
		this.folder = name;
	}

	public static void ensureInitialized()
	{
		if (random == null) random = new Random();
	}

	/** True when an entry of the arrays is a remote list, which only expanding can resolve. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		// Also sets serverUrl as a side effect, which later toItem calls use.
		serverUrl = context.getString(R.string.media_server_url);
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// Stops at the shorter array; a playlist entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) return true;
		}
		return false;
	}

	static AudioItem toItem(String file, String title, String description, String type)
	{
		// Any type other than "live" or "remote", including null, becomes an asset.
		AudioItem.Source source = "live".equals(type) ? AudioItem.Source.LIVE
				: "remote".equals(type) ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
		// Assets and urls with a scheme stay as given; other remote files get serverUrl, for
		// example "a/b.mp3" becomes serverUrl + "/a/b.mp3".
		String url = source == AudioItem.Source.ASSET || file.contains("://") ? file : serverUrl + "/" + file;
		return new AudioItem(url, title, description, source);
	}

	/** The asset path of a track file in a playlist's folder. */
	static String assetPath(String folder, String file)
	{
		// A null or empty folder leaves the file as it is; "rock" and "a.mp3" give "rock/a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + file : file;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean canPlayAt(int index)
	{
		String url = getUrl(index);
		// A track with a null or empty url, or an index out of range, cannot play.
		return url != null && url.length() > 0;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index)
	{
		// Out-of-range indexes are ignored, so the index keeps its last valid value or stays -1.
		if (isValidIndex(index)) currentIndex = index;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The first track with the same source, url and title wins; duplicates after it are
			// never found.
			if (items.get(i).isSameItem(item)) return i;
		}
		return -1;
	}

	public int indexOfUrl(String url)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.equal(items.get(i).url, url)) return i;
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Compared by id only; the tracks may differ.
		return other != null && AudioItem.equal(id, other.id);
	}

	public boolean hasSameItems(Playlist other)
	{
		// Tracks are compared pairwise in order, so the same tracks in another order are not the
		// same.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameItem(other.items.get(i))) return false;
		}
		return true;
	}

	public boolean isEqualTo(Playlist other)
	{
		return isSamePlaylist(other) && hasSameItems(other);
	}

	public void shuffle()
	{
		// A Fisher-Yates shuffle of the indexes 0 to size-1: each step swaps slot i with a random
		// slot from 0 to i.
		ensureInitialized();
		shuffledOrder = new int[items.size()];
		for (int i = 0; i < shuffledOrder.length; i++) shuffledOrder[i] = i;
		for (int i = shuffledOrder.length - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = shuffledOrder[i];
			shuffledOrder[i] = shuffledOrder[j];
			shuffledOrder[j] = swap;
		}
	}

	private boolean isShuffled()
	{
		// A shuffle made before tracks were added or removed no longer matches the size, and play
		// order falls back to the list order.
		return order == PlaylistOrder.SHUFFLE && shuffledOrder != null && shuffledOrder.length == items.size();
	}

	private int positionOf(int index)
	{
		// Maps a track index to its place in play order; an index not found gives -1.
		if (!isShuffled()) return index;
		for (int n = 0; n < shuffledOrder.length; n++)
		{
			if (shuffledOrder[n] == index) return n;
		}
		return -1;
	}

	private int indexAt(int position)
	{
		return isShuffled() ? shuffledOrder[position] : position;
	}

	/**
	 * Moves to the next track in play order and returns its index. A finished track is played
	 * again under ONE_TRACK; past the end the list wraps under ALL_TRACKS or for a manual step,
	 * and otherwise -1 is returned and the current index stays.
	 */
	public int advance(AdvanceReason reason)
	{
		if (items.isEmpty()) return -1;
		// ONE_TRACK repeats only a finished track; a manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return currentIndex;
		// From -1, the start, position becomes 0 and play begins with the first track in play
		// order; for example shuffledOrder [2,0,1] with index 0 gives position 1, then 2, and
		// track 1.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			// Example with three tracks, sequential, on index 2: a finished track returns -1 under
			// OFF or ONE_TRACK and wraps to 0 under ALL_TRACKS; a manual step always wraps.
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/** Moves to the previous track in play order, wrapping to the last one from the first. */
	public int previous()
	{
		if (items.isEmpty()) return -1;
		// From -1 or the first position, position goes below 0 and the last track in play order is
		// chosen.
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return currentIndex;
	}

	JSONObject toJson() throws JSONException
	{
		// JSONObject drops a key whose value is null, so null fields are left out and fromJson
		// reads them back as null.
		JSONObject json = new JSONObject()
				.put("id", id).put("name", name).put("owner", owner).put("title", title)
				.put("description", description).put("category", category).put("author", author)
				.put("version", version).put("folder", folder).put("source", source).put("type", type)
				.put("extra", extra).put("saveMode", saveMode.name()).put("order", order.name())
				.put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : items)
		{
			array.put(new JSONObject().put("url", item.url).put("title", item.title)
					.put("description", item.description).put("artist", item.artist).put("album", item.album)
					.put("year", item.year).put("source", item.source.name()));
		}
		return json.put("items", array);
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		// id, saveMode, order, repeatMode, items and currentIndex are required and throw
		// JSONException when missing; the other fields default to null.
		Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
		playlist.owner = json.optString("owner", null);
		playlist.title = json.optString("title", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.author = json.optString("author", null);
		playlist.version = json.optString("version", null);
		playlist.folder = json.optString("folder", null);
		playlist.source = json.optString("source", null);
		playlist.type = json.optString("type", null);
		playlist.extra = json.optString("extra", null);
		playlist.saveMode = PlaylistSaveMode.valueOf(json.getString("saveMode"));
		playlist.order = PlaylistOrder.valueOf(json.getString("order"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject entry = array.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
					entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
			item.artist = entry.optString("artist", null);
			item.album = entry.optString("album", null);
			item.year = entry.optString("year", null);
			playlist.items.add(item);
		}
		// Set last, after the tracks are added, so the index can be checked against them; -1 or an
		// index past the end leaves it at -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	static String readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end and decodes as UTF-8; the stream is always closed, even when
			// reading fails.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally
		{
			in.close();
		}
	}

	/**
	 * Saves a playlist with its save time as JSON in the app's private files, and reads it back.
	 * A missing file is a FileNotFoundException and a damaged one an IOException.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.IDLE;
		/** The save time of the loaded file, in milliseconds. */
		public long lastModified;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		private void finish(LoadState newState)
		{
			// A cancelled loader keeps CANCELLED, whatever finishes later.
			if (state != LoadState.CANCELLED) state = newState;
		}

		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.LOADING;
			try
			{
				json = new JSONObject(readAll(context.openFileInput(filename)));
				// The save time is required; a file without it counts as damaged.
				lastModified = json.getLong("saved");
				finish(LoadState.LOADED);
			} catch (JSONException e)
			{
				finish(LoadState.FAILED);
				// Bad JSON is passed on as an IOException, so callers catch one type.
				throw new IOException("Damaged playlist file " + filename, e);
			} catch (IOException e)
			{
				finish(LoadState.FAILED);
				throw e;
			}
		}

		public Playlist parse(Context context) throws IOException
		{
			try
			{
				// Needs a successful load first, which sets json.
				return fromJson(json.getJSONObject("playlist"));
			} catch (JSONException e)
			{
				throw new IOException("Damaged playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				// Needs a loader built with a playlist; the file holds the save time and the
				// playlist object.
				JSONObject file = new JSONObject().put("saved", System.currentTimeMillis()).put("playlist", playlist.toJson());
				out.write(file.toString().getBytes("UTF-8"));
				finish(LoadState.SAVED);
			} catch (JSONException e)
			{
				finish(LoadState.FAILED);
				throw new IOException("Cannot write playlist", e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}
	}

	/**
	 * Builds a playlist from the four track arrays. A "playlist" entry is fetched over HTTP, a
	 * JSON array of {file, title, description, type}, and replaced by the tracks it lists.
	 */
	public static class PlaylistExpander
	{
		public String title, description, category, author, version, folder, source, type, extra;
		private final Playlist playlist;
		/**
		 * The three flags are volatile because another thread reads them or calls cancel while
		 * expand runs.
		 */
		private volatile boolean cancelled;
		private volatile boolean expanding;
		private volatile boolean running;
		private boolean failed;

		public PlaylistExpander(String id, String name)
		{
			playlist = new Playlist(id, name);
			// The folder defaults to the name, as for Playlist; build copies it into the playlist.
			folder = name;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			expanding = true;
			try
			{
				// The arrays are walked by the files' length, and cancel stops the loop before the
				// next entry.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					if (TYPE_PLAYLIST.equals(types[i]))
					{
						// The list's own url is made like a remote file, so a name without a
						// scheme gets serverUrl.
						JSONArray entries = new JSONArray(fetch(toItem(files[i], "", "", "remote").url));
						for (int n = 0; n < entries.length(); n++)
						{
							JSONObject entry = entries.getJSONObject(n);
							// optString without a default gives "" for a missing key, so a missing
							// type makes an asset.
							playlist.items.add(toItem(entry.getString("file"), entry.optString("title"),
									entry.optString("description"), entry.optString("type")));
						}
					} else
					{
						playlist.items.add(toItem(files[i], titles[i], descriptions[i], types[i]));
					}
				}
			} catch (IOException | JSONException e)
			{
				e.printStackTrace();
				// The first fetch or parse error ends expansion; tracks already added stay but
				// build returns null.
				failed = true;
			} finally
			{
				expanding = false;
			}
			return this;
		}

		private static String fetch(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				// Any status but 200 is an IOException naming the code and the url.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				return readAll(connection.getInputStream());
			} finally
			{
				connection.disconnect();
			}
		}

		/** Returns null when expanding failed or was cancelled. */
		public Playlist build()
		{
			running = true;
			try
			{
				// A failed or cancelled expansion builds nothing, so callers must handle null.
				if (failed || cancelled) return null;
				playlist.title = title;
				playlist.description = description;
				playlist.category = category;
				playlist.author = author;
				playlist.version = version;
				playlist.folder = folder;
				playlist.source = source;
				playlist.type = type;
				playlist.extra = extra;
				return playlist;
			} finally
			{
				running = false;
			}
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isExpanding()
		{
			return expanding;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Builds a playlist directly from the track arrays. The folder is the part of the id before
	 * its '/'.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String owner;
		public PlaylistSaveMode saveMode = PlaylistSaveMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context)
		{
			// Sets the shared serverUrl that toItem uses for every track built after it.
			serverUrl = context.getString(R.string.media_server_url);
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// titles, descriptions and types are indexed by the files' length.
			for (int i = 0; i < files.length; i++)
			{
				// Playlist entries are skipped here; only PlaylistExpander resolves them.
				if (!TYPE_PLAYLIST.equals(types[i])) items.add(toItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		public Playlist build()
		{
			// id must be set before build; "rock/best" gives the name, and so the folder, "rock",
			// while an id without '/' is used whole.
			int slash = id.indexOf('/');
			Playlist playlist = new Playlist(id, slash >= 0 ? id.substring(0, slash) : id);
			playlist.owner = owner;
			playlist.saveMode = saveMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// A shuffled order is drawn at once, so isShuffled holds from the start.
			if (order == PlaylistOrder.SHUFFLE) playlist.shuffle();
			return playlist;
		}
	}
}
