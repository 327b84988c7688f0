/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads
 * and parses a playlist file. EXPAND builds a fuller playlist from the current one plus
 * string-array resources and can then save it. SAVE writes the current playlist to a file. The
 * playlist in use sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist,
 * so EXPAND and SAVE act on whatever was last put there. Each action records its progress as a
 * status in private shared preferences, which the static helpers read from any context, and
 * outcomes go out as local broadcasts. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the loader and expander the worker is using; those fields are volatile for that
 * reason.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361968_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the static accessors; within this service it is replaced
	 * only after a load or expand succeeds without being cancelled.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set in this instance; broadcastError reads it, while other components read the
	 * persisted copy through readStatus.
	 */
	private volatile PlaylistManagerStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL in onStartCommand and checked by the worker after a load returns and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio361968_PlaylistManager()
	{
		super("Audio361968_PlaylistManager");
		this.status = PlaylistManagerStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
	 * intent never ends as STALE.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.LOAD", null, context, Audio361968_PlaylistManager.class);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when the load was cancelled, failed, found no file or
	 * was stale. Only a fresh parse sets FRESH and tells AudioService, and that happens here,
	 * before onHandleIntent checks for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxLoadAgeMillis)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			PlaylistManagerStatus errorStatus = null;
			Playlist loadedPlaylist = null;

			try
			{
				long startMillisec = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it; a failed
				// one gives ERROR_LOADING.
				if (this.loader.hasFailed()) errorStatus = PlaylistManagerStatus.ERROR_LOADING;
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Age of the file when the load started; a file dated in the future counts as
					// stale. Example: a max age of 1000 and a file modified 1500 ms before the
					// start gives 1500 > 1000, so the status is STALE and the result is null.
					long millisecondsToNow = startMillisec - this.loader.lastModified;
					if (maxLoadAgeMillis > 0 && (millisecondsToNow < 0 || millisecondsToNow > maxLoadAgeMillis))
					{
						setStatus(PlaylistManagerStatus.STALE);
						loadedPlaylist = null;
					} else
					{
						loadedPlaylist = this.loader.parse(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e)
			{
				errorStatus = PlaylistManagerStatus.NOT_FOUND;

			} catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistManagerStatus.ERROR_LOADING;
			}

			if (errorStatus != null) setStatus(errorStatus);

			return loadedPlaylist;
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when no status was stored; otherwise it parses the enum name that setStatus
	 * wrote.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.musik.instrumental.Audio361968.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String s = prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
				status = PlaylistManagerStatus.valueOf(s);
			}
		}
		return status;
	}

	public static String getPrefix()
	{
		return "com.mivorio.musik.instrumental.Audio361968.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		if (aPlaylist == null || aFilename == null || "".equals(aFilename))
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}

		setStatus(PlaylistManagerStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(aPlaylist);

		if (this.loader == null) return;

		try
		{
			this.loader.save(this, aFilename);

			setStatus(PlaylistManagerStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", aFilename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * Stores the status in memory and commits it to preferences synchronously, so a later
	 * readStatus from another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.musik.instrumental.Audio361968.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status, so callers must set the error status before
	 * calling this.
	 */
	private void broadcastError(String attemptedFilename, String attemptedPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", this.status.name());
		if (attemptedFilename != null) intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", attemptedFilename);
		if (attemptedPlaylistId != null) intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", attemptedPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish
		Playlist.PlaylistLoader aLoader = this.loader;
		// Only a load or save still in progress is marked cancelled, which is done by setting the
		// loader state directly.
		if (this.status != PlaylistManagerStatus.SAVING && aLoader != null)
		{
			if (aLoader.isLoading() || aLoader.isSaving())
			{
				aLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (this.expander != null)
		{
			if (this.expander.isExpanding() || this.expander.isRunning()) this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();

		if ("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is stored before the filename is checked, so readStatus reports loading
			// while the file is read.
			setStatus(PlaylistManagerStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxLoadAgeMillis = intent.getLongExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newCurrentPlaylist = loadPlaylist(filename, maxLoadAgeMillis);
			// Cancellation is checked after the load returns, so a playlist parsed before CANCEL
			// arrived is dropped and currentPlaylist keeps its old value.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// With no cancellation, the stored status is passed on as the STATUS extra; it is, for
			// example, NOT_FOUND, ERROR_LOADING or STALE.
			if (newCurrentPlaylist == null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				loadedIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", status.name());
				loadedIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
			}

			if (newCurrentPlaylist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				currentPlaylist = newCurrentPlaylist;
				loadedIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
				loadedIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", newCurrentPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if ("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistManagerStatus.EXPANDING);

			// Expanding works on the playlist left by the last load, expand or setCurrentPlaylist;
			// with none, it ends at once as ERROR_EXPANDING.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null)
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String currentPlaylistId = playlistToExpand.id;
			int audioFilenamesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");

			// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a
			// missing filename still reaches savePlaylist, which reports ERROR_SAVING.
			boolean shouldSave = !"".equals(saveFilename)
					&& intent.getBooleanExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist newPlaylist = null;
			if (this.cancelled)
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander starts from the current playlist's id, name and metadata, and
					// takes its tracks from the four string arrays named by the intent's resource
					// ids.
					this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if (this.expander != null)
					{
						String[] audioFilenames = res.getStringArray(audioFilenamesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.description = playlistToExpand.description;
						this.expander.category = playlistToExpand.category;
						this.expander.author = playlistToExpand.author;
						this.expander.version = playlistToExpand.version;
						newPlaylist = this.expander.expand(audioFilenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// An expander cancelled during expand or build wins over any built playlist.
			if (this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			// On success, EXPANDED is stored and AudioService is told before currentPlaylist is
			// replaced and the broadcast is sent.
			if (newPlaylist != null)
			{
				setStatus(PlaylistManagerStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
			}

			if (newPlaylist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				loadedIntent.addCategory("android.intent.category.DEFAULT");
				currentPlaylist = newPlaylist;
				loadedIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}

			// The save runs after the expanded playlist has become current, on this same worker
			// thread.
			if (shouldSave) savePlaylist(newPlaylist, saveFilename);

		} else if ("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.SAVE".equals(action))
		{
			// SAVING is stored before savePlaylist runs, and that method may replace it at once
			// with ERROR_SAVING when there is no current playlist or no filename.
			setStatus(PlaylistManagerStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// This runs on the main thread while the worker may be busy, so the flags set here
			// reach a load or expand already in progress; the CANCEL intent is still queued below
			// and does nothing when it reaches onHandleIntent.
			if ("com.mivorio.musik.instrumental.Audio361968.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
