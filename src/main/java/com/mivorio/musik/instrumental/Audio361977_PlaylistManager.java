/*
 * Runs playlist requests to load, expand, save and cancel on the IntentService worker thread, one
 * at a time, and reports each outcome through in-app local broadcasts. The playlist most recently
 * loaded or expanded is kept in a static field, so EXPAND and SAVE act on whatever an earlier LOAD
 * or EXPAND left there. Every state change goes through setStatus, which also writes the status
 * name to shared preferences, so the static readStatus helpers can answer from any context. CANCEL
 * is caught in onStartCommand on the main thread, where it raises volatile flags that the worker
 * checks after loading or expanding.
 */
package com.mivorio.musik.instrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio361977_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the persisted status. broadcastError reads it for the STATUS extra, and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance the system creates and destroys. It stays null
     * until a LOAD succeeds, an EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker thread writes these three fields and onStartCommand changes them on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in the class clears this flag, so once it is set, each later LOAD or EXPAND handled
     * by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Audio361977_PlaylistManager() {
        super("Audio361977_PlaylistManager");
    }

    /**
     * The max age of 0 switches off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                                   context, Audio361977_PlaylistManager.class);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null on every path except a successful parse, after setting ERROR_LOADING, STALE or
     * NOT_FOUND. A loader that is cancelled but has not failed leaves the status at LOADING, and
     * the caller reports the cancellation.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long staleMillisecs) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request, not from when the file finished reading.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return loadedPlaylist;
                }

                // Example: with a limit of 86,400,000 and an age of 90,000,000 the result is STALE
                // and null. An age of -5 (a timestamp ahead of the clock) is also STALE.
                long age = now - loader.lastModified;

                // a positive limit rejects playlists that are older than it (or dated in the future)
                if (staleMillisecs > 0 && (age < 0 || age > staleMillisecs)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }

                loadedPlaylist = loader.parse(this);

                setStatus(PlaylistManagerStatus.FRESH);
                // This callback runs before onHandleIntent stores the result in currentPlaylist,
                // so getCurrentPlaylist still returns the previous playlist during it.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored string to match a
     * constant name exactly, otherwise it throws IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus availableStatus = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
            "com.mivorio.musik.instrumental.Audio361977.PlaylistManager", 0);

        if (preferences != null && preferences.contains("STATUS")) {
            availableStatus = PlaylistManagerStatus.valueOf(
                preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return availableStatus;
    }


    /**
     * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL". The broadcast actions are spelled out in full with the same prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.";
    }


    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio361977_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise the status moves from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, final String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replacing the loader field means a CANCEL arriving now targets the loader that is
            // saving.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", playlistFilename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }


    /**
     * The field is set first, then commit() writes synchronously, so readStatus sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.musik.instrumental.Audio361977.PlaylistManager", 0);

        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }


    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These three checks read the persisted status, so any component can use them without holding
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final boolean atExpandingStatus = Audio361977_PlaylistManager.readStatus(context) == PlaylistManagerStatus.EXPANDING;

        return atExpandingStatus;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Audio361977_PlaylistManager.readStatus(context);

        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistManagerStatus status = Audio361977_PlaylistManager.readStatus(context);

        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled here, so a save in progress is not
        // flagged on destroy. The expander is cancelled in either case.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isExpanding() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread and handles queued intents one at a time in arrival
     * order. Unknown actions do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio361977_PlaylistManager.getActionPrefix()
                               .concat("action.LOAD")
                               .equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistManagerStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(
                    "com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is one day. It applies only when the extra is
                // absent.
                final long staleMillisecs = intent.getLongExtra(
                    "com.mivorio.musik.instrumental.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, staleMillisecs);

                    // Any of the three flags counts. An expander cancelled during an earlier
                    // EXPAND in this instance also turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist see the new playlist.
                                Audio361977_PlaylistManager.currentPlaylist = loadedPlaylist;

                                broadcastIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME",
                                                         playlistFilename);
                                broadcastIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID",
                                                         loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                        } else {
                            // Sent for stale, missing or failed loads. The STATUS extra tells
                            // receivers which of these occurred.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME",
                                                     playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (Audio361977_PlaylistManager.getActionPrefix()
                                      .concat("action.EXPAND")
                                      .equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Depends on an earlier LOAD or EXPAND. With no current playlist the request ends
                // in ERROR_EXPANDING and an ERROR broadcast with no ids.
                final Playlist playlistToExpand = Audio361977_PlaylistManager.currentPlaylist;

                if (playlistToExpand != null) {
                    final String playlistToExpandId = playlistToExpand.id;
                    // Each of the four resource ids defaults to 0, so callers must supply all four
                    // as string-array resources. getStringArray throws Resources.NotFoundException
                    // for an id it cannot find.
                    final int filesResId = intent.getIntExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");
                    // Example: an empty filename gives false whatever the flag says. A missing
                    // (null) filename with the flag true gives true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(
                        "com.mivorio.musik.instrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before the expander is built, so a cancel that arrived while this
                    // intent was queued skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.name);

                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies these attributes so the expanded playlist keeps the
                                // source playlist's folder, source, type and extra.
                                expander.folder = playlistToExpand.folder;
                                expander.source = playlistToExpand.source;
                                expander.type = playlistToExpand.type;
                                expander.extra = playlistToExpand.extra;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as such even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // This callback receives the expanded playlist, which only becomes
                            // current just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                    "com.mivorio.musik.instrumental.Audio361977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio361977_PlaylistManager.currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra("com.mivorio.musik.instrumental.PlaylistManager.extra.PLAYLIST_ID",
                                                         expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving happens after the PLAYLIST_EXPANDED broadcast, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio361977_PlaylistManager.getActionPrefix()
                                      .concat("action.SAVE")
                                      .equals(action)) {
                // Saves the shared current playlist, not one carried in the intent. savePlaylist
                // sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);

                final Playlist playlist = Audio361977_PlaylistManager.currentPlaylist;
                final String playlistFilename = intent.getStringExtra(
                    "com.mivorio.musik.instrumental.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, playlistFilename);
            } else if (Audio361977_PlaylistManager.getActionPrefix()
                                      .concat("action.CANCEL")
                                      .equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio361977_PlaylistManager.getActionPrefix()
                               .concat("action.CANCEL")
                               .equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation of the loader and the expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
