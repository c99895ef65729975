/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isExpanding-style checks can read progress
 * without holding a service instance. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and EXPAND and SAVE read it from there, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is handled in onStartCommand on the main thread; it sets flags that the
 * worker checks once loading or expanding returns.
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

public class Audio498383_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; written by setCurrentPlaylist and by
   * successful LOAD and EXPAND, read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write or read them on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the "STATUS" preference that setStatus writes; broadcastError and PLAYLIST_NOT_LOADED
   * send this field's name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio498383_PlaylistManager()
  {
    super("Audio498383_PlaylistManager");
  }

  /**
   * Sets a max age of 0, which turns off the age check in loadPlaylist; an intent that leaves the
   * extra out gets the 86400000 ms default in onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.LOAD", null, context, Audio498383_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the read playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND or
   * ERROR_LOADING; a cancelled or failed loader returns null and leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before load runs, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return result;
        // Example: with maxAgeInMillis 86400000, a file modified 90000000 ms before now is STALE,
        // and one stamped 2000 ms ahead gives age -2000 and is also STALE.
        long age = now - this.loader.lastModified;
        // A positive max age rejects playlists that are too old or stamped in the future
        if ((maxAgeInMillis > 0L) && ((age < 0L) || (age > maxAgeInMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        result = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is notified before the caller sets currentPlaylist and sends
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(result);
        return result;
      }
      catch (FileNotFoundException fnf)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException io)
      {
        io.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return result;
  }

  /**
   * Static so other components can poll progress through any ContextWrapper; gives UNKNOWN when no
   * status has been saved yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager", Context.MODE_PRIVATE);
    String statusName = null;
    if (prefs != null)
    {
      if (prefs.contains("STATUS"))
        statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    }
    if (statusName != null)
    {
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  /**
   * The action and broadcast strings begin with this prefix; the extra keys use a different prefix
   * and do not.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, null or empty filename, or IOException from save all end in ERROR_SAVING plus
   * an ERROR broadcast that carries the filename; only a successful save sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so readStatus sees the new value before any broadcast that
   * follows this call.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must set the failure status before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish; a pending or running load and any pending or
    // running expansion are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
      // A missing max-age extra falls back to 86400000 ms; createLoadIntent sends 0, which skips
      // the age check.
      long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist result = loadPlaylist(filename, maxAgeInMillis);
      // Checked after loading returns, so a CANCEL that arrived during the load is reported as
      // CANCELLED_LOADING even if a playlist was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (result != null)
      {
        if (result != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Assigned before sending, so receivers that call getCurrentPlaylist see the new
          // playlist.
          currentPlaylist = result;
          broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", result.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // Reached when loadPlaylist returned null without cancellation; the status sent is STALE,
      // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported failure.
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        // All four array ids must be supplied; the default 0 is not a valid resource id, and
        // getStringArray throws Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String target = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A missing target is null, and !"".equals(null) is true, so a null filename with the flag
        // set still attempts a save, which then fails with ERROR_SAVING.
        if ((!"".equals(target)) && (intent.getBooleanExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist playlist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        }
        else if (source != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander copies the source's id, name, folder, data source, URL and type, then
            // appends the tracks read from the four resource arrays.
            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.folder = source.folder;
              this.expander.dataSource = source.dataSource;
              this.expander.sourceUrl = source.sourceUrl;
              this.expander.type = source.type;
              playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
        }
        else
        {
          playlist = null;
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the source playlist, while the broadcast and currentPlaylist get the
          // expanded one.
          AudioService.onPlaylistExpanded(source);
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding)
          {
            // The status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING, and
            // PLAYLIST_SAVED or ERROR follows PLAYLIST_EXPANDED.
            savePlaylist(playlist, target);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; a null playlist or filename ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
    // expander while an earlier intent is still being handled; the CANCEL intent itself is still
    // queued by super and does nothing in onHandleIntent.
    if ((intent != null) && ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
