package com.mivorio.dev603083.app934728;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service manages the cache of downloaded audio files.
 *
 * Commands are sent with the AudioCache.action.* actions. Once the requested operation is done or an error occurs,
 * one of the AudioCache.broadcast.* events is sent as a local broadcast.
 */

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Cache maps shared across all instances of this service, keyed by cache filename. The map is
     * created lazily on the first non-empty put, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Registers or replaces the map for a filename; a null map removes the entry instead. Null or
     * empty filenames are ignored, so no entry can ever have an empty key.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, when no map was ever registered, or when the
     * filename has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private String currentFile = "";
    private String pendingFile = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private String loadingFile;
    private String savingFile;

    private AudioCacheMap.MapRemovalListener mapListener = new AudioCacheMap.MapRemovalListener()
    {
        /**
         * Called after a CacheItem is removed from the map and deleting the associated audio file was attempted.
         * Sends a DELETED or ERROR broadcast based on the success of the delete operation.
         * @param fromUri The original source URI
         * @param toPath The local filename containing the data
         */
        @Override
        public final void onRemoved(final String fromUri, final String toPath, final boolean deleted) {
            if (deleted) {
                sendDeletedBroadcast(fromUri, toPath);
            }
            else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private CacheController.StatusCallback externalListener;

    private CacheController.StatusCallback statusListener = new CacheController.StatusCallback()
    {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis(); // some item must have changed state, so set the dirty flag

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app934728.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev603083.app934728.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * This class handles the FileDownloader.broadcast.* broadcasts and updates the status of cache items.
     */

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Called when a broadcast is received. PROGRESS broadcasts are shown in the foreground notification.
         * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR change the status of the item. When no downloads remain,
         * the service leaves the foreground.
         **/

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.AUDIO_CACHE_FILENAME");
            // When the broadcast's cache filename equals currentFile, the item is accepted even if
            // the active map does not yet contain the URI. In that case it is also treated as
            // pending in the counters below.
            boolean isCurrentFile = (cacheFilename != null) && cacheFilename.equals(currentFile);

            if ("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The download has started. Status needs to change to CacheState.DOWNLOADING

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                // Events for URIs that are neither in the current file nor in the active map are
                // ignored.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The file has been downloaded. Status changes to CacheState.DOWNLOADED and the item is removed from
                // the pending downloads. Autoplay is started if requested. If the item belongs to another cache file,
                // the AudioCacheUpdater is started to mark it as downloaded in that file.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // isPending must be read before the URI is removed from pendingDownloads.
                        // It decides whether this completion lowers activeDownloads.
                        boolean isPending = isCurrentFile || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty, so isDownloadPending
                                // treats a null set as "nothing pending".
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, toPath);

                        if (isPending) {
                            activeDownloads--;
                            // The counter is clamped at zero so that extra completions cannot
                            // drive it negative. When it reaches zero, unsaved changes are saved
                            // before the service leaves the foreground and removes the progress
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the active map had the item. A download started for
                    // another cache file is handed to AudioCacheUpdater, which records it in that
                    // file. The updater's SAVED broadcast then finishes the bookkeeping in
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.TO_PATH");
                        if ((cacheFilename != null) && !cacheFilename.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.dev603083.app934728.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater receives every original extra, including AUTOPLAY
                                // and AUTOPLAY_INTENT. Its SAVED broadcast can then trigger
                                // autoplay. The three extras that follow override any copied
                                // values with the same keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev603083.app934728.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev603083.app934728.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // notify user of download progress

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev603083.app934728.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev603083.app934728.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        // Only the last path segment is shown in the notification. A '/' separator
                        // is preferred, with '\\' as the fallback; for example "dir/a/song.mp3"
                        // gives "song.mp3".
                        int p = filename.lastIndexOf('/');
                        if (p < 0) {
                            p = filename.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            filename = filename.substring(p + 1);
                        }
                    }

                    Notification notification = getProgressBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // The notification id is the same one startForeground uses, so progress
                    // updates replace the foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev603083.app934728.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // the download was cancelled. Set status to CacheState.CANCELLED and remove it from the queue.
                // Leave the foreground if no more downloads are in progress.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean isPending = isCurrentFile || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.FileDownloader.broadcast.ERROR".equals(action)) {
                // download error occurred. Set status to CacheState.ERROR, broadcast an error message and then remove
                // it from the queue. Leave the foreground if no more downloads are in progress.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A detailed error message is sent in the FILE extra. This differs from
                        // sendErrorMessage, which puts the message in ERROR_MESSAGE and the URI in
                        // FILE.
                        errorIntent.putExtra("com.mivorio.dev603083.app934728.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        sendErrorBroadcast();
                    }

                    boolean isPending = isCurrentFile || isDownloadPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Called when a broadcast is received. This marks completion of an update. If autoplay is set, execute
         * the autoplay intent.
         * @param context
         * @param intent
         */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the updater marked the item as downloaded in its cache file. Report the download and, if the item
                // was pending, remove it from the queue.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only an item still in the pending
                    // set lowers activeDownloads, which keeps the counter from being decremented
                    // twice for one download.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloadedBroadcast(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // this is the same as the ERROR action. If the item was queued for download, remove it from the
                // queue.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.KEY");
                // Only a URI that is still pending releases a slot. CANCELLED and ERROR from the
                // updater are handled identically.
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // this is the same as the CANCELLED action. If the item was queued for download, remove it from the
                // queue.

                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Called when a broadcast is received. This marks save completion. Update the time of the last successful save.
         * @param context
         * @param intent
         */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // the cache has been saved. Update the time of the last save and the saving file. Start
                // loading the pending file if there is one

                String savedFile = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                // Only a result for the file currently being saved is accepted. Stale results for
                // earlier saves are dropped without touching lastSaveTime or savingFile. The save
                // counts from its start, so changes made while it ran stay unsaved.
                if ((savedFile != null) && savedFile.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", savedFile);
                    broadcastManager.sendBroadcast(savedIntent);

                    // savingFile is cleared before the pending file is loaded. startSaving refuses
                    // a filename equal to savingFile, so clearing it allows that file to be saved
                    // again.
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // if the save was cancelled, indicate that no file is being saved. Start loading the pending file
                // if there is one

                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    sendCancelledBroadcast(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // if the save failed, indicate that no file is being saved. Start loading the pending file if
                // there is one

                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    sendErrorBroadcast();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * The AudioCacheLoader reports through this receiver when a cache file has been loaded or could not be loaded.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Called when a broadcast is received after a cache file was loaded or an attempt to load it failed.
         * If the loaded file is the current file, its map becomes the active map.
         * @param context
         * @param intent
         */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // MERGE_AND_DELETE loads, started by mergeAndDelete, arrive here. The loaded
                    // map is looked up in the shared cacheMaps, where the loader is expected to
                    // have put it. It absorbs the current map and becomes the active map under
                    // currentFile's name.
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.MERGE_AND_DELETE", false)) {
                        // This is the result of a MERGE_AND_DELETE operation. Make this the active map and then
                        // delete the file.

                        boolean loaded = false;
                        if ((filename.length() > 0) && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.removalListener = mapListener;
                                map.statusCallback = statusListener;
                                // The merge runs into the loaded map, so the current map's items
                                // are added to it. This is skipped when both references are the
                                // same map.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;
                                // Re-registers the merged map under the current file name. This
                                // only takes effect when currentFile is not empty.
                                putCacheMap(currentFile, cacheMap);
                                File file = getFileStreamPath(filename);
                                String key = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override
                                                public void onDeleted(boolean ok)
                                                {
                                                    // the result is ignored
                                                }
                                            });

                                    deleteTask.execute(key);
                                }

                                // The merged source file is marked not found and dropped from the
                                // shared maps. Because of the mark, later mergeAndDelete calls for
                                // this file skip it.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }

                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // The merge changed the active map, so it is marked dirty and will be
                            // written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    }
                    else {
                        // Plain loads are applied only for the file that is still current. A load
                        // finishing after switchFile moved to another file is ignored, and
                        // loadingFile stays set.
                        if (filename.equals(currentFile)) {
                            // setCurrentFile merges the map that was active into the loaded one.
                            // Items changed while loading was in progress are kept.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                // The comparison with loadingFile makes sure a cancel for an older load does not
                // clear the marker of a newer one.
                if ((filename != null) && filename.equals(loadingFile)) {
                    sendCancelledBroadcast(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the file was not found
                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                // A missing merge source is recorded so mergeAndDelete does not try to load it
                // again.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.MERGE_AND_DELETE", false)) {
                    // remember the missing file so that it is not merged again
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFile)) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // an error occurred while loading
                String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.MERGE_AND_DELETE", false)) {
                    // errors of MERGE_AND_DELETE operations are ignored
                }
                else if ((filename != null) && filename.equals(loadingFile)) {
                    sendErrorBroadcast();
                    loadingFile = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    private NotificationCompat.Builder progressBuilder = null;
    private Set<String> pendingDownloads;
    private int activeDownloads = 0;

    public AudioCacheService()
    {
        super();
    }

    /**
     * The builder is created once and reused. Each caller sets its own content text before
     * building, so the last text set stays on the shared builder.
     */
    private NotificationCompat.Builder getProgressBuilder()
    {
        if (progressBuilder == null) {
            // "audio_cache" must match the channel id created in onCreate on Android O and later.
            progressBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return progressBuilder;
    }

    /**
     * Override the parent onBind method to allow local service binding.
     * @param intent the original bindService parameters
     * @return a binder giving access to this service
     */

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Set up the notification channel, the cache map and the broadcast receivers.
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
        // broadcastManager must be set before any receiver is registered or any broadcast is sent;
        // every send in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // recent versions of Android need notification channels. Lets set it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // An existing map is kept across recreation. Only a missing map or the EMPTY placeholder
        // is replaced.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Status changes from the active map feed statusListener, which marks the cache dirty and
        // rebroadcasts STATUS_CHANGE.
        cacheMap.statusCallback = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev603083.app934728.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev603083.app934728.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Override the parent onDestroy method to unregister the receivers, save pending changes and detach the
     * cache map listeners
     */

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are unregistered before this final save. The completion of this save is
        // therefore never observed, and lastSaveTime is not updated.
        saveIfChanged();
        
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.removalListener = null;
        }

        // After this point the public accessors fall back to their empty or false results because
        // cacheMap is null.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Override the parent onUnbind method.
     * @param intent
     * @return true
     */

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes onRebind be called when a client binds again.
        return true;
    }

    /**
     * Override the parent's onLowMemory() method.
     */

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Handle the AudioCache.action.* commands.
     * @param intent the original startService request parameters
     * @param flags a bitfield indicating the flags set by this command
     * @param startId the id of this start request
     * @return START_NOT_STICKY
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // intent is dereferenced without a null check. The system can pass a null intent only when
        // a service restarts as sticky, and START_NOT_STICKY is returned below.
        String action = intent.getAction();
        if ("com.mivorio.dev603083.app934728.AudioCache.action.START".equals(action)) {
            // nothing to do; starting the service is enough
        }
        else if ("com.mivorio.dev603083.app934728.AudioCache.action.SAVE_CACHE".equals(action)) {
            // save the cache to the given file, or to the current file if none is given

            String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile. If both are empty, saveFile
            // does nothing.
            if (((filename == null) || (filename.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED the save runs only when changes are newer than the last
            // confirmed save; without it the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if ("com.mivorio.dev603083.app934728.AudioCache.action.LOAD_CACHE".equals(action)) {
            // load the given cache file async, or the current file if none is given

            String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0))) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if ("com.mivorio.dev603083.app934728.AudioCache.action.SET_ITEM".equals(action)) {
            // not handled
        }
        else if ("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD".equals(action)) {
            // download the file to the cache
            startDownload(
                    intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT"));
        }
        else if ("com.mivorio.dev603083.app934728.AudioCache.action.DELETE".equals(action)) {
            // delete the file from the cache
            deleteItem(intent.getStringExtra("com.mivorio.dev603083.app934728.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Makes filename the current file. When no map is registered for it yet, a fresh map is
     * registered and filled asynchronously through loadFile. When a map already exists, it is
     * adopted with this service's listeners attached and, if merge is set, the previous active map
     * is merged into it.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);

        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.removalListener = mapListener;
            map.statusCallback = statusListener;
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        // currentFile is set after loadFile returns. A LOADED broadcast is handled later on the
        // main thread and compared against the new name.
        currentFile = filename;
    }

    /**
     * Remembers that a cache file does not exist, so that it is not merged again.
     */

    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The flag is keyed per file name, for example "notfound_cache2" for the file
                    // "cache2". mergeAndDelete reads the same key.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Broadcast an ERROR message without details.
     */

    final void sendErrorBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error without details.
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an ERROR message.
     * @param fromUri The original source URI
     * @param errorMessage a text message to describe the error.
     */

    final void sendErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file has been downloaded.
     *
     * @param fromUri The original source URI
     * @param toPath The local filename containing the data
     */

    final void sendDownloadedBroadcast(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called after a file has been deleted.
     *
     * @param fromUri The original source URI
     * @param toPath The local filename containing the data
     */

    final void sendDeletedBroadcast(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a LOADED message.
     *
     */

    final void sendLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a CANCELLED message.
     */

    final void sendCancelledBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts an async load unless the same file is already loading. Null or empty names are
     * ignored.
     */
    final void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadCacheIntent);

                // Starting the load satisfies any pending request for the same file, so that
                // request is cleared.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private void saveFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            startSaving(filename, cacheMap);
        }
    }

    private void startSaving(String filename, AudioCacheMap map)
    {
        // A second save for the file currently being saved is skipped until the saver reports
        // back.
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile)) {
            Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the shared cacheMaps before the saver starts, so the saver
            // can find it by filename.
            putCacheMap(filename, map);
            saveCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            // This is started as a foreground service, so the saver is expected to call
            // startForeground promptly.
            ContextCompat.startForegroundService(this, saveCacheIntent);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Dirty check: every status change stamps lastChangeTime, and lastSaveTime takes the start
        // time of a save only when the saver reports SAVED for the file being saved. Cancelled or
        // failed saves leave the cache dirty.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    public final CacheItem getItem(String key)
    {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    public final boolean isItemCached(String key)
    {
        boolean result;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        } else {
            result = false;
        }

        return result;
    }

    public final boolean hasItem(String key)
    {
        boolean result;
        if (cacheMap != null) {
            // Not the same check as isCached, which isItemCached uses.
            result = cacheMap.hasItem(key);
        } else {
            result = false;
        }

        return result;
    }

    public final String getCachedPath(String key)
    {
        String result;
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        } else {
            result = "";
        }

        return result;
    }

    public final void setItemDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    final boolean isDownloadPending(String key)
    {
        // False for a null key or while no downloads are pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Cancel downloading an audio file. Only queued or downloading items are cancelled.
     * @param key the URI of the cache item whose download is cancelled
     */

    public final void cancelDownload(String key)
    {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(key);
            // Only queued or downloading items get a cancel request. The resulting CANCELLED
            // broadcast releases the pending slot.
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent(
                        "com.mivorio.dev603083.app934728.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev603083.app934728.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app934728.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }

    }

    /**
     * Delete an audio file from the cache. If the audio is not in the cache, the function fails.
     * @param fromUri the URI of the cache item to be deleted
     */

    public final boolean deleteItem(String fromUri)
    {
        boolean result = false;

        if (cacheMap != null) {
            // Deleting requires connectivity and an item the map reports as cached. result is true
            // whenever these checks pass, even if the stored path is empty and nothing is deleted.
            if ((fromUri != null) && (fromUri.length() > 0) && ConnectivityUtil.isAvailable() && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback()
                                {
                                    @Override
                                    public void onDeleted(boolean ok)
                                    {
                                        if (ok) {
                                            // This runs in the delete callback and updates the map
                                            // that was active when the delete started.
                                            map.setDownloaded(fromUri, false);
                                            map.setState(fromUri, CacheItem.CacheState.READY);
                                            sendDeletedBroadcast(fromUri, path);
                                        }
                                        else {
                                            sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });

                        deleteTask.execute(path);
                    }
                    else {
                        // When the file is already missing, the item is reset immediately without
                        // a DELETED broadcast.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Download an audio file to the cache. If the audio is already in the cache and the file exists, report this
     * and return. Otherwise start the FileDownloader to download it.
     * @param fromUri the URI of the audio file to be downloaded
     */

    public final boolean download(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A URI already in pendingDownloads reports success without starting a second download.
        // The skip matters because it also avoids a second activeDownloads increment that no
        // completion broadcast would ever balance.
        if (isDownloadPending(fromUri)) {
            result = true;
        }
        else {
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getPath(fromUri);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                            Intent alreadyInCacheIntent = new Intent();
                            alreadyInCacheIntent.setAction("com.mivorio.dev603083.app934728.AudioCache.broadcast.ALREADY_IN_CACHE");
                            alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            alreadyInCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
                            alreadyInCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(alreadyInCacheIntent);
                            // Returns early with result true. No FileDownloader is started and
                            // nothing is added to pendingDownloads.
                            return true;
                        }
                    }

                    // Without connectivity nothing is queued and the method returns false.
                    if (ConnectivityUtil.isAvailable()) {
                        // The counter is raised and the service enters the foreground only for a
                        // download that is really started; its completion lowers the counter.
                        Notification notification = getProgressBuilder().setContentText("").build();
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // The write path is created and stored before the downloader starts. The
                        // intent below then reads it back from the map, so TO_PATH matches what
                        // the map holds.
                        String writePath = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, writePath);

                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.TO_PATH", cacheMap.getPath(fromUri));
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", autoplay);
                        // The downloader echoes this filename back in its broadcasts. The receiver
                        // compares it with currentFile to decide whether the item belongs to the
                        // active map or to another cache file that needs the updater.
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // OVERWRITE is always sent as false to the downloader. The overwrite
                        // argument only decides whether the cache check above is skipped.
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev603083.app934728.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);
                        // The URI is added to the pending set only after the downloader service
                        // has been started. The DOWNLOADING broadcast adds it again; the set
                        // ignores the duplicate.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Throws on a null cacheFile. The current file is never merged into itself.
     */
    public final void mergeAndDelete(String cacheFile)
    {
        // Load the given cache file so that it is merged into the current map and then deleted, unless the file
        // is already known to be missing.

        if (cacheFile.length() > 0) {
            boolean notFound = false;

            if (cacheFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // Files recorded as not found by markNotFound are skipped.
                    notFound = prefs.getBoolean("notfound_" + cacheFile, false);
                }
            }

            if (!notFound && !cacheFile.equals(currentFile)) {
                Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.FILENAME", cacheFile);
                loadCacheIntent.putExtra("com.mivorio.dev603083.app934728.extra.MERGE_AND_DELETE", true);
                startService(loadCacheIntent);
            }
        }
    }

    /**
     * Throws on a null filename. When the same file is already current, nothing happens.
     */
    public final void switchFile(String filename)
    {
        // Set the current cache filename. If none is set yet, just set it and merge the current map. Otherwise,
        // save the current cache file first.

        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                else if ((currentFile == null) || (currentFile.length() <= 0)) {
                    // When no file was set before, the in-memory map is merged into the new file's
                    // map instead of being saved.
                    setCurrentFile(filename, true);
                    return;
                }

                // save the previous file
                putCacheMap(currentFile, cacheMap);
                // The outgoing file is saved before switching. Its map stays registered, so a
                // later switch back reuses it without reloading.
                saveFile(currentFile);
            }

            // With no active map, the new file's map is adopted or loaded without merging.
            setCurrentFile(filename, false);
        }
    }

}
