/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and progress is recorded as a status name in
 * private shared preferences so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. A load reads a file through Playlist.PlaylistLoader, returns
 * nothing when the file is older than a maximum age, and publishes the result as the static
 * currentPlaylist. Expand builds a new playlist from currentPlaylist plus string-array resources
 * and can then save it, while save writes currentPlaylist, so both need a prior load or
 * setCurrentPlaylist. Cancel is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio498387_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared preferences file name used by setStatus and readStatus and, with a
     * trailing dot, as the prefix returned by getActionPrefix.
     */
    private static final String NAME = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager";

    // actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.LOAD";
    // + extra: FILENAME, MAX_AGE_MILLISECS
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.SAVE";
    // + extra: FILENAME
    private static final String ACTION_EXPAND = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.EXPAND";
    // + extra: FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID, FILENAME, SAVE_AFTER_EXPANDING
    private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.ERROR";
    // + extra: STATUS, FILENAME, PLAYLIST_ID
    private static final String BROADCAST_LOADED = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // + extra: FILENAME, PLAYLIST_ID
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // + extra: STATUS, FILENAME
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // + extra: PLAYLIST_ID
    private static final String BROADCAST_SAVED = "com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // + extra: FILENAME
    private static final String EXTRA_FILENAME = "com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID= "com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives this service instance and can be read through
     * getCurrentPlaylist after the service stops; expand and save both start from it.
     */
    private static Playlist currentPlaylist;

    /**
     * The fields below are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; setStatus updates both together, and broadcasts
     * report this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // not to be confused with the latest SharedPreference status!
    /**
     * Set only by a CANCEL request; the load and expand handlers check it before reporting a
     * result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio498387_PlaylistManager() {
        super("Audio498387_PlaylistManager");
    }

    /**
     * Sends the current status, so callers call setStatus before this; filename and playlist id
     * are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent =  new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error;
     * on the cancelled or failed path the status stays LOADING. Age is measured from the time
     * taken before load, so a slow load does not count against the file. Example: a maximum of
     * 86400000 ms and a file modified two days earlier gives an age of 172800000 ms, so STALE. A
     * negative age (modified in the future) is also stale, and a maximum of 0 or less turns the
     * check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis){
        Playlist result = null;

        // Stored in the field so that a cancel in onStartCommand or onDestroy can reach the loader
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if(loader!=null){
            try {
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if(!loader.isCancelled() && !loader.isFailed()){
                    long age = now - loader.lastModified;
                    if( maxAgeInMillis>0 && (age<0 || age>maxAgeInMillis)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            }catch(FileNotFoundException fnf){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException io){
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAME,Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")){
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix(){ return NAME+"."; }

    /**
     * Lets other code supply the playlist that later expand or save requests work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename, or a null playlist, ends with ERROR_SAVING and an error broadcast
     * instead of a write.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist==null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping this playlist; onDestroy does not cancel it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader==null){
            return;
        }
        try {
            loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(intent);
        }catch(IOException ioe){
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is written before this returns and a readStatus
     * from another component sees it at once.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(NAME,Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null){
                editor.putString("STATUS",status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Sets the maximum age to 0 explicitly, which turns off the staleness check; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent result = new Intent(ACTION_LOAD,null,context,Audio498387_PlaylistManager.class);
        result.putExtra(Audio498387_PlaylistManager.EXTRA_FILENAME,filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return result;
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving below, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path in onHandleIntent and
        // savePlaylist uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the loader if the PlaylistManager service is shutting down, unless it is saving
        if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())){
            // The loader is cancelled by setting its state field directly; a loader doing a save
            // is left alone so the write can finish.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(expander!=null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // not older than 1 day
                if(filename==null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        Intent broadcast =  new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (result!=null) {
                        Intent broadcast =  new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers can fetch it with getCurrentPlaylist.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME,filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,result.id);
                        broadcastManager.sendBroadcast(broadcast); // has currentPlaylist available
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy, so later changes to currentPlaylist do not affect this
                // expansion.
                Playlist source = currentPlaylist;
                if(source==null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    boolean saveAfterExpanding = false;
                    Playlist playlist = null;
                    String playlistId = source.id;
                    // Missing ids default to 0, and getStringArray then cannot find a resource, so
                    // callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String target = intent.getStringExtra(EXTRA_FILENAME);
                    // A null target passes this test, so saveAfterExpanding can still be true and
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(target)){
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The expander is not created on this path, so nothing follows the one
                        // error.
                        broadcastError(null, source.id);
                        return;
                    }else if(source!=null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // during addTracks or build.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source metadata so the expanded playlist keeps the
                                // same folder, data source, URL, type and owner.
                                expander.folder = source.folder;
                                expander.dataSource = source.dataSource;
                                expander.sourceUrl = source.sourceUrl;
                                expander.type = source.type;
                                expander.ownerName = source.ownerName;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a null result; both paths report the
                    // source playlist id.
                    if( expander!=null && expander.isCancelled() ){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent broadcast =  new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(broadcast); // has currentPlaylist available
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding){
                            savePlaylist(playlist, target); // save the expanded playlist
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist turns this into ERROR_SAVING with an
                // error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist; // save this playlist
                String target = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,target); // setStatus happens inside
            } else if (ACTION_CANCEL.equals(action)){
                // operates at the service level - not the intent queue of this Intent Service
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, not after earlier queued
            // requests, so it reaches a loader or expander that onHandleIntent is running now. The
            // CANCEL intent itself is still passed to super and queued, where onHandleIntent does
            // nothing with it.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(loader!=null){
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
