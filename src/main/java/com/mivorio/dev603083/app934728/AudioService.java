package com.mivorio.dev603083.app934728;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer, in the background with a
 * notification while playing. Commands arrive as the audio.action.* intents; the screens bind to
 * it for state and positions and follow it through its local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_START = "com.mivorio.dev603083.app934728.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev603083.app934728.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev603083.app934728.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev603083.app934728.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev603083.app934728.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev603083.app934728.audio.action.NEXT";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev603083.app934728.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev603083.app934728.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev603083.app934728.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app934728.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev603083.app934728.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev603083.app934728.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev603083.app934728.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev603083.app934728.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist managers' static hook; set and cleared on the main
     * thread.
     */
    private static AudioService instance;
    /**
     * A PLAY for a playlist the service did not hold: its id and track index, kept until a
     * manager reports that playlist loaded. Written on the main thread, read on the managers'
     * worker threads.
     */
    private static volatile String pendingPlaylistId;
    /**
     * -1 means no waiting track; a null pendingPlaylistId means no PLAY is waiting.
     */
    private static volatile int pendingIndex = -1;

    /**
     * Player type of the screen that last gave a command (0 audio, 3 radio); sent back with
     * STATE_CHANGED.
     */
    int requestedType;

    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem loadedItem;
    /**
     * The playlist loadedItem was started from: two lists may hold the same URI (an asset name in
     * their own folders).
     */
    private Playlist loadedPlaylist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean playWhenReady;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager on its worker thread after it loaded a playlist. If a PLAY is
     * waiting for that playlist, the main thread takes it over and plays the waiting track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // First check on the worker thread; the id is checked again on the main thread, because a
        // later PLAY may have replaced the waiting one in the meantime.
        if (loaded == null || loaded.id == null || !loaded.id.equals(pendingPlaylistId)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // When the service has been destroyed before the list loaded, instance is null and
                // the waiting PLAY stays set.
                if (service != null && loaded.id.equals(pendingPlaylistId)) {
                    int index = pendingIndex;
                    pendingPlaylistId = null;
                    pendingIndex = -1;
                    service.setPlaylist(loaded);
                    // playTrack, not play: a waiting PLAY always starts the track from the
                    // beginning, and an invalid index, such as -1 from a PLAY without TRACK_INDEX,
                    // plays nothing.
                    service.playTrack(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager after an expansion, with the source playlist. Nothing waits
     * for expansions.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        mediaPlayer.release();
        mediaPlayer = null;
        // Cleared only if it still points here, so the registration of a newer instance is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without a type keeps the previous one.
            requestedType = intent.getIntExtra(EXTRA_PLAYER_TYPE, requestedType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without a playlist id plays from the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list is loaded here (or none): its manager reloads the list from its
                // file and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Without a load intent, the PLAY waits until a manager reports that list loaded
                // for some other reason.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent reports an error but leaves the PLAY waiting.
                        sendError(e.toString());
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // PREVIOUS and NEXT always start the track from the beginning, even when the index
                // does not change.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // ACTION_START only creates the service.
        return START_NOT_STICKY;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Stored only: every PLAY starts playback.
     */
    void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * Milliseconds, -1 unless a track is playing or paused.
     */
    int getPosition() {
        // Also -1 while preparing, when the player has no position to give.
        return isTrackLoaded() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 unless a track is playing or paused.
     */
    int getDuration() {
        return isTrackLoaded() ? mediaPlayer.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Throws NullPointerException for an item whose source is null.
        return item != null && item.source.isLive();
    }

    boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The current item's title, or the "no track" text.
     */
    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return getString(R.string.no_track);
    }

    void seekTo(int ms) {
        if (isTrackLoaded()) {
            // The broadcast carries the requested position and is sent at once, not when the seek
            // completes.
            mediaPlayer.seekTo(ms);
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the mode last set here is reported; setRepeatMode keeps both in
        // step.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playback starts as soon as preparing ends, whatever playWhenReady holds.
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again; the last track with repeat OFF stops; otherwise the next
     * track plays (after the last, ALL_TRACKS wraps to the first).
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // With five tracks and repeat OFF, the end of index 3 plays index 4, and the end of index
        // 4 stops.
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            // The same player restarts without a reset, so there is no new prepare and no
            // TRACK_CHANGED, and the state stays Playing.
            player.seekTo(0);
            player.start();
        } else if (playlist == null
                || (mode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() >= playlist.size() - 1)) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The player is in its error state and accepts nothing until reset. Returning true marks
        // the error handled, so onCompletion is not called after it.
        player.reset();
        setState(PlaybackState.Stopped);
        sendError("Playback error (" + what + ", " + extra + ")");
        return true;
    }

    /**
     * PLAY: a paused track resumes and a track already playing or preparing goes on; any other
     * track starts. An invalid index means the current track, or else the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 2 plays track 2; with no valid current
            // index, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Both the URI and the list must match: two lists may hold an asset of the same name, and
        // a repeated PLAY of the same track does not restart it.
        if (item != null && state != PlaybackState.Stopped && item.isSameTrack(loadedItem)
                && playlist.isSameAs(loadedPlaylist)) {
            // A track still preparing goes on, and onPrepared starts it.
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Starts the track at the index from its beginning. The data source is the cached download
     * if there is one, else the asset under the playlist folder, else the URI itself.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // reset returns the player to the idle state, the only state in which setDataSource is
        // accepted; it also drops a prepare still running for the previous track.
        mediaPlayer.reset();
        loadedItem = item;
        loadedPlaylist = playlist;
        try {
            // The cache is used only while its file exists; a deleted download falls back to the
            // URI.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                mediaPlayer.setDataSource(cache.getPath(item.uri));
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed on every path.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            mediaPlayer.reset();
            loadedItem = null;
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // Preparing is sent only after prepareAsync was accepted, followed by TRACK_CHANGED and
        // the new title.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause while preparing is ignored, so the track still starts once prepared.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Resets even when already stopped, and always sends STATE_CHANGED.
        mediaPlayer.reset();
        loadedItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Sends STATE_CHANGED, copies the state to the playlist and shows the notification while
     * playing; pausing or stopping removes it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Called on every change to Playing, which also updates the notification's title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, requestedType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping the notification opens the screen that owns the playlist.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.ownerName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void sendError(String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
