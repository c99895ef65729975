/*
 * Displays a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService tracking downloaded files. The playlist is either built directly from
 * resource arrays or requested from Radio254670_PlaylistManager. That manager's LOADED and
 * EXPANDED broadcasts replace the playlist field, hand it to the audio service and refresh the
 * list. Button, list and context menu actions send intents to the services, and service broadcasts
 * update the buttons, seek bar, elapsed time and title. Bindings and receivers are set up in
 * onStart and released in onStop, and ringtone-style actions pass pending state through permission
 * callbacks.
 */
package com.mivorio.dev603083.app934728;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio254670 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean featureEnabled = true;
    /**
     * Static, so it is shared by every instance of the activity; isParentReachable consults it
     * with the "material" argument.
     */
    private static MivorioActivity.ThemeChecker navigationChecker = new MivorioActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * path null-checks it, because the binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Each of these receiver fields doubles as a registration flag: onStart registers a receiver
     * only while its field is null, and onStop unregisters it and nulls the field again.
     */
    private Radio254670.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio254670.SetRingtoneReceiver ringtoneReceiver;
    private Radio254670.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time, because syncCache cancels the previous task before it
     * starts a new one. onStop cancels the running task and drops it.
     */
    private Radio254670.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once, when onCreateDialog builds dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content that dialog 2 shows. They are written into the
     * saved-state bundle and read back in onCreate, so a recreated activity can show the same text
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details the progress dialog (id 3) is loading. When it survives in saved
     * state, onCreate counts a track info lookup as still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The loader that is currently running, kept so that cancelling the progress dialog, or
     * onDestroy, can stop it.
     */
    InfoLoaderTask infoTask;
    /**
     * URL of the last live stream whose info lookup reported an error. isNewBadHtml compares
     * against it so that a failing URL is not queried again. Being volatile, a write from a loader
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager service (load, expand, save) rather
     * than being built in place from resources. It also gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available.
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean playFirstPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu exists, and also when
     * needRefreshAction removed the item from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheLink;
    /**
     * Passed to both bindCache and unbindCache, so the same instance is registered and released.
     */
    private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks pass it
     * to AppInfo.getAppName.
     */
    int defaultColor = -1;
    /**
     * -1 means no request is pending. The type is 1, 2 or 3 (ringtone, notification, alarm) and
     * the track is a playlist index. Every callback on the permission path clears both fields once
     * it is finished.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast for all of its messages.
     */
    private Toast toast = null;
    /**
     * This starting value is replaced once applyToolbarTheme runs in onCreate. Both colors fall
     * back to it when the toolbar theme attribute cannot be resolved.
     */
    private int textColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * serviceBound is set only once the connection callback arrives, while serviceBindRequested is
     * set as soon as bindService is called. Checking both keeps onStart and playTrack from binding
     * twice, and lets onStop unbind a bind that is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries that onItemContextMenu adds and the handling in
     * onContextItemSelected. With these starting values, share entries are offered and the
     * ringtone, notification and alarm entries are not.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick. The next tick shows the label when it is true and hides it when
     * it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its Runnables run on that thread's looper.
     * Loader callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is used once, by whichever of
     * onServiceConnected or refreshList finds both the playlist and the service ready, and is then
     * reset.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection audioServiceConn = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() yields the live service
            // object that later calls operate on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Syncs the visible controls with what the service is already doing, including
            // blinking the time label when it is paused on this playlist.
            isProgressShown();
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service already holds a non-empty playlist
            // equal to ours, its instance is adopted so that both sides share one current index
            // and state. If it holds none, or an empty one, ours is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on, the activity and the adapter work on the service's own
                        // Playlist object.
                        playlist = servicePlaylist;
                        audioService.requestedType = 3;
                        // isCacheEnabled returns false, so the service is told not to start
                        // playing merely because the playlist was attached.
                        audioService.setPlayWhenReady(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.requestedType = 3;
                    audioService.setPlayWhenReady(isCacheEnabled());
                }
                isCacheEnabled();
                // A track requested through the launching intent takes priority over playing the
                // first track. The return keeps track 0 from also being started.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConn = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the cache service is attached, its file is switched and merged, and then a
            // cache sync is started. CacheSyncTask does nothing while audioCacheService is null,
            // so syncing only becomes useful at this point.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio254670_cache.dat");
            isCacheEnabled();
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cache operations fall back to sending intents while this flag is false and the field
            // stays set. The context menu handlers choose their path by checking whether
            // audioCacheService is null.
            cacheBound = false;
            cacheLink = null;
            isCacheEnabled();
        }
    };

    // Toggles the elapsed time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time label has been looked up. stopBlinking later forces the
            // label back to visible so that it never stays hidden.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports that it is playing. The loop
     * therefore ends by itself on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressTick = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the label shows
                    // "0:00" rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTick, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the elapsed time label is updated, and the next tick is
                // posted on that label instead.
                isProgressShown();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressTick, 1000L);
                }
            }
        }
    };

    // Build-time feature switches.
    private static boolean isDownloadEnabled() {
        return false;
    }

    private static boolean isProgressShown() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Because this returns false, onServiceConnected always calls setPlayWhenReady(false) when it
     * attaches a playlist.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that the manager loads or expands, so repeat mode after a reload
     * is always OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formatting is delegated to TimeFormatter; "0:00" is written directly wherever no position is
     * known.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the share text for one item and always wraps it in the listening_to string, even when
     * the text is empty. A null item, or one without a title or URI, therefore produces the
     * template with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are appended in brackets in the order artist, album, year, separated by
                // ", ". For example, title T with artist A and album B gives "T (A, B)"; album B
                // with year Y gives "T (B, Y)"; year Y alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items also carry their URI after a space, for example "T (A) "
                // followed by the URI.
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title, the URI alone is used, and it is used only when non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound; the write-settings check comes first. The pending pair is
     * stored before anything else so that the dialog and onRequestPermissionsResult can pick it
     * up. The permission request code is the type itself (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void applyWithStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirmation dialog explains the request
            // first, and only its positive button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than
                        // positive clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type set on entry, so it
                                // serves as the request code.
                                ActivityCompat.requestPermissions(Radio254670.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already granted, so the action is applied directly. Type 3 maps to sound type
        // 4 (alarm), matching the values that getSoundTypeName accepts.
        switch (type) {
            case 1:
                assignSound(track, 1);
                break;
            case 2:
                assignSound(track, 2);
                break;
            case 3:
                assignSound(track, 4);
                break;
            default:
                break;
        }
        // Cleared only after the synchronous path has run. The asynchronous paths clear the pair
        // in their own callbacks.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     * The age limit is in milliseconds; callers pass 86400000 (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.LOAD", null, this, Radio254670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Radio254670_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the loader state at once, then does the dialog work through the handler, because it
     * may be called from loader callbacks. Dialog 3 (progress) is removed, so that the next lookup
     * recreates it and runs onPrepareDialog again, and dialog 2 then opens scrolled to the top.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        infoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be
     * separate objects. It then persists the enum name under "PLAYLIST_MODE" in the player
     * preferences. commit writes synchronously, and the toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter rather than its playlist field, and is
     * persisted as "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a track and optional stream info into the fields that dialog 2 shows. Null, or the
     * object returned by ShoutcastInfo.empty(), leaves only the track title and description.
     */
    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        String details;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song title, it follows the track title after two line
            // separators, which leaves a blank line between them.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
            // Produces five lines: online or offline status, current and unique listeners, peak,
            // maximum, and bitrate.
            details = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // Artist, album and year are blanked because this path shows only stream details.
        // onPrepareDialog hides any section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing with back or a touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while the service plays this screen's playlist; otherwise
     * play is shown. Exactly one of the two is visible whenever both views exist. The buttons are
     * looked up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the cache path through the bound service and checks for the file on disk. It
     * returns false when the service is not bound or the path is null or empty. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from the last URL that failed. A null URL returns
     * false, so it takes the same path as a known bad URL.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then offers to open the system write-settings screen for this
     * package. onActivityResult handles request code 50 by checking the permission again and
     * continuing with applyWithStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app934728"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    // Keeps the audio service's current track when it switches to the reloaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. If the service has no
        // playlist yet, the new one is simply attached.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetState();
                // When the service's playlist does not match the screen's old playlist, its
                // position is carried over only if the service's playlist is the same as the new
                // one. A service that is playing an unrelated list keeps it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the item
                    // the service is playing. Otherwise the item is searched for in the new list,
                    // first as an object and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is invalid, such as -1 when the item is not found, leaves the
                    // new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state into the new playlist, so that the list rows
                // reflect what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.requestedType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text; later calls only replace the text and
            // show it again.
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
     * A color of -1 means the text color is derived from the toolbar_theme attribute. If that
     * attribute does not resolve, textColor keeps its previous value. Play, pause and stop icons
     * are tinted with SRC_IN, which replaces their color while keeping their alpha, and the title
     * and time labels take the same color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // The inactive color starts as textColor and is replaced with one derived from the themed
        // context when the theme resolves. It is not applied to any view here.
        inactiveControlColor = textColor;
        int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. Each failure shows its own long toast. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type (1, 2 or 4).
     */
    private void assignSound(int track, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Sound type 1 is the ringtone; notification and alarm sounds are allowed
                    // without telephony.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time label lazily and caches it; a missing view is ignored.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Moves the local cursor first, then proceeds only if the adapter has a row at the index and
     * the service exists. The playlist is handed over before the play intent, whose TRACK_INDEX
     * extra tells the service which track to start.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.requestedType = 3;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi read the new now-playing
            // text, since it sets the title only when no view is cached.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the UI is
            // refreshed later in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConn, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when no view exists, because saved state and the
        // Stopped and now-playing handlers compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to a localized name. Any other value, including 3, throws
     * IllegalArgumentException, which is why permission type 3 is turned into sound type 4 before
     * this is reached.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up a freshly built, empty-handed playlist template in the manager, then asks the
     * manager to expand it from the four resource arrays and save the result to the JSON file. The
     * refresh progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio254670_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio254670/radio_playlist_934728_603083_254670";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();
        // The template must be in place before startService, because the manager works from its
        // current playlist.
        Radio254670_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254670_track_files);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254670_track_titles);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254670_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254670_track_types);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Radio254670_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with the activity as its listeners, and afterwards
     * only swaps the playlist in. The scroll position is restored from "listIndex", which
     * saveListState writes to this activity's private preferences.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254670));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only when the service is stopped, or when it is paused on a different
        // playlist. A playlist that is playing, or paused on this screen's list, is not
        // interrupted. For example, if the service is paused on the same list, nothing plays, but
        // the pending index is still cleared.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * A named preferences file used for the shuffle and repeat modes, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev603083.app934728.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playback state name and the current index. When no
     * row is fully visible, the -1 result is stored as 0, so refreshList always scrolls to a valid
     * start.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Most UI updates are gated on this check, so that playback of another playlist does not drive
     * this screen's controls. Identity is decided by Playlist.isSameAs, not by reference.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Skipped until the time label exists. Setting the label visible after stopping undoes
     * whatever state the last tick left.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older versions write access is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager is treated as telephony present. Only PHONE_TYPE_NONE
     * is treated as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady, so that onCreateOptionsMenu shows the progress once the item is
     * available.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Used on the Stopped state. It zeroes the seek bar, after looking it up lazily, and resets
     * the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears progressWhenReady in every case, so that a later menu creation does not bring back
     * progress that has already ended.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. With a loaded track it shows the
     * position and, while playing, starts the one-second progressTick loop. Without a track it
     * shows "0:00". The play and pause buttons are synced in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isTrackLoaded()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressTick, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, because the manager
     * saves its current playlist to the given file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.action.SAVE", null, this, Radio254670_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Radio254670_playlist.json");
        Radio254670_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions (such as RecyclerView's NO_POSITION, -1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only when it is allowed and the device has telephony;
            // assignSound repeats the telephony check.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    applyWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the playlist over before asking to play. The track index is the
                    // playlist's current index, or 0 without a playlist, and player type 3 is sent
                    // along.
                    audioService.setPlaylist(playlist);
                    audioService.requestedType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, prev and next move only the local
                // cursor and redraw the list, so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the track is stored and progress dialog 3 is shown, and onPrepareDialog(3)
        // starts the matching loader.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.source.isLive();
                    gettingTrackItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 first make sure of write-settings access, by asking through the system
        // screen if needed, and then continue to the storage permission step with the same type
        // and row.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share: the text comes from buildListeningText, and an empty result falls
                    // back to the listening_to string with the app name. A missing playlist or
                    // item shows an error toast and starts no chooser.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = buildListeningText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Download and play: allowed only for cacheable, non-live tracks. The play
                    // intent records the track index, player type 3, playlist id, manager prefix
                    // and title, plus a PendingIntent that reloads the playlist from its JSON
                    // file.
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not treat it as the same PendingIntent as an earlier one
                        // with an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev603083.app934728.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio254670_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev603083.app934728.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio254670_PlaylistManager.createLoadIntent(this, "Radio254670_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent carrying the URI, the
                            // autoplay flag and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only: the same cacheable, non-live check applies, and the autoplay flag
                // is false.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. setPlayWhenReady(false) is called before the intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.requestedType = 3;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.requestedType = 3;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Restart: for the current track the service seeks to 0 and the cache's stored
                // progress for that URL is reset. For other rows only the stored progress is
                // reset, which requires the cache service. The list is redrawn when anything
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.requestedType = 3;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deleting a cached file goes to the bound service, or falls back to a DELETE
                // intent for the track's URI.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the UI, restores saved state, reads the autoplay extra and then picks the
        // playlist source. The order matters: the track info flags must be restored before the
        // load age is chosen, and the recycler must exist before refreshList runs.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254670_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio control bar into the stub's place. The inflated root keeps the
            // stub's id because NO_ID is set as the inflated id, and onToolbarSwatchReady later
            // finds it by that id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info lookup also counts as pending track info, which forces the fresh
            // load below.
            if (gettingTrackItem != null) {
                trackInfoPending = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // While the manager is already loading or expanding, no second request is sent; the
        // running one will answer through PlaylistManagerReceiver.
        if (!Radio254670_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio254670_track_types, R.array.Radio254670_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The usual age limit is one day (86400000 ms). It is 0 when a track info dialog
                // is shown or pending across recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built in place from the four resource arrays and
                // shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio254670/radio_playlist_934728_603083_254670";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio254670_track_files,
                        R.array.Radio254670_track_titles, R.array.Radio254670_track_descriptions,
                        R.array.Radio254670_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After a cold start while the manager is busy, the expandable state is recomputed
                // instead of restored, and it also decides whether the refresh action is shown.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio254670_track_types, R.array.Radio254670_track_files);
            }
            if (Radio254670_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the control color from the toolbar theme;
        // onToolbarSwatchReady may apply a palette color later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and for saving
                // the scroll offset. OK and cancel clear showingTrackInfo, so the dialog is not
                // restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes dialog 3, so that
                // the next request creates it fresh and starts a new lookup. If no loader exists,
                // nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is always shown as an action with its own icon, or removed entirely when
        // share is hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for managed playlists. A progress request that arrived
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup and the blink timer, then drops the service reference so that
        // late callbacks see no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        stopBlinking();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the reload, because refreshList scrolls back
                // to it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text, unless it is the "no track" placeholder,
                // and appends the current item's URI when it is shareable. Without a loaded track
                // it falls back to the playlist's current item. If all of these are empty, the app
                // name is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries report false, so super.onOptionsItemSelected also runs after
                // the mode is changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written each time the activity pauses, ready
        // for refreshList and the next launch.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows title, artist, album, year, stream details and description. Each
        // section's heading, divider and text are shown together when the text is non-empty and
        // hidden together otherwise. A missing title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted Runnable, so that it runs
                        // after the dialog has laid out the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // Dialog 3 chooses a loader for gettingTrackItem. Live streams go to RemoteInfoTask,
            // local assets to AssetInfoLoader and other URIs to UriInfoLoader, and each result
            // ends up in dialog 2.
            final AudioItem track = gettingTrackItem;
            if (track != null) {
                if (track.source.isLive()) {
                    // A URL that failed before is not queried again; the dialog opens at once with
                    // empty stream info, which fillTrackInfo shows as title and description only.
                    if (isNewBadHtml(track.uri)) {
                        gettingTrackItem = track;
                        InfoLoaderListener remoteCallback = new InfoLoaderListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }
                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = url;
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackItem = track;
                TrackInfoCallback loaderCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) { final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(loaderCallback);
                    infoTask = assetLoader;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set, so a
                        // folder "f" and a URI "a.mp3" open "f/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(track, null);
                                }
                            });
                        }
                        return;
                    }
                }
                UriInfoLoader uriLoader = new UriInfoLoader(loaderCallback);
                infoTask = uriLoader;
                uriLoader.execute(new String[]{track.uri});
                return;
            }
            // With no track to load, the progress dialog is removed in a posted Runnable, which
            // runs after the current showDialog call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a managed playlist the ads are refreshed and the manager's status is read
        // again. An expanded but unsaved list is expanded anew, and a saved list is reloaded with
        // a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio254670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones that onCreate reads, including "LastBad7Html". The dialog's
        // scroll offset is captured only while dialog 2 is showing and its view exists.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the audio service with a START intent and player type 3, unless a bind is done
        // or already requested. It also binds the cache service and registers the three local
        // receivers if they are not yet registered. The final refreshPlaybackUi covers a service
        // that is already bound.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app934728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConn, Context.BIND_AUTO_CREATE);
        }
        bindCache(cacheServiceConn, cacheReceiver);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio254670.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio254670.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio254670.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Radio254670_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindCache(cacheServiceConn, cacheReceiver);
        // Unbinds whether the connection arrived or is still pending, so a bind requested in
        // onStart or playTrack is always released.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConn);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that the next start looks them up again; refreshPlaybackUi
        // also rereads the title because the title view is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the control bar background unchanged. The title color is passed
        // on, and -1 there makes applyToolbarTheme derive the color from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    void syncCache() {
        // An AsyncTask instance can be executed only once, so every sync creates a new task after
        // cancelling the previous one. The activity is attached before execute, because
        // doInBackground reads it.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app934728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results: a loaded or expanded playlist replaces the current
         * one, a missing one triggers expansion, and expansion errors hide the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. A service with no playlist, or one holding
                // the old list, is switched to the new list.
                boolean reattach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio254670_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list takes repeat mode OFF and the current shuffle mode, is
                    // synced into the service so that it keeps its position, and is shown and
                    // saved again.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 3;
                    }
                    isDownloadEnabled();
                    isProgressShown();
                    refreshPlaybackUi();
                    // Restores the blinking time label when the service turns out to be paused on
                    // the reloaded playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio254670_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    // Same handling as a load, except that the manager already saved the expanded
                    // list because it was asked to save after expanding. The refresh progress is
                    // hidden whether or not a playlist arrived.
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev603083.app934728.Radio254670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a status name that
                // PlaylistStatus does not define. Only ERROR_EXPANDING changes the UI, by hiding
                // the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            syncCache();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
                // Preparing shows the now-playing text and the pause button and resets the
                // progress. Stopped resets the progress and clears the title unless it is the "no
                // track" placeholder. Playing refreshes the UI, which restarts the progress loop.
                // Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isDownloadEnabled();
                        isProgressShown();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which the formatted time shows as
                // a start position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app934728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isProgressShown();
                int position = intent.getIntExtra("com.mivorio.dev603083.app934728.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" placeholder. A non-empty text
                // received while the service is stopped and a real title is showing clears the
                // title instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app934728.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the error message when one is supplied.
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute. doInBackground reads the playlist and both services
         * through it.
         */
        Radio254670 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = ConnectivityUtil.isStorageReadable();
                boolean online = ConnectivityUtil.isAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when the service is on this playlist is its current item used to mark a
                    // row as current. Otherwise a placeholder from AudioItem.empty() is compared
                    // against.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as downloaded loses the flag when storage is
                                // unreadable or its file is gone. An entry whose state says
                                // DOWNLOADED but whose flag is not set gets the flag if the file
                                // exists, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only while online, and only for
                                // cacheable, non-live tracks.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused. In any other state the row is left
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file check runs, and no playback
                    // states are touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
