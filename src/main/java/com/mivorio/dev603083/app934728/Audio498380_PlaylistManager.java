package com.mivorio.dev603083.app934728;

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
 * An {@link IntentService} subclass for handling asynchronous task requests. Requests are intent actions whose name is
 * prefixed with "com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.". Broadcast responses are sent with this prefix applied.
 *
 * This service loads, saves and expands playlists.
 **/
public class Audio498380_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read it while the worker
     * thread changes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service, which IntentService stops after its queue is
     * empty; it is kept only in memory.
     */
    private static Playlist currentPlaylist = null;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio498380_PlaylistManager() {
        super("Audio498380_PlaylistManager");
    }

    /**
     * Creates a LOAD intent. The result of the async operation is sent as a broadcast.
     * @param context The context creating the intent.
     * @param filename The filename to load.
     * @return The LOAD intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.LOAD", null, context, Audio498380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 skips the age check
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // load, check age if needed
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return list;
        try {
            // The time is taken before opening, so a slow open does not count toward the age.
            long currTime = System.currentTimeMillis();

            // load playlist checks file existence
            loader.load(this, filename);

            // get out when the load was cancelled or failed
            if (loader.isCancelled() || loader.isFailed()) return list;

            final long age = currTime - loader.lastModified;

            if (maxAgeInMillis > 0L) {
                // A negative age, meaning a timestamp in the future, is also treated as stale.
                if ((age < 0) || (age > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return list;
                }
            }

            list = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the list before the LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(list);

        }
        catch (FileNotFoundException fnfEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return list;
    }

    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws for a stored name that matches no PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.";
    }

    /**
     * Sets the current playlist instance without reloading.
     * @param playlist The playlist to keep as the current one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or playlist sets ERROR_SAVING and broadcasts an error instead of
     * saving.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // now save the playlist back out.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means a later cancel reaches the save loader, except that onDestroy
        // skips it while SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            // format: action, category, data, type, component name, extras
            intent.setAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Written with commit, not apply, so readStatus in another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus updatedStatus) {
        status = updatedStatus;
        // also kept in the shared preferences so that clients can read it
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", updatedStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast an error
        final Intent intent = new Intent();
        // format: action, category, data, type, component name, extras
        intent.setAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // copy over status and a secondary information
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // the last loaded or expanded playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context)
    {
        // EXPANDING also counts as saving, because an expand may end with a save.
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || 
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do NOT attempt to cancel a playlist save
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())){
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || "".equals(filename)) {
                // return an error (bad file)
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
            // check for cancelled and get out
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || (expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // get out when the playlist has not loaded
            if (playlist == null) {
                // send a failure message and get out
                final Intent broadcast = new Intent();
                // format: action, category, data, type, component name, extras
                broadcast.setAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // broadcast the loaded playlist
            if (playlist != null) {
                final Intent broadcast = new Intent();
                // format: action, category, data, type, component name, extras
                broadcast.setAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // cache the current playlist in non-durable space
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.EXPAND".equals(action)) { 
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                // return an error (no playlist)
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // A missing resource id defaults to 0, and getStringArray then throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so SAVE_AFTER_EXPANDING with no filename
            // ends in ERROR_SAVING from savePlaylist.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // After a cancel, the expander is still null or left from an earlier run, so the code
            // returns here with the one error.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // copy the playlist settings
                        expander.folder = playlist.folder;
                        expander.dataSource = playlist.dataSource;
                        expander.sourceUrl = playlist.sourceUrl;
                        expander.type = playlist.type;
                        expander.ownerName = playlist.ownerName;
                        // create the expanded playlist
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                else {
                    expanded = null;
                }
            }
            // Propagate cancellation
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is passed the source playlist, not the expanded one.
                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    final Intent broadcast = new Intent();
                    // format: action, category, data, type, component name, extras
                    broadcast.setAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // cache the expanded playlist as the current one
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.SAVE".equals(action)) { 
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            return;
        }
        if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.CANCEL".equals(action)) { 
            // handled in onStartCommand
            return;
        }
    }

    /**
     * Handles a cancel request right away, before the queued requests.
     * @param intent The request.
     * @param flags The start flags.
     * @param startId The start id.
     * @return The broadcast of the {@link IntentService}.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && "com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // work in progress; the cancelled flag stays set for every later request in this
            // service instance.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf ends the service once the current request finishes; CANCEL is still passed
            // to super, so it is queued and then ignored.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
