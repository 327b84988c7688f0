/*
 * Shows one fixed playlist of tracks, plays them through a bound AudioService and keeps per-track
 * download and cache state in step through a bound AudioCacheService. onCreate either builds the
 * list straight from resource arrays or asks Audio361975_PlaylistManager to load or expand it.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The manager returns its result through a static hand-off
 * (setCurrentPlaylist and getCurrentPlaylist) plus a broadcast, and PlaylistManagerReceiver then
 * adopts that list and hands it to the service. AudioServiceReceiver and the seek bar updater
 * drive the player controls. CacheSyncTask reads the shared playlist and service fields from a
 * worker thread to reconcile cache flags with files on disk.
 */
package com.mivorio.musik.instrumental;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player control buttons, and its own track click
 * and context listener for the PlaylistAdapter rows, which refreshPlaylistAdapter passes as this.
 */
public class Audio361975 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. GETTING_TRACK_INFO_DIALOG
	 * starts the fetch, and the result later shows TRACK_INFO_DIALOG.
	 */
	static final int TRACK_INFO_DIALOG                  =  2;
	static final int GETTING_TRACK_INFO_DIALOG          =  3;
	/**
	 * These three codes serve as context menu group ids, storage permission request codes and the
	 * selector in setAsSound's switch. They must stay distinct from each other and from the
	 * literal groups 4, 6 and 11 to 19 that onContextItemSelected handles.
	 */
	private static final int RINGTONE_REQUEST_CODE              =  1;
	private static final int NOTIFICATION_REQUEST_CODE          =  2;
	private static final int ALARM_REQUEST_CODE                 =  3;
	/**
	 * Request code for the system write-settings screen. It is matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST  = 50;

	/**
	 * Static helper shared by every instance of this activity. It is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper reachability = new MivorioActivity.ActivityHelper();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results. It is registered in onStart and unregistered in
	 * onStop, so no results arrive while the activity is stopped.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The reattach test runs before the playlist field is replaced, because isSamePlaylist()
			// compares the service's list with the old list. Reattach holds when the service has
			// no list or was playing this activity's previous list.
			if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean reattach = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat and shuffle modes are read from preferences before the list is
				// replaced, so the adopted list takes the user's saved modes and not the ones it
				// was stored with.
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				// getCurrentPlaylist returns the list the manager prepared. When it is null, nothing is
				// adopted and the current list stays.
				Playlist pending = Audio361975_PlaylistManager.getCurrentPlaylist();
				if (pending != null) {
					playlist = pending;
					playlist.repeatMode = repeat;
					playlist.order = order;
					// playlist already points to the new list here, so the isEqualTo test inside
					// attachPlaylistToService compares the service's list with the new list.
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Only the loaded branch writes the list back through the manager. The
					// expanded branch depends on the SAVE_AFTER_EXPANDING extra that
					// expandPlaylist sends.
					savePlaylist();

					// When the service is playing a different playlist, reattach is false, and
					// attachPlaylistToService also returns early. That list then keeps playing
					// untouched.
					if (reattach) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// After a reload, a paused player has its current time blink again, matching
					// what the Paused state broadcast does.
					if (audioService != null && isCurrentPlaylistActive()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
					// The new list can hold different items, so the cache flags are reconciled
					// again.
					syncCache();
				}
			} else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager had no usable saved list, so it is asked to build one from the
				// resource arrays. expandPlaylist starts the refresh spinner, and the expanded or
				// error branch stops it.
				expandPlaylist();
			} else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean reattach = audioService != null &&
						(audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				Playlist pending = Audio361975_PlaylistManager.getCurrentPlaylist();
				if (pending != null) {
					playlist = pending;
					playlist.repeatMode = repeat;
					playlist.order = order;
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (reattach) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					syncCache();
				}
				// The spinner stops even when the manager returned no list.
				stopRefreshAnimation();
			} else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Nothing to do */
			} else if ("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is sent as an enum constant name.
				String status = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus loadStatus = PlaylistManagerStatus.valueOf(status);
					// Only ERROR_EXPANDING has a visible effect. It ends the spinner that
					// expandPlaylist started. Save and load errors are ignored.
					switch(loadStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's result actions, but both actions are ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
				/* Nothing to do */
			} else if ("com.mivorio.musik.instrumental.SetRingtoneService.ERROR".equals(action)) {
				/* Nothing to do */
			}
		}
	}

	/**
	 * Mirrors player state in the controls. It is registered in onStart and unregistered in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each broadcast is dropped unless the service's loaded list is this activity's list,
			// so another activity's playback never moves these controls.
			if (! isCurrentPlaylistActive()) {
				return;
			}

			if ("com.mivorio.musik.instrumental.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.musik.instrumental.extra.STATE");
				intent.getIntExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				switch(state) {
					// While preparing, the title comes from the service, the pause button shows,
					// blinking stops with the time left visible, and the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							String trackName = audioService.getCurrentTitle();
							setTrackTitle(trackName);
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared only when it does not already hold the no-track
						// text, so that text survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							// While paused, the blinker toggles the current time view through
							// blinkVisible.
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The rows are redrawn because they show per-track playing state. trackList is
				// assumed to be set, since onCreate assigns it.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// A state change alters which cache entries count as playing or streaming, so the
				// cache is reconciled again.
				syncCache();
			} else if ("com.mivorio.musik.instrumental.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updateSeekBar takes from getDuration.
					int pos = intent.getIntExtra("com.mivorio.musik.instrumental.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if ("com.mivorio.musik.instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.mivorio.musik.instrumental.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track text. A non-empty text while
				// stopped becomes empty, unless the title already shows the no-track text.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					/* The player is stopped, so clear the status text */
					trackName = "";
				}
				setTrackTitle(trackName);
			} else if ("com.mivorio.musik.instrumental.broadcast.TRACK_CHANGED".equals(action)) {
				/* Nothing to do */
			} else if ("com.mivorio.musik.instrumental.broadcast.ERROR".equals(action)) {
				// Playback errors appear in the title line, replacing the track name.
				String errorText = intent.getStringExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries for every playlist item with the files on disk and
	 * with the player. It runs off the UI thread and reads the activity's fields directly. It
	 * returns true when any entry changed, so onPostExecute knows whether to redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio361975 activity;

		@Override
		protected final void onCancelled()
		{
			/* Nothing to do */
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;
			// Nothing is checked until both the playlist and the cache service exist. syncCache is
			// called again from the cache connection once the service binds.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean enabled         = CacheSettings.isAllowed();
				boolean downloadEnabled = CacheSettings.isAutoDownload();
				// With the player bound, the loop also updates playing, streaming and paused
				// states. Without it, the loop only checks files.
				if (activity.audioService != null) {
					boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The player's current item counts only when the service is playing this same
					// list. Otherwise isCurrent is tested against an empty item.
					AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {
						// Checked before each item, so cancel(true) from a newer syncCache or from
						// onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isCurrent = item.isSameItem(current);
						if (activity.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A pinned entry is unpinned when caching is off, its key is missing
							// or empty, or its file no longer exists. For example, a pinned track
							// whose file was deleted gets setItemFlag(url, false) and sets
							// modified.
							if (cacheItem.pinned) {
								boolean exists = enabled &&
										activity.audioCacheService != null &&
										cacheItem.key != null && cacheItem.key.length() > 0 &&
										new File(activity
												.audioCacheService
												.getItemPath(cacheItem.key))
												.exists();
								if (! exists) {
									activity.audioCacheService.setItemFlag(url, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = enabled &&
										activity.audioCacheService != null &&
										cacheItem.key != null && cacheItem.key.length() > 0 &&
										new File(activity
												.audioCacheService
												.getItemPath(cacheItem.key))
												.exists();
								if (exists) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
							// The state is read from the same cacheItem object that was fetched
							// before the updates above.
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when auto-download is allowed,
							// and only for downloadable items that are not live.
							if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.source.isLive()) {
									activity.audioCacheService.downloadItem(item.url);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (! isSame || ! isCurrent) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// This runs whether or not the cache already had the URL. The current
						// track is marked STREAMING or PLAYING while the player runs, and PAUSED
						// while paused. A stopped player changes nothing.
						if (isSame && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				} else {
					// Without the player only file existence is checked. Entries the cache does
					// not know, and unpinned entries not marked DOWNLOADED, are skipped.
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (! activity.audioCacheService.containsItem(url)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.pinned) {
							boolean exists = enabled &&
									activity.audioCacheService != null &&
									cacheItem.key != null && cacheItem.key.length() > 0 &&
									new File(activity
											.audioCacheService
											.getItemPath(cacheItem.key))
											.exists();
							if (exists) {
								continue;
							}
							activity.audioCacheService.setItemFlag(url, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							boolean exists = enabled &&
									activity.audioCacheService != null &&
									cacheItem.key != null && cacheItem.key.length() > 0 &&
									new File(activity
											.audioCacheService
											.getItemPath(cacheItem.key))
											.exists();
							if (exists) {
								activity.audioCacheService.setItemFlag(url, true);
							} else {
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
							}
						}
						modified = true;
					}
				}
			}
			// The flag is boxed because the raw AsyncTask returns Object.
			return Boolean.valueOf(modified);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean modified = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			// The rows are redrawn only when an entry changed, and only if the list view and its
			// adapter exist.
			if (modified) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Set from onToolbarSwatchReady and used as the music controls' background.
	 */
	private int toolbarColor;

	/**
	 * Stays -1 until onCreate fills it from DefaultTitles. It supplies the fallback share text.
	 */
	int defaultTitleId = -1;

	/**
	 * Replaced when the manager reports a loaded or expanded list, and in onServiceConnected by
	 * the service's own instance of the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Mirrors the title text. It is saved across recreation and compared with the no-track text.
	 */
	private String statusText;

	/**
	 * The refresh menu item. It is null before the menu exists and when no refresh is needed, and
	 * then startRefreshAnimation only records the request.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the spinner was requested but could not be shown yet. onCreateOptionsMenu starts
	 * it once the item exists, and it is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for lists that
	 * Playlist.isExpandable reports.
	 */
	private boolean refreshNeeded;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * True when the list comes from the manager's file. This enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private AudioCacheApi playlistLoader;

	/**
	 * Bound player service. It is null until onServiceConnected and set to null again only in
	 * onDestroy, so it can outlive a disconnect.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * The last started reconcile task, kept so a newer call or onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The sound type and track waiting for a permission result. -1 means nothing is waiting. Both
	 * are plain fields and are not saved in the instance state.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It is used once, by
	 * onServiceConnected or refreshPlaylistAdapter, and then reset.
	 */
	private int autoPlayTrackIndex = -1;

	/** Player type preference */
	private StreamMode playerType = StreamMode.STREAM;

	/** Displays information to the user */
	private Toast toast = null;

	/* Broadcast receiver to respond to AudioService broadcasts */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/* Player control colors */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for toggles that are off, such as sequential order or repeat off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * The control views are looked up lazily and cached. titleView and seekBar are set to null in
	 * onStop, and titleView also in playTrack, to force a fresh lookup.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	/**
	 * True while the track info dialog is open. The dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

	/* Dialog contents */
	View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/* Track info request in progress */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * A URL that isNewTrackInfo compares against. It is saved under the LastBad7Html key and can
	 * be written by other threads, hence volatile.
	 */
	volatile String lastBadHtml;

	/* Indicates whether the activity is attached to the AudioService */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each context menu entry and the toolbar share action are on. The context handlers check the
	 * same flags again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created on the thread that builds the activity, the UI thread, so track info callbacks can
	 * post their UI work back to it.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	/**
	 * Each run flips the current time view between visible and invisible. The paused state starts
	 * it and the other states stop it.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/* Updates the seek bar once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Connection to AudioService. It reconciles the activity's playlist with the service's once
	 * the binder arrives.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The service instance comes from the ServiceBinder that the AudioService returns.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;
			updateSeekBar();
			// Binding while the player is already paused resumes the time blink.
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			/* Hand our playlist to the service, or adopt the service's copy of the same list */
			if (playlist != null && audioService != null) {
				// An empty service takes this list without autoplay. When the service holds the
				// same playlist, this activity adopts the service's instance, so both work on one
				// object for the current index and player state. A different playlist is left as
				// it is.
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSamePlaylist(loadedPlaylist)) {
					playlist = loadedPlaylist;
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(loadedPlaylist);
					}
				}
				// The autoplay index from the launch intent takes priority over the pending flag.
				// Both are cleared after one use.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			/* Update shuffle toggle status */
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. Once bound, it selects the cache data file, preloads this
	 * activity's cache file and reconciles the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService  = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.preloadCache("Audio361975_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The loader tied to the cache service is dropped along with the connection.
			playlistLoader = null;
		}
	};

	/** Starts a new CacheSyncTask, cancelling one that is still running. */
	private void syncCache()
	{
		// cancel(true) lets the old task's isCancelled checks stop its loop. A new task is made
		// each time because an AsyncTask can run only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True only when both the service and the playlist exist and the service's loaded list is this
	 * same playlist. It gates the receivers, the prev and next buttons, the seek bar and the play
	 * and pause buttons.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/* Hands the playlist to the AudioService, keeping the service's current track selected */
	private void attachPlaylistToService(Playlist newList)
	{
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			// A service with no list simply receives the new one.
			if (current != null) {
				Playlist.ensureInitialized();
				if (! current.isEqualTo(playlist)) {
					if (! current.isSamePlaylist(newList)) {
						// The service is playing a different playlist, so it is not touched.
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || ! AudioItem.sameItems(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so its rows show the right status.
				newList.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * SEQUENTIAL and unknown orders get the shuffle icon with the inactive tint. SHUFFLE only
	 * switches to the active tint and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder shuffle)
	{
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch(shuffle) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					/* Set inactive color */
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					/* Set active color */
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					/* Set inactive color */
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	/**
	 * The order is applied to both this list and the service's list. The service's list is
	 * shuffled separately unless hasSameItems reports it as this list, which was already shuffled
	 * just above.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder mode, String message)
	{
		if(playlist != null) {
			playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist == null || ! servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getSavedShuffleMode returns the new order right
				// away, for example in onPrepareOptionsMenu.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, and ALL_TRACKS the repeat icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The mode goes to the service, to this list, to the indicator and to preferences. A toast
	 * appears only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener handles both buttons and must switch on which. Back or an outside tap goes
	 * to the cancel listener instead.
	 */
	private void showConfirmDialog(String prompt,
				DialogInterface.OnClickListener listener,
				DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Loads the content ad into the layout once the superclass signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, the share item always shows in the toolbar with its icon.
		// Otherwise it is removed.
		if(shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed is started now that the item is found.
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Set the color for the player controls. A color of -1 selects the
	 * primary color of the toolbar theme.
	 */
	private void applyThemeColor(int color)
	{
		int resid;

		if (color == -1) {
			resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resid != 0) {
				color = ThemeUtils.getDefaultColor(ThemeUtils.getThemeById(this, resid));
				activeColor = color;    /* Set color for toggles */
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resid != 0) {
			inactiveColor = ThemeUtils.getToolbarTint(ThemeUtils.getThemeById(this, resid), activeColor);
		}

		ImageView iv;

		iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat toggles are reset to the inactive tint here. The next
		// updateShuffleIndicator and updateRepeatIndicator calls, as in onServiceConnected, apply
		// the active tint where a mode is on.
		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean isNewTrackInfo(String dataAddress)
	{
		// True only for a non-null address that differs from the last one stored in lastBadHtml.
		return dataAddress != null && ! dataAddress.equals(lastBadHtml);
	}

	/**
	 * Track info tasks may call this from any thread, so the dialog work is posted to the handler.
	 * The pending task and item are cleared first, so cancelling the progress dialog no longer
	 * cancels anything.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		this.pendingTask = null;
		this.pendingItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String status;
					// The stream info counts as present only when it is non-null and not the same
					// object that ShoutcastInfo.empty() returns.
					if (info != null && info != ShoutcastInfo.empty()) {

						String sep = System.getProperty("line.separator");

						// A non-empty stream title is added under the item title after a blank
						// line. For example, item "Radio" with stream title "Song" gives "Radio",
						// an empty line, then "Song".
						Audio361975.this.trackInfoTitle = info.getTitle().length() > 0? item.title + sep + sep + info.getTitle() : item.title;
						// Five lines: online or offline, current and unique listeners, peak,
						// maximum and bitrate.
						status = new StringBuilder()
								.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(sep)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(sep)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(sep)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(sep)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					} else {
						Audio361975.this.trackInfoTitle = item.title;
						status     = "";
					}
					Audio361975.this.trackInfoShoutcast = status;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for stream info.
					Audio361975.this.trackInfoArtist = "";
					Audio361975.this.trackInfoAlbum = "";
					Audio361975.this.trackInfoYear = "";
					Audio361975.this.trackInfoDescription = item.description;
					Audio361975.this.trackInfoScrollY = 0;
					Audio361975.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					Audio361975.this.isNewTrackInfo(item.url);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem visibleItem;
		SubMenu submenu;

		/* Check the sub-menu items for the current shuffle and repeat modes */
		visibleItem = menu.findItem(R.id.shuffle_mode);
		if (visibleItem != null) {
			submenu = visibleItem.getSubMenu();
			if (submenu != null) {
				// Any order other than SEQUENTIAL checks the shuffle on item.
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				int groupId = shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(groupId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		visibleItem = menu.findItem(R.id.repeat_mode);
		if (visibleItem != null) {
			submenu = visibleItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:    checkId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:   checkId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = submenu.findItem(checkId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that set handled to false also pass the item to the superclass below.
		boolean handled = true;

		switch(item.getItemId()) {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The scroll position and track are saved before the manager rebuilds the list, so
				// refreshPlaylistAdapter can scroll back afterwards.
				savePlaybackState();
				expandPlaylist();
				getEventName(); getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)  {
					// The repeat items work only when a playlist exists. Otherwise the superclass
					// gets the item.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)  {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)  {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share:
			{
				// The text prefers the service's current title, wrapped in listening_to, followed
				// by the URL for remote items. Without a service track, the list's current item is
				// formatted instead. If both give nothing, the default title is used.
				String name = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getCurrentTitle();
					if (trackName != null && trackName.length() > 0) {
						if (! trackName.equals(getString(R.string.no_track))) {
							name = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (name.length() > 0) {
								name += " ";
							}
							name += currentItem.url;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					name = formatNowPlaying(playlist.getCurrentItem());
				}

				if(name.length() == 0) {
					name = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(shareIntent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The order changes, and then handled stays false, so the superclass also receives
				// the shuffle item.
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					// Stopping goes through a service intent with the service's own stop action,
					// not a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
				handled = false;
		}

		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;    /* Superclass has handled everything */
			}
			return false;
		}

		return true;        /* This method has handled the message */
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName(); getActivityTitleForAnalytics();
	}

	@Override
	public final void onTrackContextMenu(ContextMenu menu, int position)
	{
		// The item id carries the row position, and the group id selects the action. Group 6 is
		// track info, 4 is share, and the request code constants are the sound types.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone type.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(RINGTONE_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Cache entries are added only for downloadable, non-live items while the cache
			// service is bound.
			if (item != null && item.isDownloadable() && ! item.source.isLive() && audioCacheService != null) {
				PlaylistAdapter.addCacheItems(menu, position, audioCacheService.getItem(item.url));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track position and the group id picks the action, as set up in
		// onTrackContextMenu. An id of -1 is left to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			case RINGTONE_REQUEST_CODE:
			{
				// Without permission to write system settings, the user is first sent to the
				// system screen. onActivityResult then calls setAsSound again with the saved type
				// and track.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsSound(RINGTONE_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			}
			case NOTIFICATION_REQUEST_CODE:
			{
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsSound(NOTIFICATION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			}
			case ALARM_REQUEST_CODE:
			{
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsSound(ALARM_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
					}
				}
				break;
			}
			case 4:
			{
				// The shared text for a chosen row comes from formatNowPlaying, with the default
				// title as fallback.
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem current = playlist.getItem(position);
						if (current != null) {
							String name = formatNowPlaying(current);
							if (name.length() == 0) {
								name = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						current.source.isLive();
						pendingItem = current;
						// Showing the progress dialog is what starts the fetch, because
						// onPrepareDialog reads pendingItem.
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case 11: {
				/* Download and play */
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isDownloadable() && ! current.source.isLive()) {
						// Two request codes come from PendingIntentIds.nextId, so the play and
						// load PendingIntents never match each other or older ones and replace
						// their extras.
						int requestCode = PendingIntentIds.nextId();
						String title = current.title;
						Intent intent = new Intent("com.mivorio.musik.instrumental.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio361975_PlaylistManager.getPrefix());
						if (title != null && ! title.isEmpty()) {
							intent.putExtra("com.mivorio.musik.instrumental.extra.TITLE", title);
						}
						// A PendingIntent for reloading the playlist from its file travels with
						// the play intent, so the player can rebuild the list when it runs later.
						Intent playlistLoad = Audio361975_PlaylistManager.createLoadIntent(this, "Audio361975_playlist.json");
						PendingIntent pendingLoad = PendingIntent.getService(this, PendingIntentIds.nextId(), playlistLoad, 0);
						intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

						/* The cache service starts playback once the download is ready */
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// While bound, the download is queued directly. Otherwise the cache
							// service is started with the URL, an autoplay flag and the play
							// intent as extras.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(current.url, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", current.url);
								cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getEventName(); getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				/* Download first */
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					// Download only, without playing, for downloadable, non-live items.
					if (current != null && current.isDownloadable() && ! current.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(current.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", current.url);
							cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				/* Cancel download */
				if (playlist != null && audioCacheService != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						audioCacheService.cancelDownload(current.url);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(position);
				getEventName(); getActivityTitleForAnalytics();
				break;
			}
			case 16: {	/* Pause, only if this track is in the active playlist */
				if (audioService != null && playlist != null) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause applies only when the service plays this list and canPlayAt accepts
					// the row.
					if (isSame && playlist.canPlayAt(position)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {	/* Stop, only if this track is in the active playlist */
				if (audioService != null && playlist != null) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSame && playlist.canPlayAt(position)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {	/* Rewind to start */
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// For this list's active track the player seeks to 0 and the saved cache
					// progress is cleared. For any other track only the saved progress is cleared,
					// and only while the cache service is bound.
					if (isSame && playlist.canPlayAt(position)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem current = playlist.getItem(position);
					if (current != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(current.url);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", current.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;        /* This method has handled the message */
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case TRACK_INFO_DIALOG: {
				// The dialog is filled from the saved texts. The artist, album, year, stream and
				// description sections each hide their heading, divider and text when their value
				// is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv;
					View heading, line;

					tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty or missing title shows the track_has_no_title text.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line    = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out.
								// A direct scrollTo could be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				// onPrepareDialog runs on every showDialog, so each display of this dialog starts
				// one fetch for the item currently in pendingItem.
				AudioItem item = pendingItem;
				if (item != null) {
					// A live item is fetched only when its URL differs from lastBadHtml. Otherwise an
					// all-blank result is shown without a request.
					if (item.source.isLive()) {
						String html = item.url;
						if (isNewTrackInfo(html)) {
							this.pendingItem = item;
							Audio361975_ShoutcastCallback callback = new Audio361975_ShoutcastCallback(this, item);
							ShoutcastTask task = new ShoutcastTask(callback);
							this.pendingTask = task;
							task.execute(new String[]{html});
						} else {
							/* Creates a data item with all-blank fields */
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						this.pendingItem = item;
						Audio361975_TrackInfoCallback callback = new Audio361975_TrackInfoCallback(this, item);
						// An asset item is opened from the APK assets. The path is prefixed with
						// the playlist folder when it has one, so folder "audio" and URL "a.mp3"
						// open "audio/a.mp3". Here playlist is assumed to be non-null.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							this.pendingTask = task;
							try {
								String url = item.url;
								String path = playlist.folder;
								if (path != null && ! "".equals(path)) {
									url = path + "/" + url;
								}
								AssetFileDescriptor fd = getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler.post(new Audio361975_TrackInfoFallback(this, item));
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(callback);
							this.pendingTask = task;
							task.execute(new String[]{item.url});
						}
					}
				} else if (this.handler != null) {
					// Without a pending item, for example after recreation, an unavailable message
					// is posted.
					this.handler.post(new Audio361975_TrackInfoUnavailable(this));
				}
				break;
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.SAVE",
				null,
				this,
				Audio361975_PlaylistManager.class);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361975_playlist.json");
		// The list is passed to the manager through setCurrentPlaylist and the intent carries only the
		// file name. So setCurrentPlaylist must come before startService.
		Audio361975_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager reads the list from its file if the file is no older than maxAge. It answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.LOAD",
				null,
				this,
				Audio361975_PlaylistManager.class);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361975_playlist.json");
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager receives an empty list with the id, saved modes and owner through the static
	 * hand-off, plus the resource array ids it fills from. It saves the result and broadcasts
	 * PLAYLIST_EXPANDED. The id matches the one used for the list built in onCreate.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio361975_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio361975/playlist_828578_670689_361975";
		builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		builder.order = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.owner = getClass().getName();

		Audio361975_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361975_track_files);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361975_track_titles);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361975_track_descriptions);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361975_track_types);
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361975_playlist.json");
		intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play: {
				if (audioService != null) {
					// Play hands this list to the service first, then starts the list's current
					// index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", playlist != null ?  playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName(); getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				// With this list active, the service moves the track. Otherwise only the list's
				// current index moves and the rows are redrawn, with nothing played.
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.next: {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle: {

				/* Toggle shuffle mode */
				Playlist.PlaylistOrder order = getSavedShuffleMode();
				// The toggle reads the saved order, not the list's, so it follows what the
				// indicator shows.
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}
			case R.id.indicator_repeat: {

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * The index is set on the list before the item is read from the adapter. Playback needs both
	 * an item at the position and a bound service. Setting titleView to null makes updateSeekBar
	 * rewrite the title. If the service is not bound yet, the play intent is also used to bind it.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayOnLoad(false);

				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", position);
				startService(play);
				titleView = null;
				if (! serviceBound) {
					serviceBinding = true;
					bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file, separate from the activity's own
	 * preferences that savePlaybackState uses. Any other component opening the same name shares
	 * them.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.musik.instrumental.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString has a default, so name is non-null whenever the preferences exist, and the list
	 * and service fallbacks are used only if getSharedPreferences returns null. valueOf throws for
	 * a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		String name = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
		}
		Playlist.RepeatMode mode;
		if (name != null) {
			mode = Playlist.RepeatMode.valueOf(name);
		} else if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * As with the repeat mode, the stored name wins whenever preferences exist, and an unknown
	 * name makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getSavedShuffleMode()
	{
		String name = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			name = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
		}
		Playlist.PlaylistOrder mode;
		if(name != null) {
			mode = Playlist.PlaylistOrder.valueOf(name);
		}
		else if (playlist != null) {
			mode = playlist.order;
		} else if(audioService != null) {
			mode = audioService.getShuffleOrder();
		} else {
			mode = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState()
	{
		if (trackLayoutManager != null) {
			// The first fully visible row is saved, or 0 when no row is fully visible.
			// refreshPlaylistAdapter scrolls back to it.
			int pos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The list's player state and current index are saved only when a list
						// exists. The scroll index is saved regardless.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read at save time so the reopened dialog returns to the same
			// place.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Example: title "Rain", artist "A", no album, year "1999" gives "Rain (A, 1999)", wrapped by
	 * listening_to. With no title the URL is used instead; with neither the result is empty.
	 */
	private String formatNowPlaying(AudioItem current)
	{
		String name = "";
		if (current != null) {
			String title = current.title;
			if (title != null && title.length() > 0) {
				String artist = current.artist;
				String album = current.album;
				String year = current.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					name = title + " (";
					if (haveArtist) {
						name += artist;
						if (haveAlbum) {
							name += ", " + album;
						}
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveAlbum) {
						name += album;
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveYear) {
						name += year;
					}
					name += ")";
				} else {
					name = title;
				}
				// For a remote item, the URL follows the name after a space, inside the
				// listening_to text.
				if (current.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += current.url;
				}
			} else {
				title = current.url;
				if (title != null && title.length() > 0) {
					name = current.url;
				}
			}
		}
		if (name.length() > 0) {
			name = getString(R.string.listening_to, name);
		}
		return name;
	}

	/**
	 * Counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing manager
	 * also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * External storage write permission is needed first. Without it, either a rationale dialog or
	 * a direct request runs, and the result arrives in onRequestPermissionsResult under the same
	 * code. With it, the code selects the ringtone type and the pending fields are cleared.
	 */
	private void setAsSound(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex  = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio361975.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex  = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}

		switch(requestCode) {
			case RINGTONE_REQUEST_CODE: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_REQUEST_CODE: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_REQUEST_CODE: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private String getRingtoneTypeName(int type)
	{
		int resid;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:         resid = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:     resid = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:            resid = R.string.alarm_sound; break;
			default:
				// Only the ringtone, notification and alarm types have names. Any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		AudioItem item;

		// Setting a sound needs mounted external storage, a valid index and a non-live item. A
		// ringtone also needs a phone, while notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService receives the item, the playlist folder and the type,
						// and reports back through the actions that SetRingtoneReceiver listens
						// for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no write-settings permission, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The system screen is opened for this app's package, and the
								// result comes back under WRITE_SETTINGS_PERMISSION_REQUEST.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.mivorio.musik.instrumental");
								intent.setData(uri);
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST: {
				// The sound is retried only if permission was granted and both pending values are
				// still set. A refusal clears them.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setAsSound(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex  = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				// Only the first result is checked, since each request asks for a single
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Pending values are cleared after every result, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again each time because onStop sets the cached reference to
		// null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only for this activity's active list. Otherwise it is disabled
			// and the controls are left as they are.
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is set here only when titleView is null, which playTrack and
					// onStop arrange.
					if (titleView == null) {
						String trackName = audioService.getCurrentTitle();
						setTrackTitle(trackName);
					}
					int pos = audioService.getPosition();
					String now;
					if (pos != -1) {
						seekBar.setProgress(pos);
						now = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						now = "0:00";
					}
					setCurrentTimeText(now);

					pos = audioService.getDuration();
					String total = pos != -1 ? TimeFormat.format(pos) : "0:00";
					setTotalTimeText(total);
					// The updater is posted only while playing, and it keeps reposting itself from
					// there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						/* Nothing to do */
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						/* Nothing to do */
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
								int progress,
								boolean fromUser)
					{
						// Only user drags seek, and only while this list is active. The time text
						// follows the drag even when inactive.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void refreshPlaylistAdapter()
	{
		if (trackList == null) {
			return;
		}
		// The adapter is made once with this activity as click and context listener. Later calls
		// only swap its list.
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361975);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		/* Restore the saved list position */
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(index);
			}
		}

		// The autoplay index plays when the service is preparing, or when it is paused on a
		// different list. For example, index 2 with the service paused on another playlist calls
		// playTrack(2). In every case the index is cleared afterwards.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(autoPlayTrackIndex);
				} else if (audioService.isPaused() && ! matches) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (! autoPlayPending) {
				return;
			} else {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()) {
					playTrack(0);
				} else if (audioService.isPaused() && ! matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view cannot be found, so it can be saved and
		// compared later.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void updatePlayPauseButtons(boolean toPause)
	{
		// The pause button shows only when asked and this list is active. For example, a true
		// argument while another list plays still shows the play button.
		boolean playing = toPause && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the refresh item exists, the progress view replaces it and nothing stays pending. If not,
	 * refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean animate = true;
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
			animate = false;
		}
		refreshAnimating = animate;
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio361975_activity_title);

		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is inflated into the stub. If inflation returns null, the stub
			// is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		/* Find the player controls */
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = findViewById(R.id.recycler);
		// trackList is used without a null check from here on, so the layout must contain the
		// recycler view.
		trackList.setHasFixedSize(true);

		/* Set layout manager */
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = DefaultTitles.getTitleId(this);
		}

		boolean hasTrackInfo;

		// The track info fields are restored first. A saved pending item also counts as track
		// info, which changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			hasTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			lastBadHtml      = savedInstanceState.getString("LastBad7Html");
			pendingItem      = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText           = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating       = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded          = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			hasTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launch intent can ask to play a track by index once the list and service are
			// ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Unless the manager is loading or expanding it, the list is either loaded from its file,
		// which also enables the refresh action, or built directly from the resource arrays. While
		// the manager is loading or expanding it nothing is loaded here; only the refresh flags and
		// the animation are restored.
		boolean hasCached = Audio361975_PlaylistManager.isLoadingOrExpanding(this);
		if (! hasCached) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio361975_track_types,
					R.array.Audio361975_track_files);
			if (this.playlistExpandable) {
				refreshNeeded = true;
				// The saved list may be up to 86400000 ms, one day, old, or 0 while a track info
				// dialog is open or pending.
				loadPlaylist(! showingTrackInfo && ! hasTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio361975/playlist_828578_670689_361975";
				builder = builder.fromResources(this,
						R.array.Audio361975_track_files,
						R.array.Audio361975_track_titles,
						R.array.Audio361975_track_descriptions,
						R.array.Audio361975_track_types);
				builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				builder.order = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start while the manager is busy, the refresh flags are computed here.
			// After recreation they come from the saved state.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio361975_track_types,
						R.array.Audio361975_track_files);
				refreshNeeded = this.playlistExpandable;
			}
			if (Audio361975_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		/* Load the ad, if we have one */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// The theme default colors apply until onToolbarSwatchReady provides the swatch colors.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields.
				trackInfoView = inflater
						.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)	{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next showDialog builds a fresh one. Once showTrackInfo has cleared
				// pendingTask, cancelling has no effect.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = pd;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The stream mode preference is reread on every start.
		this.playerType = PodcastPreferences.getStreamMode(this);
		// The bind uses a START action intent, which reconnects to a player that may already be
		// running.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			/* Reconnect to the AudioService to display the current track (if any) */
			Intent intent = new Intent("com.mivorio.musik.instrumental.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			// The cache service is started before binding, so it keeps running after onStop
			// unbinds.
			Intent cacheIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.musik.instrumental.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.musik.instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.musik.instrumental.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.musik.instrumental.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.musik.instrumental.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// All three receivers use the local broadcast manager, so only broadcasts sent inside
			// this app reach them.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.musik.instrumental.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.musik.instrumental.Audio361975.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The controls are refreshed from the service once it is bound. Before that updateSeekBar
		// only disables the bar.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// An expandable list is refreshed when the activity restarts. An EXPANDED status rebuilds
		// the list, and a SAVED status reloads it with a one-day maximum age.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistManagerStatus status = Audio361975_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list that the manager is neither saving nor expanding is saved before the
		// activity stops.
		if (playlistExpandable && ! Audio361975_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The connection is released even when the bind is still pending, and both flags are
		// cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		/* Unregister receivers */
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and track are saved on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// A running track info fetch is cancelled so it does not post into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" argument.
		return reachability.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361975_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accent)
	{
		// The controls background changes only when a color is supplied. The accent always goes to
		// applyThemeColor, which treats -1 as the theme default.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls;
			musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(accent);
	}
}
