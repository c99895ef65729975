/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences. The static status helpers can therefore check
 * progress without a service instance. A successful load or expansion stores its result in the
 * static currentPlaylist, which a later EXPAND or SAVE intent works on, so a LOAD or
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, where it sets a flag and cancels any active loader or expander.
 */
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

public class Radio254670_PlaylistManager extends IntentService  {

    /**
     * Also names the shared preferences file that holds the status. Every ACTION_ constant below
     * begins with NAME plus a dot, which is what getActionPrefix returns; the EXTRA_ keys use a
     * different prefix.
     */
    private static final String NAME = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Twenty-four hours (24 × 60 × 60 × 1000 = 86,400,000 ms), the max age used when a LOAD intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_ERROR = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys for intent extras, used both in requests and in result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirror of the persisted status. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a CANCEL arrives and not cleared afterwards in this instance.
     * Later LOAD and EXPAND intents handled by the same instance therefore report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Most recent loader and expander, kept in fields so onStartCommand and onDestroy on the main
     * thread can cancel the one in progress; savePlaylistFile also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio254670_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Radio254670_PlaylistManager");
    }


    /******************************************************************************************/
    /** Static helpers **/
    /******************************************************************************************/

    public static String getActionPrefix(){
        // For example getActionPrefix() + "action.LOAD" equals ACTION_LOAD, so receivers can match
        // every request and broadcast action by this prefix.
        return NAME + '.';
    }

    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254670_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylistFile accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers reread shared preferences on each call, so they reflect the last status
     * committed by setStatus rather than a live field.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /******************************************************************************************/
    /** End static helpers **/
    /******************************************************************************************/

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first for this instance. commit() then writes synchronously, so a
        // readStatus call right after setStatus already sees the new value.
        status = newStatus;
        // Write new status to shared preferences.
        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Send out a Broadcast informing recipients of an error, including the current status.
     *
     * @param filename (optional) name of the file
     * @param playlistId (optional) id of the playlist being expanded
     */
    private void broadcastError(String filename, String playlistId ) {
        // EXTRA_STATUS carries whatever status the caller set just before, letting receivers tell,
        // say, CANCELLED_LOADING from ERROR_LOADING on the same ERROR action.
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ((filename != null)) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, loader holds the loader that savePlaylistFile created to write the file, so
     * its state is left alone and the write can finish. An active expander is cancelled in every
     * case.
     */
    @Override
    public void onDestroy() {
        // If we're saving, don't cancel loading, just let the saving happen
        if (!(status == PlaylistStatus.SAVING)) {
            // Cancel any loading.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Cancel any expanding.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread for one intent at a time, so a LOAD,
        // EXPAND and SAVE queued in that order run in that order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING and an ERROR
                // broadcast, without creating a loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylistFile sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself. It
                    // leaves LOADING when the loader was cancelled or failed.
                    Playlist playlist = loadPlaylistFile(filename, maxAge);
                    // Check for cancellation.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Inform listeners of error loading playlist.
                        Intent broadcast = new Intent();
                        // Reached for a stale file, a missing file, an I/O error or a failed load.
                        // EXTRA_STATUS tells them apart, e.g. STALE when the file is older than
                        // maxAge.
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Broadcast result.
                        if ((playlist != null)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last load or setCurrentPlaylist call, not
                // on anything carried in the intent.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Send broadcast informing recipient we have failed to expand the specified
                    // playlist.
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource. A missing extra leaves 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING set and a non-empty filename. A null
                    // filename still reaches savePlaylistFile, which then ends in ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // Check for cancellation.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the slow work so onStartCommand or
                            // onDestroy can cancel it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Initialise expander with attributes from playlist
                                expander.folder = playlist.folder;
                                expander.dataSource = playlist.dataSource;
                                expander.sourceUrl = playlist.sourceUrl;
                                expander.type = playlist.type;
                                expander.ownerName = playlist.ownerName;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check for cancellation.
                    if ((expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Send broadcast informing recipient we have failed to expand the specified
                        // playlist.
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded playlist just after.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast result.
                        if ((expanded != null)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Save to file if requested.
                        if (save) {
                            // Runs after the EXPANDED broadcast and moves status on to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylistFile(expanded, filename);
                        }
                    }

                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, in which case savePlaylistFile reports
                // ERROR_SAVING.
                savePlaylistFile(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is flagged in onStartCommand.
            }
        }
    }

    /**
     * IntentService calls this on the main thread as each intent arrives, before queueing it, so a
     * CANCEL reaches work still running on the worker thread. super still queues the CANCEL
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If intent is a cancel request, stop this service
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Flag cancel request so any processing can be aborted if possible.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load playlist from a file.
     *
     * @param filename Name of the file to load.
     * @param maxAgeMillis Maximum age of playlist data to accept; zero or less accepts any age.
     *
     * @return Playlist object loaded from file if successful, null otherwise.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis){
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Taking the time before load means that time spent loading does not count towards the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // If loading was cancelled we return null, but leave status unchanged so this is not
            // interpreted as an error.
            if (loader.isCancelled() || loader.isFailed()) {
                // Return immediately if load has been cancelled.
                return playlist;
            }

            // Example with maxAge 86,400,000: a file modified 3,600,000 ms before now has age
            // 3,600,000 and is read as FRESH. One modified 90,000,000 ms before is STALE, and null
            // is returned. A lastModified later than now gives a negative age, which is STALE
            // unless maxAge is zero or less.
            long age = now - loader.lastModified;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException e){
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save playlist to a file and broadcast the result.
     *
     * @param playlist Playlist object to save.
     * @param filename Filename to save to.
     */
    private void savePlaylistFile(Playlist playlist, String filename){
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING with an ERROR broadcast; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces the field while status is SAVING, so onDestroy leaves it
            // uncancelled and the write can complete.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send broadcast informing recipient the new playlist has been saved.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
