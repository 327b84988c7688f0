/*
 * Plays the tracks of one Playlist through a single MediaPlayer and tracks its state as Stopped,
 * Preparing, Playing or Paused, mirroring each change into the playlist and a STATE_CHANGED
 * broadcast. Commands arrive as start intents (play, pause, stop, previous, next); a PLAY for a
 * playlist the service does not hold stores the wanted index, fires the caller's load
 * PendingIntent and waits. The playlist managers hand loaded or expanded playlists in through the
 * static instance, and the handler moves that hand-off onto the service's own thread before
 * playlistArrived resumes the waiting PLAY. Completion advances through the playlist until it
 * returns -1, which stops playback.
 */
package com.mivorio.musik.instrumental;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: bundled assets from the playlist's folder,
 * files in the audio cache, and remote or live urls. Every change is sent as a local broadcast.
 * While playing it runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION = "com.mivorio.musik.instrumental.audio.action.";
	private static final String EXTRA = "com.mivorio.musik.instrumental.extra.";
	private static final String BROADCAST = "com.mivorio.musik.instrumental.broadcast.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** The cache file the album screens switch the cache service to. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy; the static hooks read it once, so a playlist
	 * arriving while no service exists is dropped.
	 */
	private static volatile AudioService instance;

	/** Position in milliseconds at which the next prepared track starts. */
	public int startIndex;
	/**
	 * Shared with the playlist managers: the service moves its current index, and setState copies
	 * the player state into it.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean playOnLoad;
	/**
	 * With pendingIndex and playOnLoad, records a PLAY waiting for its playlist; -1 asks for the
	 * playlist's current or first track.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	/** Called by the playlist managers on their worker thread. */
	static void onPlaylistLoaded(Playlist loaded)
	{
		// Read once into a local so a concurrent onDestroy cannot null it between the check and
		// the post.
		final AudioService service = instance;
		final Playlist playlist = loaded;
		if (service != null && playlist != null)
		{
			// Posted because this runs on a worker thread, while the player and the service fields
			// belong to the thread whose Handler onCreate created.
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playlistArrived(playlist);
				}
			});
		}
	}

	/** Called with the expanded playlist, which a waiting PLAY takes as it takes a loaded one. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	/** A PLAY for a playlist the service did not hold goes on once that playlist arrives. */
	private void playlistArrived(Playlist loaded)
	{
		// A playlist that arrives with another id, arrives empty, or arrives when nothing waits is
		// ignored; only a match clears playOnLoad and starts play.
		if (playOnLoad && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.size() > 0)
		{
			playOnLoad = false;
			playlist = loaded;
			play(pendingIndex);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Created here, so posted work runs on the thread that calls onCreate.
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// From Android O on a notification needs a channel; low importance shows it without a
			// sound.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, which can come from a restart, leaves action null and matches no branch.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY without a playlist id, or for the playlist already held, plays at once; only
			// a different id waits for loading.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The playlist comes from its manager, and playback starts in playlistArrived.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				playOnLoad = true;
				String title = intent.getStringExtra(EXTRA + "TITLE");
				// Shows the title before loading, so the UI has text while the playlist is
				// fetched.
				if (title != null) broadcastNowPlaying(title);
				send((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
			} else
			{
				play(index);
			}
		} else if (getPauseAction().equals(action))
		{
			pause();
		} else if (getStopAction().equals(action))
		{
			stop();
		} else if (getPrevAction().equals(action))
		{
			// previous() and advance() move the playlist's current index and return it; advance
			// can return -1, which play turns into the current track.
			if (playlist != null) play(playlist.previous());
		} else if (getNextAction().equals(action))
		{
			if (playlist != null) play(playlist.advance(Playlist.AdvanceReason.MANUAL));
		}
		// Not restarted by the system after being killed; playback needs a fresh PLAY.
		return START_NOT_STICKY;
	}

	private void send(PendingIntent load)
	{
		if (load != null)
		{
			try
			{
				load.send();
			} catch (PendingIntent.CanceledException e)
			{
				// A cancelled PendingIntent can no longer start loading; the failure goes out as
				// an ERROR broadcast, and the PLAY stays pending.
				broadcastError(e.toString());
			}
		}
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setPlayOnLoad(boolean playOnLoad)
	{
		this.playOnLoad = playOnLoad;
	}

	public PlayerState getPlayerState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isPreparing()
	{
		return state == PlayerState.Preparing;
	}

	/** True while the current track plays from the network rather than from a file. */
	public boolean isStreaming()
	{
		return streaming;
	}

	public boolean hasTrack()
	{
		// Preparing counts as no track, since position and duration are only asked of a started or
		// paused player.
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getCurrentTitle()
	{
		// Empty once stopped, even though currentItem is set before preparing.
		return currentItem != null && state != PlayerState.Stopped ? currentItem.title : "";
	}

	public int getPosition()
	{
		// -1 stands for no track, as in getDuration.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (hasTrack())
		{
			player.seekTo(position);
			// Listeners get the asked position, not one read back from the player.
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistOrder getShuffleOrder()
	{
		return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	/** Plays the track at index, or the current one for -1; a paused current track resumes. */
	private void play(int index)
	{
		if (playlist == null) return;
		// -1 falls back to the playlist's current index, or 0 when none was set; for example a
		// fresh playlist with index -1 plays its first track.
		if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		// An index out of range gives a null item, and the call does nothing.
		if (item == null) return;
		// Compared by reference: only the very item that was paused resumes in place, without
		// preparing again.
		if (state == PlayerState.Paused && item == currentItem)
		{
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// The old player is released before a new one is made, so two players never play at once.
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			String cached = cachedPath(item);
			// A remote track found in the cache plays from its file and is not streaming; an asset
			// is never streaming.
			streaming = cached == null && !item.isAsset();
			if (item.isAsset())
			{
				// The asset is opened from the playlist's folder, for example folder "rock" and
				// url "a.mp3" give "rock/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.url));
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				fd.close();
			} else
			{
				player.setDataSource(cached != null ? cached : item.url);
			}
			// The state and the track broadcasts go out before prepareAsync, so listeners always
			// see Preparing before onPrepared reports Playing.
			setState(PlayerState.Preparing);
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
			broadcastNowPlaying(item.title);
			player.prepareAsync();
		} catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			stop();
			broadcastError(getString(R.string.unable_to_play, item.title));
		}
	}

	static String cachedPath(AudioItem item)
	{
		// The cache map is looked up for the same file the album screens use; a null map means
		// nothing counts as cached.
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		if (cache != null && item.isDownloadable() && cache.isCached(item.url))
		{
			// Only a REMOTE url marked cached whose file still exists on disk gives a path;
			// otherwise the url is streamed.
			String path = cache.getFilePath(item.url);
			if (new File(path).exists()) return path;
		}
		return null;
	}

	private void pause()
	{
		if (state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
			// false keeps the notification on screen while the service leaves the foreground.
			stopForeground(false);
		}
	}

	private void stop()
	{
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		// true also removes the notification.
		stopForeground(true);
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The start position is used once: it is reset to 0 so the next track starts from the
		// beginning.
		if (startIndex > 0) mp.seekTo(startIndex);
		startIndex = 0;
		mp.start();
		setState(PlayerState.Playing);
		// Foreground begins only once sound plays, with a notification for the current track.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// With no playlist, -1 stops playback; with ONE_TRACK, advance returns the same index and
		// the track is prepared again.
		int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
		if (next < 0)
		{
			stop();
		} else
		{
			// Cleared before play so the next track is taken as new and prepared, not resumed.
			currentItem = null;
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		String title = currentItem != null ? currentItem.title : "";
		// The title is read before stop, because stop clears currentItem.
		stop();
		broadcastError(getString(R.string.unable_to_play, title));
		// Returning true marks the error handled, so the MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private android.app.Notification buildNotification()
	{
		// Without an owner, the screen's class name is built from the package and the playlist
		// name, for example name "jazz" gives the package name followed by ".jazz".
		String owner = playlist.owner != null ? playlist.owner : getPackageName() + "." + playlist.name;
		Intent open = new Intent().setComponent(new ComponentName(this, owner)).putExtra("fromNotification", true);
		// A fresh request code each time keeps this PendingIntent apart from the app's others.
		PendingIntent content = PendingIntent.getActivity(this, PendingIntentIds.nextId(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setContentTitle(currentItem.title)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentIntent(content)
				.setOngoing(true)
				.build();
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		// Copied into the playlist so anything holding it sees the player state without a
		// broadcast.
		if (playlist != null) playlist.playerState = newState;
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNowPlaying(String text)
	{
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String name)
	{
		// Every broadcast name shares the prefix and the default category, so receivers filter on
		// the prefix plus the name.
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
