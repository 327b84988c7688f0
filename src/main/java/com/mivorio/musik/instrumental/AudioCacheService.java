/*
 * Keeps one in-memory audio cache map tied to a cache file name, loads and saves that map through
 * separate loader and saver services, starts file downloads, and relays every result as a local
 * broadcast. A static registry maps file names to maps, so a map can be reached by name. Download
 * requests raise a counter and put the service in the foreground, and the downloader's broadcasts
 * update item states and lower the counter again. When the counter reaches zero, the service saves
 * any unsaved changes and leaves the foreground. Downloads that finish for a cache file other than
 * the current one are handed to an updater service, which reports back through its own receiver.
 */
package com.mivorio.musik.instrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.musik.instrumental.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service through the binder returned by onBind, or by sending action intents
 * that onStartCommand handles.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    private static final String TAG = "AudioCacheService";

    /**
     * Prefix for preference keys in the private preferences file named by TAG. For a file "a", the
     * key is "notfound_a". markNotFound writes this flag and preloadCache reads it to skip files
     * known to be missing.
     */
    private static final String NOTFOUND_ = "notfound_";

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It stays null until the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to, or empty when none is selected. Each
     * download is tagged with it, and FileDownloaderReceiver compares the tag against it to decide
     * where a result belongs.
     */
    private String currentFile = "";
    /**
     * Name of the file whose normal load is running. startLoader refuses to start that same name
     * again until a loader broadcast resets this to empty.
     */
    private String loadingFile;
    /**
     * Name of the file whose save is running. startSaver refuses to save that same name again
     * until a saver broadcast resets this to empty, and the saver receiver ignores results for any
     * other name.
     */
    private String savingFile;
    /**
     * When non-empty, the saver receiver starts a load for this name as soon as the running save
     * ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service has started or has seen begin. It is null rather than empty
     * when nothing is pending, because removePending drops the set once it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Download requests not yet matched by onDownloadFinished. The service stays in the foreground
     * while it is above zero.
     */
    private int activeCount;
    /**
     * lastChanged, lastSaved and saveStarted are millisecond stamps. Example: a change at 1000, a
     * save starting at 1500, then a change at 1700; when SAVED arrives lastSaved becomes 1500,
     * which is below 1700, so hasPendingChanges stays true.
     */
    private long lastChanged;
    private long lastSaved;
    private long saveStarted;
    /**
     * Builds one builder lazily on the "audio_cache" channel and reuses it, so progress updates
     * and startForeground all modify the same ongoing, silent notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheApi.StateListener listener;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values. A second map registered under the same name replaces
     * the first.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map is registered under it, or when nothing
     * has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Uses the save's start time, not the current time, so changes made while the saver was
     * running still count as unsaved.
     */
    private void markSaved() {
        lastSaved = saveStarted;
    }

    private void markChanged() {
        lastChanged = System.currentTimeMillis();
    }

    /**
     * Both stamps start at 0, so this is false until the first item state change reaches
     * itemListener.
     */
    private boolean hasPendingChanges() {
        return lastChanged > lastSaved;
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last completed
     * save. startSaver still drops the request if currentFile is empty or a save of that same file
     * is already running.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static and given a Context, because it is called both from the loader receiver and from
     * mergeCache. apply writes the flag asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = NOTFOUND_ + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the file that is already saving is dropped. A request for a different file is
     * started and takes over savingFile, so only the latest save's result is acted on.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the name before the saver starts, so getCache returns it for
            // that name.
            registerCache(filename, cache);
            saverIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
            savingFile = filename;
            // Stamped before the saver starts, so markSaved can later record when this save began.
            saveStarted = System.currentTimeMillis();
            // On newer Android versions, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Skips a file that is already loading. AudioCacheLoaderReceiver reports the outcome and
     * clears loadingFile. Clearing pendingFile here keeps the saver receiver from loading the same
     * file a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * If no map is registered for the name, a fresh map is created, registered and loaded from
     * disk. When LOADED arrives, this runs again with merge true, takes whatever map is then
     * registered under the name, and merges the current entries into it if it is a different
     * object.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cached = getCache(filename);
        if (cached == null) {
            cache = new AudioCacheMap(cacheCallback);
            cache.stateListener = itemListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Reattaches this service's listeners, since a registered map may have been detached
            // in onDestroy or never had them.
            cached.deleteListener = cacheCallback;
            cached.stateListener = itemListener;
            // Only merges distinct objects, so a map is never merged into itself.
            if (merge && cache != null && cached != cache) {
                cached.mergeFrom(cache);
            }
            cache = cached;
        }
        currentFile = filename;
    }

    /**
     * Sends a generic error with an empty FILE extra, for failures that have no message to report.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast helpers below all go through LocalBroadcastManager, so only receivers in this
     * process get them. Each one carries the default category.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The item key goes under FROM_URI and the local file path under TO_PATH, the same layout
     * broadcastDownloaded uses.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String filename, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every bind gets a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel before anything can post to it, then registers four
     * receivers for downloader, saver, loader and updater results. Each receiver is registered at
     * most once, guarded by its null field.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. Older versions use the
        // builder's settings directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel =
                    new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map. A missing map, or the shared EMPTY
        // instance, is replaced by a fresh map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheCallback);
        }

        // The field initializer for cache runs before itemListener is assigned, so the listener
        // can only be attached here.
        cache.stateListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter(
                    "com.mivorio.musik.instrumental.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.mivorio.musik.instrumental.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.mivorio.musik.instrumental.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.mivorio.musik.instrumental.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.mivorio.musik.instrumental.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter(
                    "com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Resets savingFile at registration, so no save is treated as running when the
                // service starts.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters all receivers first, then starts a final save if there are unsaved changes. The
     * saver's reply can no longer reach this instance. The listeners are detached because the map
     * may still be held by the static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Without this, a map kept in the registry would keep calling into this destroyed service
        // and its broadcast manager.
        if (cache != null) {
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only get the service running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless a
     * new intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.START")) {
            // No-op
        } else if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
            // If the intent names no file, the file currently selected is used instead.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED true and no change since the last completed save,
            // nothing is saved. Without that extra, the save is always attempted.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");

            // Like SAVE_CACHE, an empty or missing name falls back to the current file before the
            // loader is asked.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            startLoader(filename);
        } else if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.SET_ITEM")) {
            // No-op
        } else if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.DOWNLOAD")) {
            // The key is the source URI. OVERWRITE forces a new download even when a cached copy
            // exists, and the pending intent is fired after an autoplay download completes.
            String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT");
            enqueueDownload(filename, force, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.musik.instrumental.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
            // Deletes the cached file for the key. The result is reported through DELETED or ERROR
            // broadcasts, not returned.
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Called by the map when it deletes an item's file. Success is broadcast as DELETED with the
     * key and the file name. Failure is broadcast as an error that puts the file name into a
     * localized message.
     */
    private AudioCacheMap.DeleteListener cacheCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Must be declared after cacheCallback, because field initializers run in textual order and an
     * earlier declaration would hand the map a null listener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Runs on every item state change in the current map. It marks changes as unsaved, broadcasts
     * STATUS_CHANGE with the state's enum name and the key, and forwards the change to the bound
     * client's listener if one is set.
     */
    private StateListener itemListener = new StateListener() {
        @Override
        public void onStateChanged(String key, CacheState state) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.musik.instrumental.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.musik.instrumental.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Handles replies from the updater service, which records downloads into cache files other
     * than the current one. When the key was tracked here, it is cleared and onDownloadFinished
     * runs, which balances the counter raised by enqueueDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.musik.instrumental.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", false);
                    // The autoplay intent travels in the extras that startUpdater copied from the
                    // downloader's broadcast.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // If the target has been cancelled, autoplay is silently skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a tracked key also ends a
                    // download in the counter.
                    if (isDownloading(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.musik.instrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * matches is true when the download was tagged with the file that is current now. Other
     * downloads are still applied to the current map if it already holds the key, so an item
     * shared by two cache files updates in both.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFilename =
                    intent.getStringExtra("com.mivorio.musik.instrumental.extra.AUDIO_CACHE_FILENAME");
            boolean matches = sourceFilename != null && sourceFilename.equals(currentFile);

            if ("com.mivorio.musik.instrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
                // A key with no match and no entry in the current map is ignored here.
                if (key != null && key.length() > 0 && (matches || cache.hasItem(key))) {
                    String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.TO_PATH");
                    cache.setState(key, CacheState.DOWNLOADING);
                    // Tracks the key even if enqueueDownload did not start it, so the later
                    // DOWNLOADED, CANCELLED or ERROR broadcast ends it in the counter.
                    trackDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Marks the item as present on disk, then moves it to DOWNLOADED, which notifies
            // itemListener and counts as an unsaved change.
            if ("com.mivorio.musik.instrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean finished = false;
                    if (matches || cache.hasItem(key)) {
                        String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.TO_PATH");
                        cache.setFlag(key, true);
                        cache.setState(key, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before removePending, because after the key is removed
                        // isDownloading returns false. Example: an untracked key in a non-matching
                        // download gives finished false, so the counter is left alone.
                        finished = matches || isDownloading(key);
                        removePending(key);
                        broadcastDownloaded(key, filename);
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // Runs even if the current map was updated above. startUpdater does nothing
                    // when sourceFilename is null or empty.
                    if (!matches) {
                        // The download belongs to another cache file, so let the updater record it there
                        String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.TO_PATH");
                        startUpdater(sourceFilename, key, filename, intent);
                    }
                }
            }

            // Updates the notification only. Item state is not changed and the counter is not
            // touched. Byte counts are cast to int for setProgress, and missing extras default to
            // 0.
            if ("com.mivorio.musik.instrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cache.hasItem(key))) {
                    long progress = intent.getLongExtra("com.mivorio.musik.instrumental.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.musik.instrumental.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.TO_PATH");
                    // Shows only the last path segment, for example "song.mp3" from
                    // "/data/cache/song.mp3".
                    String name = filename != null ? fileNameOf(filename) : "";
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int) total, (int) progress, false)
                                    .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED, then ends the download in the counter when it matches the
            // current file or its key was tracked.
            if ("com.mivorio.musik.instrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cache.hasItem(key))) {
                    cache.setState(key, CacheState.CANCELLED);
                    if (matches || isDownloading(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.mivorio.musik.instrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matches || cache.hasItem(key))) {
                    cache.setState(key, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded as is. Otherwise a
                    // generic error with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    if (matches || isDownloading(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes. With MERGE_AND_DELETE, which preloadCache sets, a
     * loaded file is folded into the current map and then removed. Without it, a load started
     * through startLoader becomes the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Broadcasts LOADED only if the merge took place. A file that is current
                        // or that nothing registered leaves everything unchanged.
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marks the merged result as unsaved, so the next saveIfChanged writes it
                        // back.
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }

            }

            if ("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                // Acts only on the file this service is loading now. Replies for earlier loads are
                // dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is recorded so preloadCache stops asking for it.
                // No error is broadcast in that mode.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.mivorio.musik.instrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.musik.instrumental.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-mode preload are dropped silently. Only a normal load of
                // the file in loadingFile reports an error.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the file in savingFile clears it, so the next save of that file can start,
     * and then starts any deferred load in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamps lastSaved with the time the save began, so a change made while it ran
                    // is still pending.
                    markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.musik.instrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.musik.instrumental.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * The accessors below return false, "" or CacheItem.empty() when cache is null, as it is after
     * onDestroy.
     */
    public final boolean containsItem(String key) {
        return cache != null && cache.hasItem(key);
    }

    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getItemPath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Requires a non-null name. Example: switching from "a" to "b" registers and saves the map
     * under "a", then selects "b" without merging. With no current file, "b" is selected with
     * merging, so entries gathered before any file was chosen carry over. Switching to the current
     * file does nothing.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' if there is no '/'. "x/y/z.mp3"
     * gives "z.mp3", a name without separators is returned whole, a trailing separator gives "",
     * and null gives "".
     */
    private static String fileNameOf(String uri) {
        String result = "";
        if (uri != null) {
            result = uri;
            int index = result.lastIndexOf('/');
            if (index < 0) {
                index = result.lastIndexOf('\\');
            }
            if (index >= 0) {
                result = result.substring(index + 1);
            }
        }
        return result;
    }

    /**
     * For a registered file other than the current one, this merges the current entries into that
     * file's map and adopts it as the current map. It then deletes the file from the app's private
     * files directory, flags it as not found and unregisters it. It returns false when nothing was
     * merged.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap registered = getCache(filename);
            if (registered != null) {
                if (registered != null) {
                    registered.deleteListener = cacheCallback;
                    registered.stateListener = itemListener;
                    if (registered != cache && cache != null) {
                        registered.mergeFrom(cache);
                    }
                    cache = registered;
                    // The adopted map is registered under the current name, so a later save under
                    // currentFile finds it. An empty currentFile is ignored by registerCache.
                    registerCache(currentFile, cache);
                }

                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();

                if (file.exists()) {
                    // Delete resource file
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    });
                    deleter.execute(path);
                }

                // Flagged so that preloadCache never asks the loader for this file again.
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a non-null name. Skips the current file and any file flagged as not found.
     * Otherwise it starts the loader in merge mode directly, bypassing startLoader, so loadingFile
     * is left unchanged.
     */
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            boolean skip = false;

            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(TAG, MODE_PRIVATE);
                if (preferences != null) {
                    String key = NOTFOUND_ + filename;
                    skip = preferences.getBoolean(key, false);
                }
            }

            if (!skip && !filename.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.musik.instrumental.extra.FILENAME", filename);
                loaderIntent.putExtra("com.mivorio.musik.instrumental.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Relies on the null check, because removePending sets the set to null once it is empty.
     */
    final boolean isDownloading(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean downloadItem(String key) {
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Returns true without raising the counter if the key is already tracked. Otherwise the
     * counter rises and the service enters the foreground, and every path that does not start a
     * download calls onDownloadFinished to lower it again. Example: two started downloads give a
     * count of 2, the first completion gives 1, and the second gives 0, which saves and leaves the
     * foreground.
     */
    public final boolean enqueueDownload(String key, boolean overwrite,
                                         boolean autoplay, PendingIntent autoPlayIntent) {
        if (isDownloading(key)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        activeCount++;

        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && key != null && key.length() > 0) {
            // An existing cached file is reported as ALREADY_IN_CACHE instead of downloaded again.
            // If the item is marked cached but its file is missing, the code falls through and
            // downloads it anew.
            if (!overwrite && cache.isCached(key)) {
                String filename = cache.getFilePath(key);
                if (new File(filename).exists()) {
                    cache.setState(key, CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.musik.instrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", key);
                    broadcastIntent.putExtra("com.mivorio.musik.instrumental.extra.TO_PATH", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    onDownloadFinished();
                    return true;
                }
            }
            // When CacheSettings does not allow caching, or the key or map is missing, the request
            // ends at the onDownloadFinished call below and returns false.
            if (CacheSettings.isAllowed()) {
                cache.setState(key, CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The temporary path is recorded on the item before the downloader starts.
                String tmpPath = cache.getTempPath(key);
                cache.setTempPath(key, tmpPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.musik.instrumental.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.musik.instrumental.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. If the selection changes
                // before it finishes, FileDownloaderReceiver sees no match and passes the result
                // to the updater.
                intent.putExtra("com.mivorio.musik.instrumental.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.musik.instrumental.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.musik.instrumental.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.musik.instrumental.extra.OVERWRITE", overwrite);
                // HTML responses are listed as unacceptable for the downloader.
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.musik.instrumental.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Tracked after the start, so the receiver's final broadcast for this key ends it
                // and lowers the counter.
                trackDownload(key);
                return true;
            }
        }

        onDownloadFinished();
        return false;
    }

    /**
     * Only sends a cancel request when the item is QUEUED or DOWNLOADING. Any resulting CANCELLED
     * broadcast is handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheState state = cache.getState(key);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "com.mivorio.musik.instrumental.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.musik.instrumental.extra.FROM_URI", key);
                long timestamp = System.currentTimeMillis();
                cancelIntent.putExtra("com.mivorio.musik.instrumental.extra.TIMESTAMP", timestamp);
                cancelIntent.putExtra("com.mivorio.musik.instrumental.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the request is accepted, meaning caching is allowed and the item is
     * cached, even if the path is empty or the later delete fails. The actual outcome arrives as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0 &&
                CacheSettings.isAllowed() && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs later, after deleter.execute. Only on success is the item
                    // marked as not on disk and READY.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // The file is already gone, so the item is reset at once, and only
                    // itemListener's STATUS_CHANGE is sent.
                    cache.setFlag(key, false);
                    cache.setState(key, CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * These setters pass through to the current map and do nothing after onDestroy. State changes
     * reach itemListener and count as unsaved changes.
     */
    @Override
    public final void setItemState(String key, CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Removing a key that is not in the set is harmless. An emptied set is replaced by null.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet ignores a key that is already present, so a key is tracked at most once.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The counter is clamped at zero, because a download tracked only through a DOWNLOADING
     * broadcast can finish without a matching increment. At zero, unsaved changes are saved and
     * the foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeCount--;

        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Does nothing unless source file, key and path are all non-empty. It copies every extra from
     * the downloader's broadcast, including the autoplay ones, then sets the three values
     * explicitly. The outcome returns through AudioCacheUpdaterReceiver.
     */
    private void startUpdater(String sourceFilename, String key,
                              String filename, Intent originIntent) {
        if (sourceFilename != null && !sourceFilename.isEmpty() &&
                key != null && !key.isEmpty() && filename != null && !filename.isEmpty()) {
            Intent intent = new Intent(
                    "com.mivorio.musik.instrumental.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            if (originIntent != null) {
                Bundle extras = originIntent.getExtras();
                intent.putExtras(extras);
            }
            intent.putExtra("com.mivorio.musik.instrumental.extra.AUDIO_CACHE_FILENAME", sourceFilename);
            intent.putExtra("com.mivorio.musik.instrumental.extra.KEY", key);
            intent.putExtra("com.mivorio.musik.instrumental.extra.PATH", filename);
            ContextCompat.startForegroundService(this, intent);
        }
    }

}
