/*
 * Runs a screen that plays one fixed list of audio tracks through a bound AudioService and keeps
 * per-track download state in a bound AudioCacheService. The list is either built at once from
 * resource arrays or requested from the Audio361977_PlaylistManager service, whose LOAD and EXPAND
 * results come back as local broadcasts. PlaylistManagerReceiver takes each result into the
 * playlist field, hands it to the audio service and redraws the RecyclerView. Playback commands go
 * out as service intents, and AudioServiceReceiver turns state and position broadcasts back into
 * control updates, but only while the service is playing this activity's list. onStart binds both
 * services and registers three receivers, and onStop undoes each step. A CacheSyncTask brings
 * cache flags and states into line with the player after each change.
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
 * Callbacks share state through fields: playlist, audioService and cacheService stay null until a
 * playlist arrives or a service connects, so most methods test them before use. The activity is
 * its own click listener for the controls and its own track-click and context-menu listener for
 * the list adapter, so every control and row action arrives through onClick, onTrackClick,
 * onTrackContextMenu or onContextItemSelected.
 */
public class Audio361977 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /** Bundle key for the auto play track. */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /** Request id indicating no permission request is pending. */
    private static final int PERMISSION_REQUEST_NONE = -1;
    /** Request id for setting the ringtone. */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /** Request id for setting notification sound. */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    /** Request id for setting alarm sound. */
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /** Dialog showing the track info. */
    static final int TRACK_INFO_DIALOG = 2;
    /** Progress dialog shown while the track info is retrieved. */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /** Activity helper for checking the parent activity. */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /** Resource id of the default title used when sharing. */
    int defaultTitleId = -1;
    /** If true, this activity is currently bound to the audio service. */
    private boolean serviceBound;
    /** If true, binding to the audio service was requested. */
    private boolean serviceStartRequested = false;
    /** The audio service. */
    private AudioService audioService;
    /** Process broadcasts from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** If true, this activity is current bound to the audio cache service. */
    private boolean cacheServiceBound;
    /** The audio cache service. */
    private AudioCacheService cacheService;
    /** Manage set ringtone service broadcasts. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Process results from the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** To use local broadcasts. */
    private LocalBroadcastManager broadcastManager;
    /** Task to update audio cache. */
    private CacheSyncTask cacheSyncTask;
    /** Background color of the music controls. */
    private int controlsBackgroundColor;
    /** Playback mode read from the preferences. */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Off UI thread task to synchronize playlist and cache states.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by syncCache before execute. doInBackground reads the activity's playlist,
         * audioService and cacheService fields from the worker thread, so those fields can change
         * while the loop runs.
         */
        Audio361977 activity;

        /**
         * Walks each playlist item that the cache service knows and brings its pinned flag and
         * cache state into line. With a bound audio service it also sets stale PLAYING or
         * STREAMING entries to STOPPED and gives the service's current item its live player state.
         * The loop checks isCancelled on every pass, so a newer sync stops an older one after at
         * most one item. The result is a Boolean telling onPostExecute whether the list needs a
         * redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDeleteCache = CacheSettings.isAutoCleanup();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    // The current item is only meaningful when the service plays this same list.
                    // Otherwise AudioItem.empty() is compared instead, and the current-item branch
                    // further down is skipped anyway because it also requires sameAsCurrentList.
                    boolean sameAsCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (sameAsCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned entry stays pinned only when auto cleanup is on, it has
                                // a non-empty key and the file at getItemPath(key) exists. If any
                                // of those fails, setItemFlag(url, false) unpins it and the change
                                // is recorded.
                                if (cacheItem.pinned) {
                                    boolean isCached = autoDeleteCache && activity.cacheService != null
                                            && cacheItem.key != null && cacheItem.key.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.key)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = autoDeleteCache && activity.cacheService != null &&
                                            cacheItem.key != null && cacheItem.key.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.key)).exists();
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading here when auto download is on,
                                // but only for downloadable, non-live items. A PLAYING or
                                // STREAMING entry that is not the service's current item of this
                                // same list is set to STOPPED, so at most the current row keeps a
                                // play state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadItem(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsCurrentList || !isCurrentItem)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while paused. In any other
                            // player state newState stays null and the entry is left alone.
                            if (sameAsCurrentList && isCurrentItem) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.cacheService.setItemState(url, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the pinned and DOWNLOADED reconciliation
                    // runs. Play states are left untouched because there is no player to compare
                    // them with.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean isCached = autoDeleteCache && activity.cacheService != null
                                            && cacheItem.key != null && cacheItem.key.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.key)).exists();
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = autoDeleteCache && activity.cacheService != null && cacheItem.key != null && cacheItem.key.length() > 0 &&
                                            new File(activity.cacheService.getItemPath(cacheItem.key)).exists();
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that the untyped AsyncTask can pass it to onPostExecute, which unboxes it.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Build a descriptive text for sharing.
     *
     * @param item the item to use
     * @return the descriptive text
     */
    private String buildListeningText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts. Example: title "Song",
        // artist "A", no album, year "1999" gives "Song (A, 1999)", and a remote item then gets "
        // " plus its url. With no metadata the title stands alone. With no title the url is used
        // alone. A null item, or one with neither title nor url, yields "", which the callers
        // replace with the default title.
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // At least one of artist, album or year must be present for the parenthesis to be
                // written. Each later part is joined with ", " only after an earlier part, so no
                // leading comma appears.
                if (showArtist || showAlbum || showYear) {
                    listeningText = title + " (";
                    if (showArtist) {
                        listeningText += artist;
                        if (showAlbum) {
                            listeningText += ", " + album;
                        }
                        if (showYear) {
                            listeningText += ", " + year;
                        }
                    } else if (showAlbum) {
                        listeningText += album;
                        if (showYear) {
                            listeningText += ", " + year;
                        }
                    } else if (showYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else {
                    listeningText = title;
                }
                // Only remote items get their url appended, so local and asset tracks are shared
                // by name only.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.url;
                }
            } else {
                // Without a title the url is used whether or not the item is remote, so a remote
                // untitled item is not given the url twice.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningText = item.url;
                }
            }
        }
        // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /** Set the duration string on the display. */
    private void setTotalTimeText(String text) {
        // The view is looked up lazily and kept in the field. A missing view leaves the text unset
        // without error.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Set the current time string on the display. */
    private void setCurrentTimeText(String text) {
        // Same lazy lookup as setTotalTimeText. Callers pass either TimeFormat output or the
        // literal "0:00".
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Get the event name for reporting. */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Get the activity title for reporting. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio361977_activity_title);
    }

    /** Get the activity type for reporting. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the text describing what track is playing.
     *
     * @param text the title text.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing. onSaveInstanceState persists it, and
        // the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Load the saved playlist, if it is not older than the given age.
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved list file. The answer arrives later
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter
        // falls back to expandPlaylist. onCreate passes 86400000 (24 hours in milliseconds) or 0,
        // and onRestart passes 86400000.
        Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.action.LOAD", null, this,
                Audio361977_PlaylistManager.class);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361977_playlist.json");
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Start an active refresh and replace the playlist when done.
     */
    private void expandPlaylist() {
        // Stores a playlist built without tracks as the manager's current list, then sends EXPAND
        // with the four resource array ids the service works from. SAVE_AFTER_EXPANDING asks the
        // service to write the result, which is why the EXPANDED branch of the receiver does not
        // call savePlaylist.
        Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio361977_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id matches the one onCreate uses for the resource-built list, so both ways of
        // building the list give the same id.
        builder.id = "Audio361977/playlist_828578_670689_361977";
        builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio361977_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361977_track_files);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361977_track_titles);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361977_track_descriptions);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361977_track_types);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361977_playlist.json");
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Turns the refresh action into a spinner, or defers that until the menu exists. The
        // EXPANDED broadcast or an ERROR_EXPANDING status hides it again.
        updateRefreshAction();
    }

    /** Get the current shuffle mode. */
    private Playlist.PlaylistOrder getShuffleMode() {
        // The stored preference wins. Enum.valueOf never returns null, so the fallbacks to the
        // adapter list, the service and SEQUENTIAL run only when getPrefs returns null. A stored
        // string that is not a PlaylistOrder name makes valueOf throw IllegalArgumentException.
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            order = Playlist.PlaylistOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getShuffleOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /** Get the current repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // Same rules as getShuffleMode: the preference wins, the fallbacks run only when getPrefs
        // returns null, and an unknown stored name throws.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** Get preferences object. */
    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes. saveListState and
        // refreshPlaylistView use getPreferences instead, which is a separate per-activity file,
        // so the two kinds of state never mix.
        return getSharedPreferences("com.mivorio.musik.instrumental.AudioActivity", MODE_PRIVATE);
    }

    /** Toggle the shuffle indicator between the two modes. */
    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        // SEQUENTIAL and any other value reset the shuffle drawable with the neutral icon tint.
        // SHUFFLE only recolors the button to the accent, keeping its current drawable.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /** Show the stored shuffle and repeat modes on the indicators. */
    private void updateModeIndicators() {
        // Called after the service connects and after a playlist arrives, so the indicators show
        // the stored modes rather than whatever applyToolbarTheme last painted.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set the shuffle mode.
     *
     * @param order the new mode
     * @param status optional status to display
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String status) {
        // Set the playlist mode
        if (playlist != null) {
            // The adapter list is reshuffled each time SHUFFLE is chosen. SEQUENTIAL only sets the
            // order field.
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Check the service
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            // The order is copied to the service's list as well, so a playlist the service is
            // already playing follows the new mode.
            playerPlaylist.order = order;
            // Only shuffle the service playlist if it does not hold the same items as the adapter playlist.
            boolean differentPlaylist = playlist == null || !playerPlaylist.hasSameItems(playlist);
            if (order == Playlist.PlaylistOrder.SHUFFLE && differentPlaylist) {
                playerPlaylist.shuffle();
            }
        }
        // Set the indicator
        updateShuffleIndicator(order);
        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }
        // The menu paths pass null, so only the indicator button produces a toast.
        if (status != null && status.length() > 0) showToast(status);
    }

    /** Set the repeat indicator to the correct image. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Example mapping: OFF gives the plain repeat icon in the neutral tint, ONE_TRACK the
        // repeat-one icon in the accent, and ALL_TRACKS the plain icon in the accent. Any other
        // value falls back to the OFF look.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    // Set to "off"
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Set to "one"
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Set to "all"
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set the repeat mode.
     *
     * @param mode the new mode
     * @param status optional status to display
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // Applies the mode to the service, then to the adapter list, then to the indicator, and
        // finally to preferences, so getRepeatMode reads the new value afterwards.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu items pass null here, so only the indicator cycle shows a toast.
        if (status != null && status.length() > 0) showToast(status);
    }

    /** The permission request waiting for a user decision. */
    private int pendingPermissionType = PERMISSION_REQUEST_NONE;
    /** The playlist index of the item waiting for a user decision. */
    private int pendingRingtoneIndex = -1;

    /** True if the device can have a ringtone set, i.e. it is a phone. */
    private boolean isPhoneDevice() {
        // A null TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
        // hides the ringtone option.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 write-settings access is not checked, so the ringtone flow goes straight to the
     * storage permission step.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Show a dialog for allowing or denying an action. */
    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener receives both buttons and switches on whichButton. Dismissing with back or
        // a tap outside goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                // Listen on both buttons
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gate for most playback UI: the receiver, the prev and next buttons, the seek bar and the
     * pause button act on the service only when it holds this same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a phone. Each failure shows its own
     * toast. On success the item, the list folder and the type go to SetRingtoneService.
     */
    private void startSetRingtone(int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Devices without telephony can still set notification and alarm sounds.
                        // Only TYPE_RINGTONE is refused there.
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Use a service to set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

    /**
     * Get the display name of a ringtone type.
     *
     * @param id a RingtoneManager type
     * @return a string for the type or throws an exception
     */
    private String getRingtoneTypeName(int id) {
        // Every caller passes one of the three RingtoneManager constants, so the exception branch
        // is not reached from this activity.
        int resourceId;
        switch (id) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }
        return getString(resourceId);
    }

    /**
     * The pending type and index are stored first, because the rationale dialog and
     * onRequestPermissionsResult finish the request later and read them back. The
     * PERMISSION_REQUEST_* id is also the permission request code, so onRequestPermissionsResult
     * can map it back to a ringtone type.
     */
    private void requestRingtoneWithPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingRingtoneIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // This runs after the dialog, so it reads
                                        // pendingPermissionType from the field rather than from
                                        // the parameter.
                                        ActivityCompat.requestPermissions(Audio361977.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = PERMISSION_REQUEST_NONE;
                                        pendingRingtoneIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = PERMISSION_REQUEST_NONE;
                                pendingRingtoneIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission is already granted, so the matching ringtone type is set at once. An id
            // outside the three constants matches no case, and the pending state is cleared either
            // way.
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = PERMISSION_REQUEST_NONE;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Always asks first. The positive button opens the system write-settings screen for this
     * package with request code 50, which onActivityResult matches. Declining or cancelling clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        // Save the permission type to process it in onActivityResult
        pendingPermissionType = permissionType;
        pendingRingtoneIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI limits the settings screen to this app's own
                        // write-settings switch.
                        i.setData(Uri.parse("package:com.mivorio.musik.instrumental"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = PERMISSION_REQUEST_NONE;
                        pendingRingtoneIndex = -1;
                }
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = PERMISSION_REQUEST_NONE;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /** The tint to use for accent drawables. */
    private int accentColor = 0xDFFFFFFF;
    /** The tint to use for the mode indicators. */
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * Last text shown in the title view. It is saved in the instance state and compared against
     * no_track when the player stops.
     */
    private String statusText;

    /**
     * Show a short message.
     *
     * @param status to use for display
     */
    private void showToast(String status) {
        // One Toast instance is reused, and each call updates its text before showing it again.
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /** The display rotation. */
    private int displayRotation = -1;

    /** Get the new tint to use for icons. */
    private void applyToolbarTheme(int newAccentColor) {
        // The value -1 means no accent was extracted. The accent then falls back to the default
        // color of the toolbar_theme attribute when that resolves, and otherwise keeps its
        // previous value. iconTintColor is derived from the accent through getToolbarTint. The
        // shuffle and repeat icons are repainted with that tint whatever mode is active, so
        // updateModeIndicators has to run afterwards for an active mode to show in the accent.
        if (newAccentColor != -1) {
            accentColor = newAccentColor;
        } else {
            // If the accent color was not extracted, reset to the toolbar theme default.
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                newAccentColor = ThemeUtils.getDefaultColor(ThemeUtils.getThemeById(this, resId));
                accentColor = newAccentColor;
            }
        }
        iconTintColor = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTintColor = ThemeUtils.getToolbarTint(ThemeUtils.getThemeById(this, resId), accentColor);
        }
        // Change colors as needed
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Process activity result for writing system settings.
     * @param requestCode to identify the source
     * @param resultCode if the user allowed it or not
     * @param data intent returned containing our original intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The decision is read from
        // canWriteSettings rather than resultCode. When access was given, the saved request
        // resumes in requestRingtoneWithPermission, which may still ask for storage permission.
        // Every result is also passed to super.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != PERMISSION_REQUEST_NONE && pendingRingtoneIndex != -1) {
                        // Try to set the ringtone
                        requestRingtoneWithPermission(pendingPermissionType, pendingRingtoneIndex);
                    }
                } else {
                    // Since the user said no, reset the pending request
                    pendingPermissionType = PERMISSION_REQUEST_NONE;
                    pendingRingtoneIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Create the service connection for playback control and updates. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection flow: keep the service, refresh the controls, and blink the time while
            // paused. Then reconcile the lists and finally honor any pending autoplay. The
            // indicators are refreshed last, whether or not a playlist was present.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Update the display
            bindPlayerControls();
            // Start the blink if paused
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Get the playlist associated with the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list that isSamePlaylist matches is adopted: the
                // activity and the adapter switch to the service's instance, so its current index
                // and state show in the rows. A non-empty list that does not match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        // Change the adapter to display the same list
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set it, but don't play immediately
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Whether need to play now
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService is set to null in onDestroy.
            serviceBound = false;
        }
    };

    /** Create the service connection for cache control and updates. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is switched and this activity's cache is preloaded before syncCache,
            // so the sync task reads entries from the cache the service was just told to use.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.preloadCache("Audio361977_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the flag and cacheState.
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /** Starts a new CacheSyncTask, cancelling one that is still running. */
    private void syncCache() {
        // The older task is cancelled with interruption, and its loop and onPostExecute both check
        // isCancelled. A new task is created every time because an AsyncTask can run only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /** Receives broadcasts from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only acts while the service plays this activity's list, so broadcasts about another
            // playlist change nothing here.
            String action = intent.getAction();

            // If the playlist is not for this file, no need to update
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.musik.instrumental.broadcast.STATE_CHANGED".equals(action)) {
                // Expect state as extra
                String state = intent.getStringExtra("com.mivorio.musik.instrumental.extra.STATE");
                intent.getIntExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlayerState name. A missing extra or unknown
                // text makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the title the service reports, shows the pause button and
                    // resets progress to zero.
                    case Preparing:
                        // Buffering or preparing
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        // Break the blink, if any
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                // The blink may have left the time view INVISIBLE, so it is forced
                                // visible whenever blinking stops.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Set the progress and current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Show playing state
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        // Break the blink, if any
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Update UI
                        updatePlayPauseButtons(false);
                        // Start the blink
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // onStop nulls seekBar, so the view is looked up again before it is reset.
                    case Stopped:
                        // Reset progress
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Break the blink, if any
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset the status display
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows and runs a new cache sync so the row states
                // follow the player. playlistView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.mivorio.musik.instrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // If we have a seek bar ...
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.musik.instrumental.extra.SEEK_POSITION", 0);
                    // Set the seek bar progress
                    seekBar.setProgress(seekPosition);
                    // Set the current time
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.musik.instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.musik.instrumental.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the player is stopped, any other
                // text is replaced with "" unless the title already shows no_track, which keeps
                // the Stopped branch's cleared title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // While stopped, keep the status display cleared
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.musik.instrumental.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.musik.instrumental.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Manage set ringtone broadcasts. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.musik.instrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.musik.instrumental.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Process results from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED: sameAsCurrentList is computed before the playlist field is replaced, so it
            // compares the service's list with the old one, and a service without a list counts as
            // the same. The saved repeat and shuffle modes are overridden by the stored
            // preferences. The list is then handed to the service, drawn, saved again, and the
            // controls and blink are refreshed.
            if ("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If same as current playlist, will modify service
                boolean sameAsCurrentList = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // When audioService is null this stays false, which keeps the later
                    // audioService.setPlaylist call from running without a service.
                    sameAsCurrentList = playlist == null || playlist.isSamePlaylist(Audio361977.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio361977_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Save the list on any sync
                    savePlaylist();
                    // If same list, update the service
                    if (sameAsCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update playback state
                    bindPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    syncCache();
                }
            } else if ("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was returned, so the list is rebuilt through EXPAND from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If same as current playlist, will modify service
                boolean sameAsCurrentList = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    sameAsCurrentList = playlist == null || playlist.isSamePlaylist(Audio361977.this.playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();
                Playlist loadedPlaylist = Audio361977_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // If same list, update the service
                    if (sameAsCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncCache();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status which should be an error
                String statusString = intent.getStringExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS");
                // The STATUS extra must be a PlaylistManagerStatus name, or valueOf throws. Only
                // ERROR_EXPANDING hides the spinner. Saving and loading errors change nothing.
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the track the service is on.
     *
     * @param newList the loaded playlist
     */
    private void syncServicePlaylist(Playlist newList) {
        // The callers have already assigned newList to the playlist field, so isEqualTo compares
        // the service's list with the new one. When they differ but are the same playlist, the
        // index is carried over. Example: the service is at index 3 and item 3 is its current
        // item, so newList also goes to 3. Otherwise the current item is looked up by indexOf,
        // then by url. A different playlist returns early and the service keeps its own. Otherwise
        // newList takes the player state and goes to the service.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A fresh search runs only when the index is -1 or the item at the index is
                    // not the one the service is playing. An invalid result leaves newList's own
                    // index unchanged.
                    if (index == -1 || !AudioItem.sameItems(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newList.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /** Turn the options menu refresh button into a progress indicator. */
    private void updateRefreshAction() {
        // Before onCreateOptionsMenu has run there is no menu item, so the request is remembered
        // in startProgressWhenReady. The flag is also saved across recreation, and the menu code
        // calls this method again once the item exists.
        if (refreshMenuItem != null) {
            // If the menu has been initialized, use it
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            startProgressWhenReady = false;
        } else {
            // Defer behavior until the menu is inflated
            startProgressWhenReady = true;
        }
    }

    /** Get back the refresh button. */
    private void hideRefreshAction() {
        // Clearing the flag keeps a menu created later from starting a spinner for a request that
        // already finished.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Prevent the progress from showing up later
        startProgressWhenReady = false;
    }

    /** Handler to post UI updates. */
    private final Handler handler = new Handler();
    /** Flag indicating if the current time is visible. */
    private boolean blinkVisible = false;
    /** The blink helper to display pause status. */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        /** Toggle the current time's visibility. */
        @Override
        public void run() {
            // Each call flips the time view between visible and invisible. Stopping the blink
            // elsewhere is always followed by forcing the view back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Non-null only after onCreateOptionsMenu found the refresh item while needRefreshAction was
     * set.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist can be expanded. It keeps the refresh item in the menu and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open. onPrepareDialog fills the dialog only
     * while this is set.
     */
    boolean showingTrackInfo;
    /**
     * The strings from trackInfoTitle to trackInfoDescription hold the dialog's contents, filled
     * by fillTrackInfo and saved across recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running. It is non-null while the progress dialog is up, and a
     * saved value in onCreate marks the info dialog as being restored.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream url. volatile makes a write from any thread visible
     * to that check on the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean configRetained;

    /**
     * Display a context menu based on item type.
     *
     * @param menu the menu to fill
     * @param position the position in the list
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the list get no menu. The group id encodes the action (the three
        // PERMISSION_REQUEST_* ids, 4 for share, 6 for track info) and the item id carries the
        // playlist position, both read back in onContextItemSelected. The ringtone entry needs a
        // phone, and the cache entries need a downloadable, non-live item and a bound cache
        // service.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Add item for setting ringtone
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        // Add item for setting notification
        if (notificationMenuEnabled) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        // Add item for setting alarm
        if (alarmMenuEnabled) {
            menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Add item for sharing
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.source.isLive() && cacheService != null) {
            PlaylistAdapter.addCacheItems(menu, position, cacheService.getItem(item.url));
        }
    }

    /** Called when the user clicks a track in the playlist. */
    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored. Any other position goes to playTrackAt.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** The playlist for playback. */
    private Playlist playlist;
    /** Cache updates. */
    private AudioCacheApi cacheState;
    /** Seek bar showing progress and allowing scrubbing. */
    private SeekBar seekBar;
    /** Current time position label. */
    private TextView currentTimeView;
    /** Duration label. */
    private TextView totalTimeView;
    /** Track title label. */
    private TextView trackTitleView;
    /** Play button. */
    private ImageButton playButton;
    /** Pause button. */
    private ImageButton pauseButton;

    @Override
    public void onClick(View view) {
        // Play hands this list to the service and starts it at the list's current index, or at 0
        // without a list. Prev and next go to the service only while it plays this list; otherwise
        // they just move the local selection and redraw, without starting playback. Shuffle
        // toggles between its two modes, and repeat cycles through three.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select the previous item
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Select the next item
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder mode = getShuffleMode();
            String status;
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                mode = Playlist.PlaylistOrder.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(mode, status);
        } else if (id == R.id.indicator_repeat) {
            String status = null;
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, status);
        }
    }

    /** The context menu for a ringtone is enabled. */
    private boolean ringtoneMenuEnabled = true;
    /** The context menu for a notification sound is enabled. */
    private boolean notificationMenuEnabled = true;
    /** The context menu for an alarm sound is enabled. */
    private boolean alarmMenuEnabled = true;
    /** The context menu for sharing is enabled. */
    private boolean shareMenuEnabled = true;
    /** The sharing action is visible. */
    private boolean shareActionEnabled = true;
    /** Toast instance used to show messages. */
    private Toast toast = null;
    /** The list showing the playlist. */
    protected RecyclerView playlistView;
    /** The layout manager that moves the list. */
    protected LinearLayoutManager playlistLayoutManager;

    /** Handle selection of items in the context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes straight to super. The three permission groups choose the
        // write-settings step first, then storage. Group 4 shares, 6 shows track info, and 11 to
        // 19 run download and playback actions on the row at position id. Most cases return true
        // at once. Only groups 14 and 15, and group 11 after queueing a download, break out to the
        // calls at the end.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The PERMISSION_REQUEST_* values are used as groups in onTrackContextMenu. The
                // item id is the playlist position given there.
                case PERMISSION_REQUEST_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings access and, in
                        // requestRingtoneWithPermission, storage permission. When write-settings
                        // access is missing, the storage step runs only after onActivityResult
                        // confirms it.
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    return true;
                case PERMISSION_REQUEST_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    return true;
                case PERMISSION_REQUEST_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneWithPermission(PERMISSION_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(id);
                            if (selected != null) {
                                String listeningText = buildListeningText(selected);
                                // buildListeningText returns "" only when the item has neither
                                // title nor url, and then the default title is shared instead.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
                                }
                                // Create the intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            selected.source.isLive();
                            // Show track info
                            gettingTrackInfoItem = selected;
                            // Only the item is stored here. onPrepareDialog for
                            // GETTING_TRACK_INFO_DIALOG starts the lookup that matches the item.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case 11:
                    // Download to cache and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // The PLAY intent for the service is wrapped in a PendingIntent, which
                            // the cache service receives with the download. A second PendingIntent
                            // wraps the manager's load intent for the playlist file. Each
                            // PendingIntent takes its own PendingIntentIds.nextId request code, so
                            // Android keeps them apart instead of matching one to an earlier
                            // PendingIntent.
                            int startRequest = PendingIntentIds.nextId();
                            String title = audioItem.title;
                            final Intent intent = new Intent("com.mivorio.musik.instrumental.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio361977_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.musik.instrumental.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio361977_PlaylistManager.createLoadIntent(this, "Audio361977_playlist.json");
                            intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    startRequest,
                                    intent,
                                    0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is queued directly.
                                // Otherwise a DOWNLOAD intent carrying the same url and autoplay
                                // PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                case 12:
                    // Download to cache - no play action
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.url);
                            } else {
                                final Intent intent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service. Without one nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    // Play this track
                    playTrackAt(id);
                    break;
                // Pause and stop, in groups 16 and 17, reach the service only when it plays this
                // list and canPlayAt(id) holds. setPlayOnLoad(false) is applied first.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Restart: while the service plays this list, it seeks to 0 and the stored
                // progress is reset. For any other list only the stored progress in the cache is
                // reset. The rows redraw whenever something was reset.
                case 18: {
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Reset the stored position
                                String uri = playlist.getUrl(id);
                                cacheService.setItemProgress(uri, 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            // Reset position anyway
                            String uri = playlist.getUrl(id);
                            cacheService.setItemProgress(uri, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the row's cached copy, directly through the bound service or through a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                final Intent intent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Display the options menu if enabled. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the toolbar or removed altogether. The refresh item stays only
        // while needRefreshAction is set, and a spinner deferred by updateRefreshAction starts
        // here once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Handle item selection for playback and share options. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave consumed false, so they also reach super after setting the mode.
        // The repeat items count as handled only when a playlist exists.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.share:
                // Create sharing text
                String listeningText = "";
                // First check the service, then the playlist
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleId));
                }
                // Create the intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                consumed = true;
                break;
            // The scroll position is saved first, so refreshPlaylistView can scroll back to it
            // once the expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching each stored mode is checked before the menu shows, so the
        // menu agrees with the indicators.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** This is called on the UI thread. */
    private void bindPlayerControls() {
        // The seek bar is looked up again on every call because onStop nulls it. It stays disabled
        // unless the service plays this list. Otherwise max becomes the duration, and a position
        // of -1 shows as 0 with "0:00". While playing, progressUpdater is posted after 1000 ms.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Set the progress scale
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the status if not set
                    if (trackTitleView == null) {
                        // The title is set only when trackTitleView is null. playTrackAt and
                        // onStop null it, so a newly started track refreshes the title here.
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Duration
                    int durationMsecs = audioService.getDuration();
                    String durationText = "0:00";
                    if (durationMsecs != -1) {
                        durationText = TimeFormat.format(durationMsecs);
                    }
                    setTotalTimeText(durationText);
                    // If playing, run updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. setProgress calls from the receiver and
                        // the updater arrive with fromUser false, so they never loop back into
                        // seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Example: playing true with the service on another list gives show false, so the play button
     * stays visible and pause stays hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this playlist is playing
        boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Updates the progress once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service reports playing, and stops once it does
        // not or once onStop has nulled seekBar.
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                // Run only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /** Play the requested song index. */
    private void playTrackAt(int index) {
        // Change the playlist index
        if (playlist != null) {
            // The item is read from the adapter, so playlistView must already have one. Nothing
            // starts without a bound service. The title view is nulled so that bindPlayerControls
            // refreshes the title. When not yet bound, the same play intent is used for
            // bindService, and the connection callback then rebinds the controls.
            playlist.setCurrentIndex(index);
        }
        // Get the item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Start the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.musik.instrumental.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }

    /** Start a service to persist the playlist data. */
    private void savePlaylist() {
        // The list goes to the manager through setCurrentPlaylist, and the SAVE intent carries
        // only the file name.
        final Intent intent = new Intent("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.action.SAVE",
                null, this, Audio361977_PlaylistManager.class);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", "Audio361977_playlist.json");
        Audio361977_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Show track info. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // No longer getting file info
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /** Fill the track info fields from the item and the Shoutcast stats. */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Stream stats are used only when info is non-null and not the shared empty instance.
        // Example: item title "Song" with stream title "Live" gives "Song", two line separators,
        // then "Live". Artist, album and year are cleared, so onPrepareDialog hides those
        // sections.
        String shoutcastStats;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + newLine + newLine + info.getTitle() : item.title;
            shoutcastStats =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
                            newLine +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
                            newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastStats = "";
        }
        trackInfoShoutcast = shoutcastStats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Check whether the url differs from the last one that gave bad html.
     *
     * @param html the url to compare against
     */
    private boolean isNewHtml(String html) {
        // A null url never counts as new. Example: a live item whose url equals lastBadHtml gets
        // empty stream info without another lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Save the list position and player state. */
    private void saveListState() {
        // Stores the first fully visible row, using 0 when none is fully visible, along with the
        // list's player state and current track. refreshPlaylistView reads listIndex back from the
        // same per-activity preferences.
        if (playlistLayoutManager != null) {
            int activeIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (activeIndex == -1) activeIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", activeIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Replace the list in the adapter with the current playlist.
     */
    private void refreshPlaylistView() {
        // The adapter is created once, with this activity in all three listener roles. Later calls
        // only swap its playlist. The list then scrolls back to the saved row.
        if (playlistView == null) {
            return;
        }
        // Assign the adapter once
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio361977));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        // If activated, start playing the current playlist
        if (playlist != null && audioService != null) {
            // A pending autoplay is consumed even when it does not play. Example: with the service
            // paused on this same list, autoPlayTrack is reset to -1 and nothing starts. With the
            // service preparing, the track plays.
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // An auto play request only starts playback if the service is preparing, or paused
                // on a different list. Either way the request is consumed.
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean sameAsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsCurrentList)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending, this returns before startPlaybackPending is reset.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Track index to start playing, passed in the intent.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered with this local manager in onStart and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio361977_activity_title);
        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // playlistView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        playlistView = findViewById(R.id.recycler);

        // Improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = DefaultTitles.getTitleId(this);
        }

        boolean restoringTrackInfo;
        // Check for returning to track info and re-acquire pending info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running also counts as restoring track info, which later
            // selects a max age of 0 for loadPlaylist.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra means no autoplay.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is already loading or expanding, no new request is sent. Its result
        // still arrives through the receiver registered in onStart.
        if (!Audio361977_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decide whether to load the saved playlist or build it from resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio361977_track_types, R.array.Audio361977_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list up to 86400000 ms (24 hours) old is accepted, and 0 is
                // passed while track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Load from res
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio361977/playlist_828578_670689_361977";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio361977_track_files,
                        R.array.Audio361977_track_titles,
                        R.array.Audio361977_track_descriptions,
                        R.array.Audio361977_track_types);
                resourceBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Restore the expandable state
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these. After recreation they were restored from
                // the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio361977_track_types, R.array.Audio361977_track_files);
            }
            // If it is expanding, show the refresh progress
            if (Audio361977_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Set the volume control for music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Set the initial theme for this activity
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused. onPrepareDialog fills them each time they
        // are shown. OK or cancel on the info dialog clears showingTrackInfo.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog, so the next showDialog builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each of the artist, album, year, stats and description sections is shown only when its
        // text is non-empty, and an empty title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // text height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The lookup task is chosen by item type. Live streams use ShoutcastTask unless the
            // url matches lastBadHtml, in which case empty stats are shown at once. Assets are
            // read through a file descriptor, and everything else goes to UrlInfoTask. Each task
            // reports to a callback object built with this activity and the item.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        ShoutcastTask task = new ShoutcastTask(new Audio361977_ShoutcastCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                Audio361977_TrackInfoCallback infoListener = new Audio361977_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    trackInfoTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // Example: folder "audio" and url "a.mp3" give "audio/a.mp3". A null or
                        // empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            // Show what the item itself provides
                            handler.post(new Audio361977_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(infoListener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed and a
            // toast says so.
            if (handler != null) {
                handler.post(new Audio361977_TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the PERMISSION_REQUEST_* ids from requestRingtoneWithPermission. Only
        // the first grant result is checked, and the stored pending index picks the item. The
        // pending state is cleared after every result, including codes passed to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = PERMISSION_REQUEST_NONE;
        pendingRingtoneIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate filled.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, so refreshPlaylistView can restore it after a
        // reload.
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed. An EXPANDED status expands again, a SAVED status
        // loads the file with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistManagerStatus status = Audio361977_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change. onPause sets the flag back
        // to false.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Scroll position is captured only while the info dialog is open. Every key written here
        // is read back in onCreate.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // The audio service is only bound, and BIND_AUTO_CREATE creates it if needed. The cache
        // service is started and then bound, and cacheServiceBound takes bindService's result. The
        // null checks register each receiver once per start-stop cycle. bindPlayerControls runs
        // before any connection, so the seek bar starts disabled.
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.musik.instrumental.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.musik.instrumental.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.musik.instrumental.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.musik.instrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.musik.instrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.musik.instrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.musik.instrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.musik.instrumental.broadcast.ERROR");
            // IntentFilter also matches intents that carry no categories, so adding
            // CATEGORY_DEFAULT does not filter out plain broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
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
            IntentFilter filter = new IntentFilter("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        bindPlayerControls();
    }

    /** Save the playlist and release services and receivers. */
    @Override
    protected void onStop() {
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding. The sync task is cancelled, both services are unbound, and all three
        // receivers are removed. The cached views are nulled so the next start finds them again.
        super.onStop();
        // While saving or expanding, don't save the playlist
        if (playlistExpandable && !Audio361977_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop the cache task if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Cleanup services and receivers
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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
        // Clear views
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int newAccentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(newAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub, the recycler and the contentAdLayout
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
