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
 * Runs load, expand and save requests one at a time on a worker thread. Each step is stored as a
 * status in shared preferences so other components can read it, and results go out as local
 * broadcasts.
 */
public class Audio498383_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist survives between intents and is shared with static callers; EXPAND and
   * SAVE both work on it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistReader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio498383_PlaylistManager()
  {
    super("Audio498383_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.LOAD", null, paramContext, Audio498383_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // falls back to one day (86400000 ms).
    localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the read is cancelled, fails, is stale or throws. On cancel or failure the
   * status is left unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistReader = new Playlist.PlaylistLoader();
    if (this.playlistReader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l2 = System.currentTimeMillis();
        this.playlistReader.load(this, paramString);
        if ((this.playlistReader.isCancelled()) || (this.playlistReader.isFailed()))
          return localPlaylist;
        // The age is measured against the reader's stored timestamp. For example, a max age of
        // 86400000 ms with a timestamp 90000000 ms old gives STALE.
        long l1 = l2 - this.playlistReader.lastModified;
        // A positive max age rejects playlists that are too old or stamped in the future
        if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.playlistReader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws on a stored name that no
   * PlaylistStatus constant matches.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager", 0);
    String str = null;
    PlaylistStatus localPlaylistStatus2;
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      str = null;
      if (bool)
        str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    }
    if (str != null)
    {
      localPlaylistStatus2 = PlaylistStatus.valueOf(str);
      if (localPlaylistStatus2 != null)
        localPlaylistStatus1 = localPlaylistStatus2;
    }
    return localPlaylistStatus1;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or an empty or null file name skips the write and goes straight to
    // ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistReader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistReader == null)
        return;
      try
      {
        this.playlistReader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    // Each status change is committed synchronously, so readStatus in another component sees it at
    // once.
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The status extra carries whatever status was set last, so callers must set the error status
   * before calling this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A write started by a SAVING request is allowed to finish. Any other read or write still in
    // progress is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isPending()) || (this.playlistReader.isRunning())))
      this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str3 = paramIntent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
      // Without the extra, the default max age is one day; createLoadIntent always passes 0, which
      // disables the check.
      long l = paramIntent.getLongExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str3 == null) || ("".equals(str3)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str3, null);
        return;
      }
      Playlist localPlaylist2 = loadPlaylist(str3, l);
      // Cancellation is checked after the load returns, and it wins over a playlist that did load.
      if ((this.cancelled) || ((this.playlistReader != null) && (this.playlistReader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str3, null);
        return;
      }
      if (localPlaylist2 != null)
      {
        if (localPlaylist2 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The static current playlist is replaced only on success, so a failed load keeps the
          // previous one.
          currentPlaylist = localPlaylist2;
          localIntent2.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", str3);
          localIntent2.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
        return;
      }
      Intent localIntent1 = new Intent();
      localIntent1.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent1.addCategory("android.intent.category.DEFAULT");
      // A NOT_LOADED broadcast carries the reason as its status, for example STALE, NOT_FOUND or
      // ERROR_LOADING.
      localIntent1.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS", this.status.name());
      localIntent1.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", str3);
      this.broadcastManager.sendBroadcast(localIntent1);
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 != null)
      {
        String str2 = localPlaylist1.id;
        // The four array resource ids default to 0 when missing, and they are passed straight to
        // getStringArray.
        int i = paramIntent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME");
        int n = 0;
        // Saving after expanding needs both the flag and a file name that is not empty. A null
        // name still sets the flag here, and savePlaylist then rejects it.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist3;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, localPlaylist1.id);
          localPlaylist3 = null;
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.playlistExpander.folder = localPlaylist1.folder;
              this.playlistExpander.dataSource = localPlaylist1.dataSource;
              this.playlistExpander.sourceUrl = localPlaylist1.sourceUrl;
              this.playlistExpander.type = localPlaylist1.type;
              localPlaylist3 = this.playlistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
        }
        else
        {
          localPlaylist3 = null;
        }
        // Cancellation during addTracks or build takes priority over any result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, str2);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is notified with the source playlist, and the broadcast carries the new
          // one.
          AudioService.onPlaylistExpanded(localPlaylist1);
          if (localPlaylist3 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            // From here on, the expanded playlist replaces the source as the current playlist.
            currentPlaylist = localPlaylist3;
            localIntent3.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
          if (n != 0)
          {
            savePlaylist(localPlaylist3, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, str2);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError((String)null, (String)null);
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.CANCEL".equals(str1))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread so it can interrupt the work running in
    // onHandleIntent. The intent is still passed on to the queue.
    if ((paramIntent != null) && ("com.mivorio.dev603083.app934728.Audio498383.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistReader != null)
        this.playlistReader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
