/*
 * Runs playlist loading, expanding and saving as background jobs queued in an IntentService, and
 * reports each outcome through a status stored in SharedPreferences and through local broadcasts.
 * A LOAD intent reads and parses a file into the static current playlist. EXPAND rebuilds that
 * current playlist from four string-array resources and may save it afterwards, and SAVE writes
 * the current playlist to a named file. CANCEL is caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker thread is still busy. Static helpers
 * let other components read the stored status and the current playlist without a service instance.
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

/**
 * Jobs run one at a time on the IntentService worker thread, in arrival order, so a LOAD, EXPAND
 * or SAVE never overlaps another one in the same instance.
 */
public class Audio361975_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by the worker thread during EXPAND and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile; it stays null until the first expansion.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here; the LOAD and EXPAND paths
	 * check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared by every instance through the static field: LOAD and a successful EXPAND replace it,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load and each save, so a CANCEL or onDestroy acts on whichever of the two
	 * started last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status; setStatus also persists it, so static readers can see it
	 * without this instance.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	public Audio361975_PlaylistManager()
	{
		// The name passed to super names the worker thread that runs onHandleIntent.
		super("Audio361975_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; the zero maximum age turns off the
	 * staleness check in loadPlaylist, whereas a LOAD intent without that extra gets a default of
	 * 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.LOAD", null, context, Audio361975_PlaylistManager.class);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist only when the file loads, is neither cancelled nor failed, and
	 * passes the age check; every null return stores a status except a cancelled load, which
	 * onHandleIntent reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader newLoader = this.loader;
		Playlist playlist = null;
		if (newLoader != null)
		{
			PlaylistManagerStatus errorStatus;
			try
			{
				// The time is taken before load, so the age is measured from the start of the
				// read.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// For example, with maxAgeMs 86400000 and a file last modified 90000000 ms
					// before now, age exceeds the limit and the result is STALE.
					long age = now - this.loader.lastModified;
					// A positive maximum age rejects files that are too old or dated in the future
					if ((maxAgeMs > 0L) && ((age < 0L) || (age > maxAgeMs)))
					{
						setStatus(PlaylistManagerStatus.STALE);
						return null;
					}
					playlist = this.loader.parse(this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService is told here, before onHandleIntent makes this playlist current
					// and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled load sets no status here; onHandleIntent detects the cancellation.
				if (this.loader.hasFailed())
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gives NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistManagerStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistManagerStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status committed by setStatus, so it works from any context. It returns UNKNOWN
	 * when nothing is stored, and valueOf throws if the stored name is not a PlaylistManagerStatus constant.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context)
	{
		PlaylistManagerStatus defaultStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.musik.instrumental.Audio361975.PlaylistManager", 0);
		if ((prefs != null) && (prefs.contains("STATUS")))
			return PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return defaultStatus;
	}

	public static String getPrefix()
	{
		// The prefix begins the action and broadcast names used here, though not the extra keys.
		return "com.mivorio.musik.instrumental.Audio361975.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE jobs work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING with an
	 * error broadcast; an IOException from the save ends the same way after its stack trace is
	 * printed.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			// Keeping the saving loader in the field exposes it to CANCEL, which sets its state to
			// CANCELLED; onDestroy leaves it untouched while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
				return;
			try
			{
				this.loader.save(this, playlistFilename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", playlistFilename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	private void setStatus(PlaylistManagerStatus newStatus)
	{
		this.status = newStatus;
		// The value is written with commit, which is synchronous, so getStatus in any context
		// reads it once this returns.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.musik.instrumental.Audio361975.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
		    {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
		    }
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// Receivers learn the cause from the status name, so each caller sets the status before
		// calling this.
		broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, not the field, so they work without a running
		// service and reflect the last status written.
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistManagerStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast sent from onHandleIntent and its helpers uses this manager, and onCreate
		// runs before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load or an unfinished save is marked CANCELLED unless the status is SAVING, and a
		// running expander is cancelled in every case.
		if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((this.builder != null) && ((this.builder.isExpanding()) || (this.builder.isRunning())))
			this.builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistManagerStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent passes
			// 0, which disables the check.
			long maxAgeMs = intent.getLongExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// A cancellation from any source outranks the load's own result, even when
			// loadPlaylist returned a playlist, and is reported as CANCELLED_LOADING.
			if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
			{
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist == null)
					return;
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// The shared playlist changes only on success, so a failed load keeps the previous
				// one.
				currentPlaylist = playlist;
				broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcast.addCategory("android.intent.category.DEFAULT");
			// The status tells receivers the cause: NOT_FOUND, STALE or ERROR_LOADING.
			broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", this.status.name());
			broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
			this.broadcastManager.sendBroadcast(broadcast);
			return;
		}
		else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistManagerStatus.EXPANDING);
			// Expansion works on the shared current playlist; without one the job fails at once
			// with ERROR_EXPANDING.
			Playlist current = currentPlaylist;
			if (current == null)
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			// Each ID names a string-array resource; a missing extra yields 0.
			int filesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
			// With no filename extra, "".equals(null) is false, so saveAfter can still be true;
			// savePlaylist then rejects the null name and reports ERROR_SAVING.
			boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist expanded;
			if (this.cancelled)
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null)
			{
				Resources resources = getResources();
				if (resources == null)
				{
					expanded = null;
				}
				else
				{
					// Keeping the expander in the field lets a CANCEL from onStartCommand reach it
					// while expand runs.
					this.builder = new Playlist.PlaylistExpander(current.id, current.name);
					if (this.builder == null)
					{
						expanded = null;
					}
					else
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						// Carry the properties of the current playlist over to the expanded one
						this.builder.title = current.title;
						this.builder.category = current.category;
						this.builder.description = current.description;
						this.builder.version = current.version;
						expanded = this.builder.expand(files, titles, descriptions, types).build();
					}
				}
			}
			else
			{
				expanded = null;
			}
			// A cancelled expander outranks the result, so even a built playlist is dropped and
			// reported as CANCELLED_EXPANDING.
			if ((this.builder == null) || (!this.builder.isCancelled()))
			{
				if (expanded != null)
				{
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService receives the expanded playlist, which becomes current just below.
					AudioService.onPlaylistExpanded(expanded);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = expanded;
					broadcast.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.broadcastManager.sendBroadcast(broadcast);
				    // The save starts only after the expansion is announced, so receivers get
				    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
				    if (saveAfter)
				    	savePlaylist(expanded, filename);
				    return;
				}
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				// playlistId was captured before expanding, so the error names the playlist that
				// was to be expanded.
				broadcastError(null, playlistId);
				return;
			}
			else
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}
		else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.SAVE".equals(action))
		{
			// savePlaylist sets SAVING again itself; it saves the playlist that is current when
			// this job runs, not the one current when the intent was sent.
			setStatus(PlaylistManagerStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives and before it is queued, so a CANCEL can
		// reach the job the worker thread is still running.
		if ((intent != null) && ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (this.builder != null)
				this.builder.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent later does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
