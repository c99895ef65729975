/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks which tracks are downloaded, queued or playing. The list is either
 * built directly from resource arrays or loaded and expanded by Audio498380_PlaylistManager, which
 * is started with intents and answers with local broadcasts that PlaylistManagerReceiver handles.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service calls and broadcasts are only expected in between. Ringtone actions from
 * the context menu pass through a write-settings step and a storage-permission step that share
 * permissionRequestCode and pendingItemIndex until a result arrives. Track details are fetched by
 * async loaders while dialog 3 (progress) shows, then displayed in dialog 2, and the trackInfo
 * fields carry that state through the saved Bundle.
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
import android.media.RingtoneManager;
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
import android.view.SubMenu;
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

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener passed to PlaylistAdapter, so taps on rows and buttons all arrive in this class.
 */
public class Audio498380 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean debugLogging = true;
	/**
	 * Shared by every instance; only isParentReachable consults it, asking about the "material"
	 * parent.
	 */
	private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
	/**
	 * Updated only when onToolbarSwatchReady gets a swatch other than -1, and then used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view can't be found. Other code
	 * compares it with the no_track string to decide whether to overwrite the title, and it is
	 * saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy; every use in this class first
	 * checks it for null, or relies on isPlayingThisPlaylist, which does.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheConnection connects; the cache actions in onContextItemSelected fall back to
	 * starting AudioCacheService with intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time, because syncCache cancels the previous task before starting
	 * a new one and onStop cancels it outright.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the details dialog; reset to 0 whenever new details arrive and reapplied
	 * with a posted scrollTo when the dialog is prepared again after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line summary of a live stream's status, listener counts and bitrate built by
	 * fillStreamTrackInfo; empty for every other track, which hides that section of the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched. It is set before showDialog(3) so onPrepareDialog
	 * knows what to load, cleared when the lookup finishes or is cancelled, and parcelled into the
	 * saved state so a rotation during a lookup restarts it.
	 */
	AudioItem pendingTrack;
	/**
	 * The running details loader, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	InfoLoaderTask metadataTask;
	/**
	 * Restored from and saved to the Bundle under "LastBad7Html". When a live track's URI equals
	 * it, onPrepareDialog skips the remote lookup and shows empty stream details instead.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list needs expanding by the playlist manager. It decides
	 * between loading through the manager and building the list locally in onCreate, and it also
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoPlayTrack is set, the first track plays once both the service
	 * and the playlist are ready; it is cleared after that attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu has not been created yet or when refresh is
	 * not offered.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when it is
	 * set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist. onServiceConnected swaps in the service's own object
	 * when both describe the same list, so the two can end up sharing one instance.
	 */
	private Playlist playlist;
	private CacheController cacheListener;
	private SeekBar seekBar;
	/**
	 * Passed to both bindCache and unbindCache; any broadcast it receives starts a new cache sync.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means "not yet resolved"; onCreate replaces it with the app's default colour only while it
	 * is still -1.
	 */
	int defaultColor = -1;
	/**
	 * -1 means no ringtone request is in flight. Otherwise it holds 1, 2 or 3, which
	 * handleStoragePermission and onRequestPermissionsResult map to ringtone, notification and
	 * alarm.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position of the track awaiting a permission result; it is reset to -1 together with
	 * permissionRequestCode.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so a new message replaces the one showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Colour for active controls; applyThemeColors replaces this starting value.
	 * inactiveControlColor is later derived from it.
	 */
	private int controlColor = -536870913;
	private int inactiveControlColor = -536870913;
	/**
	 * True between onServiceConnected and onStop or a disconnect; while false, playTrackAt binds
	 * again after starting the service.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time. onStop unbinds whenever it is set, even if the connection never arrived.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Visibility the next blink tick applies to the elapsed-time view; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the looper of the thread that built
	 * it; details dialog changes go through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested through the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * It takes precedence over autoPlayPending and is reset to -1 once used, so the track plays at
	 * most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService. On connect it reconciles the activity's playlist with the
	 * service's, then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service instance; the code below keeps
			// checking audioService for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs first so the seek bar, title and buttons reflect the service before the
			// playlist handoff below.
			refreshPlayerState();
			// A paused track from this playlist resumes the flashing elapsed time that the Paused
			// broadcast would otherwise have started.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// Three cases: the service holds a non-empty list equal to ours, and we adopt its
			// object; the service holds nothing, and it gets ours; the service holds a different
			// non-empty list, and nothing is handed over, so its playback continues.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopt the service's copy so both share the same state
						playlist = servicePlaylist;
						// The same reset of requestedType and play-when-ready is done before every
						// playlist handoff in this class.
						audioService.requestedType = 0;
						audioService.setPlayWhenReady(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.requestedType = 0;
					audioService.setPlayWhenReady(false);
				}
				// Example: launched with AutoPlayTrack=2, the service plays index 2 and both
				// markers are cleared; without that extra but with autoPlayPending set, index 0
				// plays instead.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Reads the saved modes from preferences, so the indicators match what the next toggle
			// will start from.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. Once it is up, the cache data file is settled and a sync
	 * reconciles cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// switchFile runs before mergeAndDelete, so the activity-specific file name is handled
			// while the service already uses audio_cache.dat.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio498380_cache.dat");
			// The playlist may have loaded before the cache service connected, so reconciling
			// starts here as well as on cache broadcasts.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheListener is dropped with the connection; audioCacheService itself keeps its
			// last value.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The view is looked up lazily by setCurrentTime, so a tick before the first lookup
			// does nothing.
			if (currentTimeView != null) {
				TextView view;
				int visibility;
				// Applies the stored visibility, then flips it, so consecutive ticks alternate
				// VISIBLE and INVISIBLE; stopTimeBlink forces VISIBLE when blinking ends.
				if (blinkVisible) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and elapsed time once a second; it reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means unknown; progress is still set to it, but the text
					// shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public Audio498380() {
		super();
	}

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
		// -1 means no toolbar swatch was found, and the controls keep their layout background.
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// An accent of -1 makes applyThemeColors take the toolbar theme's primary text colour
		// instead.
		applyThemeColors(accentSwatch);
	}

	/**
	 * Row taps arrive here from PlaylistAdapter.
	 */
	@Override
	public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Builds the long-press menu for a row. The group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 details) and the item id is the row position, which
     * onContextItemSelected uses to look the track up again.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device that hasTelephony reports as a phone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    protected String getActivityTitleForAnalytics() {
    	String result = getString(R.string.Audio498380_activity_title);
    	return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	String result = "Audio";
    	return result;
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
    	// Asks the shared ThemeChecker whether the parent can be reached with the "material"
    	// theme.
    	boolean result = activityHelper.isReachable(this, "material");
    	return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    /**
     * Builds the share text for one track. With a non-empty title the details follow in
     * parentheses in the order artist, album, year, joined by ", "; without a title the URI is
     * used alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album "B" and an empty year give "Song (A,
                // B)"; with no artist, album "B" and year "1999" give "Song (B, 1999)"; with no
                // details at all the title stays "Song".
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
                        // No artist and no album: only the year, if any, goes inside the
                        // parentheses.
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
                // For shareable items the URI follows the title after one space, for example "Song
                // (A) " plus the URI.
                nowPlaying = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The assembled text is wrapped in the listening_to format string even when nowPlaying
        // stayed empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a ringtone request. The request code and row are stored first, so the
     * rationale dialog and onRequestPermissionsResult can use them later; with the storage
     * permission already granted the sound is set at once and the stored state is cleared.
     */
    private void handleStoragePermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // When the permission is missing, a rationale dialog or the system request is shown and
        // the method returns; the outcome is handled in onRequestPermissionsResult under the same
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because this listener
                                // runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio498380.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm; any
        // other value sets nothing.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Audio498380_playlist.json, passing the maximum age
     * it will accept; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.LOAD", null,
                this, Audio498380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Audio498380_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the details fields for a live stream. Artist, album and year are always cleared
     * because stream metadata doesn't supply them here.
     */
    private void fillStreamTrackInfo(AudioItem track, ShoutcastInfo metadata) {
        String shoutcast;
        // The empty metadata marker is compared by reference, so only that exact instance counts
        // as "no metadata".
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a current song title the dialog title becomes the track title, a blank line,
            // then the song title; otherwise just the track title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : track.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a live-stream lookup. The lookup fields are cleared at once so the progress
     * dialog's cancel handler and onSaveInstanceState no longer see a running lookup, and the
     * dialog swap is posted to the main thread.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, and the scroll is
                    // reset so new details start at the top.
                    removeDialog(3);
                    fillStreamTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Package-level hooks that clear the running lookup, reset the details scroll and discard
     * dialog 2, each without touching the other state.
     */
    void clearPendingLookup() { metadataTask = null; pendingTrack = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void resetTrackInfoDialog() { removeDialog(2); }

    /**
     * Tints the shuffle button: SEQUENTIAL resets the icon and uses the inactive colour, SHUFFLE
     * keeps the icon and uses the active colour, and any other mode falls back to the inactive
     * look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the rows, stores
     * the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling happens only when switching to SHUFFLE; going back to SEQUENTIAL just
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is not shuffled a second time when its content equals the local
            // list; with no local list it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat indicator: OFF uses the plain icon in the inactive
     * colour, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon; both of the latter end
     * in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local list and the indicator, and
     * stores it under REPEAT_MODE so later toggles and menus start from it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing and playing this activity's
     * playlist; in every other case the play button shows. Both views are looked up on first use
     * and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only when the cache service is bound, the URI is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String localUri) {
        return audioCacheService != null && localUri != null && localUri.length() > 0
                && new File(audioCacheService.getCachedPath(localUri)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of a ringtone request when the app may not change system settings. It stores the
     * request, then sends the user to the write-settings screen for this package with request code
     * 50, which onActivityResult picks up.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app934728"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.resetState();
                // When the service still plays the activity's old list but not a list equal to the
                // new one, the handoff is abandoned and the service keeps its list.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the current track across the swap. If the old index still points at
                    // the playing item it is reused as is; otherwise the playing item is searched
                    // in the new list, first as an item and then by URI. Example: old index -1,
                    // playing item now at position 4 of the new list, so the new index becomes 4.
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's current playback state before it is handed
                // to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.requestedType = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Sets the colours of all controls. An input of -1 means take the toolbar theme's primary text
     * colour; if that theme attribute can't be resolved, controlColor keeps its previous value.
     * The inactive colour is derived from the active one through the same theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        inactiveControlColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not live, and, for the ringtone type, that the device has telephony; the first
     * failed check shows a toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time view up on first use and keeps it; nothing is shown if the view isn't
     * in the layout.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally, then, only when the adapter has an item there and the service is
     * known, hands the playlist over and starts the play action with the index. Without a bound
     * connection it binds again, and the connection callback refreshes the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate, so this must not run earlier.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.requestedType = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerState treat the title as unset and write
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    /**
     * Looks the elapsed-time view up on first use and keeps it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so saving state and later checks
     * against no_track still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The empty builder's playlist, with saved modes, is placed in the manager first;
     * the result arrives as PLAYLIST_EXPANDED, which hides the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio498380_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio498380/playlist_934728_603083_498380";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        Audio498380_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498380_track_files);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498380_track_titles);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498380_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498380_track_types);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Audio498380_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call, and restores the
     * scroll position saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio498380));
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
        // Auto-play only starts when the service is stopped, or paused on a different playlist; a
        // paused session of this playlist is left alone.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist), because && binds tighter
                // than ||.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is consumed whether or not it played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; the list position instead
     * goes to the activity's own preferences through getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev603083.app934728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is no longer a constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        // Only reached when no preferences object was returned; the local list's mode is preferred
        // over the service's.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus, with a playlist
     * present, its player state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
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
     * True only when the service's list is the same as this activity's; most UI updates driven by
     * the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime check for this, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, sets progressWhenReady
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet; show the progress once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Looks the seek bar up if it was cleared, then zeroes it and the elapsed time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view and drops any pending request, so a menu created later doesn't
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again every time
     * because onStop clears the field.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The seek bar is enabled only while the service plays this activity's list; any other
            // case falls through to the reset state below.
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only if none has been set or it
                    // still reads no_track, so an error or a blank title stays put.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop; it stops by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags count. A seek reaches the service only for this
                        // playlist, but the elapsed text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Without this playlist in the service, the controls show an idle state and the rows
            // are redrawn to drop any playing marks.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist in the manager, then asks it to save to
     * Audio498380_playlist.json; the reply comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.action.SAVE", null,
                this, Audio498380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Audio498380_playlist.json");
        Audio498380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking can stop while the view is hidden, so visibility is forced back on; if the view was
     * never looked up, the timer is not stopped here.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Indicators follow the saved preferences, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Request code 50 comes from requestSettingsPermission. If writing settings is now allowed and
     * a request is stored, the flow continues to the storage-permission step; otherwise the stored
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local list to the service and plays its current index, or index 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.requestedType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next act on the service only when it plays this list; otherwise
                // they just move the local selection and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The toggle reads the saved mode rather than the playlist field, so it works
                // before the list is loaded.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
                // toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

	}

    /**
     * The item id is the row position and the group id selects the action; groups 1 to 4 and 6
     * match the entries added in onItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 is not a row position, so the item goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Details are not loaded here: pendingTrack is set and the progress dialog shown, and
        // onPrepareDialog starts the lookup for pendingTrack.
        if (group == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    track.source.isLive();
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (group) {
            // Ringtone types need permission to write settings first; once that is granted,
            // handleStoragePermission adds the storage permission step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                return true;
            case 4:
                // Shares the track's listening text, falling back to the app name when the text
                // comes out empty.
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String tweet = buildNowPlayingText(track);
                            if (tweet.length() == 0) {
                                tweet = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, tweet);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads a cacheable, non-live track and plays it when done, through a
            // PendingIntent that starts AudioService with the play action for this row.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        // A fresh request code from IdGenerator for each PendingIntent keeps the
                        // play and reload intents from matching an earlier PendingIntent and being
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist tmpPlaylist = playlist;
                        String trackTitle = track.title;
                        intent = new Intent("com.mivorio.dev603083.app934728.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
                        if (tmpPlaylist != null) {
                            intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_ID", tmpPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio498380_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev603083.app934728.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent lets the service reload this playlist from its
                        // file.
                        Intent loadIntent = Audio498380_PlaylistManager.createLoadIntent(
                                this, "Audio498380_playlist.json");
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        // break leaves the switch and falls through to the analytics calls after
                        // it; the other groups return directly.
                        break;
                    }
                }
                return true;
            // Queues a download without auto-play, through the bound service or, if not bound, a
            // DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null && track.isCacheable() && !track.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(id);
                break;
            case 16:
                // Pause and stop are sent only when the row is the current track of the list the
                // service is playing; otherwise the item is consumed with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.requestedType = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.requestedType = 0;
                    audioService.setPlayWhenReady(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Restarting the current track seeks to 0 and also zeroes the progress the cache
            // stores for its URL; for any other row only the stored progress is zeroed, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.requestedType = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(id), 0);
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
                return true;
            // Deletes the cached copy through the bound service or, when not bound, with a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved details and title state, and decides where
     * the playlist comes from; the services are bound later in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498380_activity_title);

        // The controls are inflated from a stub into music_controls; a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // Restores details, title and refresh state saved by onSaveInstanceState. A restored
        // pendingTrack also counts as pending details.
        if (savedInstanceState != null) {
            this.showingTrackInfo = trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending |= pendingTrack != null;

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
            // Reads the track to auto-play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is not busy, an expandable list is loaded through it and any other
        // list is built from the resource arrays here and shown at once.
        if (!Audio498380_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio498380_track_types, R.array.Audio498380_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when restoring track info, otherwise accept a day-old playlist
                long maxAgeMillis = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio498380/playlist_934728_603083_498380";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio498380_track_files,
                        R.array.Audio498380_track_titles,
                        R.array.Audio498380_track_descriptions,
                        R.array.Audio498380_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager still busy, a fresh start recomputes the refresh flags, while a
            // restored start keeps the saved ones; the running job's broadcast delivers the list.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio498380_track_types, R.array.Audio498380_track_files);
            }
            if (Audio498380_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 makes the colours come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 holds the track details and 3 is the indeterminate progress shown during
	 * a lookup. They are shown with showDialog, and onPrepareDialog fills them each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing the details dialog with OK or by cancelling clears the flag so
						// it isn't restored after a rotation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			} break;
		case 3: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the loader and clears the lookup;
					// removeDialog discards the dialog so the next request builds a new one.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;

						removeDialog(3);
					}
				}
			});
			result = pd;
			} break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

    /**
     * The share entry is always shown as an action when enabled. The refresh entry is kept only
     * when needRefreshAction is set, and a refresh requested earlier shows its progress as soon as
     * the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any details lookup and stops blinking before the activity goes away; audioService is
	 * dropped so no later code reaches the service through it.
	 */
	@Override
	protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        stopTimeBlink();

        audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; anything not marked handled is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
			// The list position is saved before expanding, so refreshPlaylistView can scroll back
			// to it when the expanded list arrives.
			savePlaylistState();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share: {
            handled = true;

            String tweet = "";
            // Sharing uses the service's now-playing text plus the current item's URI when
            // shareable; without a loaded track it uses the local current item, and with nothing
            // at all the app name.
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (!nowPlaying.equals(noTrack)) {
                        tweet = getString(R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isShareable()) {
                    if (tweet.length() > 0) {
                        tweet += " ";
                    }
                    tweet += currentTrack.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    tweet = buildNowPlayingText(playlistItem);
                }
            }

            if (tweet.length() == 0) {
                tweet = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, tweet);
            startActivity(intent);
            } break;
        // The shuffle entries leave handled false, so after the mode change the item also reaches
        // the superclass.
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
		case R.id.stop: {
            handled = true;
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			} break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Saves the list position and playback index whenever the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
	}

    /**
     * Prepares dialog 3 by starting the right lookup for pendingTrack, and fills dialog 2 from the
     * trackInfo fields.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 3: {
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live tracks query their stream URL remotely unless it equals lastBadHtml, in
				// which case empty stream details are shown at once.
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrack = item;
						RemoteInfoTask task = new RemoteInfoTask(new AudioItemListener(this, item));
						metadataTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrack = item;
				// Callback for non-live lookups: it clears the lookup, removes the progress dialog
				// and fills the fields, keeping the track's own title when the loaded title is
				// empty.
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) { String title = info.title, album = info.album, artist = info.artist, year = info.year;
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Bundled assets are read through an asset file descriptor, under the playlist
				// folder when one is set. Every other track goes through UriInfoLoader with its URL.
				if (item.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(callback);
					metadataTask = task;
					try {
						String assetPath = item.uri;
                        String dataPath = playlist.folder;
                        // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = dataPath != null && !"".equals(dataPath)
                                ? dataPath + "/" + assetPath : assetPath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset can't be opened, the dialog still shows the track's own
						// title and description, posted to the main thread.
						e.printStackTrace();
						metadataTask = null;
						pendingTrack = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
						return;
					}
				}
				UriInfoLoader task = new UriInfoLoader(callback);
				metadataTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
            // With no pending track there is nothing to load, so the progress dialog is removed
            // from a posted runnable.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
			} break;
		case 2: {
			// Each section (artist, album, year, stream, description) shows its heading, divider
			// and text only when its field is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; before that the scroll view can't move yet.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			} break;

		default:
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat entries that match the saved modes each time the menu is about
	 * to be shown.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu shuffleSubmenu = mi.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				mi = shuffleSubmenu.findItem(menuId);
				if (mi != null) {
			        mi.setChecked(true);
				}
			}
		}
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedMenuItem = repeatSubMenu.findItem(menuId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the sound type for the row stored by handleStoragePermission; a denial sets
	 * nothing. The stored request is cleared in every case, including other codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
        permissionRequestCode = -1;
        pendingItemIndex = -1;
	}

	/**
	 * For an expandable list, the manager's last status decides what happens on return: EXPANDED
	 * runs a new expansion, SAVED reloads with a maximum age of 86400000 ms (24 hours), and other
	 * statuses do nothing.
	 */
	@Override
    protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

	        PlaylistStatus status = Audio498380_PlaylistManager.readStatus(this);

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

    /**
     * Notes that the activity is retaining state across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The details scroll is read from the live view only while the dialog shows; otherwise the key
     * is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View parent = trackInfoView.findViewById(R.id.scrollview);
			if (parent != null) {
				trackInfoScrollY = parent.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start, binds the cache, and registers each receiver only when its
     * field is null, which pairs with onStop nulling them.
     */
    @Override
	protected void onStart() {
		super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 0; the connection callback does the
            // playlist reconciliation.
            Intent intent = new Intent("com.mivorio.dev603083.app934728.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindCache(cacheConnection, cacheReceiver);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app934728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls right away; values from the service arrive once playerConnection
        // connects.
        refreshPlayerState();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, stops the cache sync and
	 * releases every binding and receiver registered in onStart.
	 */
	@Override
    protected void onStop() {
    	super.onStop();

        if (playlistExpandable && !Audio498380_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
		unbindCache(cacheConnection, cacheReceiver);

		// Unbinding happens here, paired with the bind in onStart, also when that bind has not
		// connected yet. The receivers are dropped too, so no broadcasts arrive while the screen
		// is stopped.
		if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next refresh finds them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the layout the superclass sets as content.
	 */
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running sync before starting a new one, so only the latest reconciliation reports
     * back.
     */
    void syncCache() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

	/**
	 * Receives the RINGTONE_SET and ERROR results of SetRingtoneService while registered between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager results; loaded and expanded lists replace the local list and are
	 * handed to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new list directly only if it has no list or its list
				// matches the local one being replaced; this check runs before playlist is
				// reassigned.
				boolean reattach = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					reattach = false;
				}

                // Saved modes are read before the swap and applied to the new list, overriding
                // whatever modes the loaded list carries.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio498380_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                	playlist = loaded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written back through the manager; the expanded branch below
                    // skips this because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (reattach) {
                    	audioService.setPlaylist(playlist);
                        audioService.requestedType = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
			} else if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the list is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean reattach = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					reattach = false;
				}

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist expanded = Audio498380_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                	playlist = expanded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (reattach) {
                    	audioService.setPlaylist(playlist);
                        audioService.requestedType = 0;
                    }
                }
                hideRefreshProgress();
			} else if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev603083.app934728.Audio498380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant. Only an expansion error changes the UI, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
			}
		}
	}

	/**
	 * Any broadcast from the cache service triggers a full resync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncCache();
		}
	}

    /**
     * Mirrors service broadcasts into the controls; all of them are ignored while the service
     * plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
            	return;
            }
            if ("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                // Preparing shows pause and resets the time to 0:00; Stopped resets the controls
                // and blanks a real title; Playing rebuilds from the service; Paused shows play
                // and starts blinking. The rows are redrawn after every state change.
                switch (state) {
                	case Preparing:
                		if (audioService != null) {
                        	setTrackTitle(audioService.getNowPlayingText());
                		}
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                		break;
                	case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        	setTrackTitle("");
                        }
                        break;
                	case Playing:
                		refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                		break;
                	case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                		break;
                	default:
                		break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	                int position = intent.getIntExtra("com.mivorio.dev603083.app934728.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(position);
	            	setCurrentTime(TimeFormatter.format(position));
            	}
			} else if ("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A stopped service that already shows a real title
				// gets a blank one instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app934728.broadcast.ERROR".equals(action)) {
            	String errorText = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE");
            	// A service error message replaces the title text.
            	if (errorText != null) {
            		setTrackTitle(errorText);
            	}
            }
        }
    }

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, in the
	 * background. It reads the activity's fields directly, so the activity must be assigned before
	 * execute; a true result makes onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio498380 activity;

		@Override
	    protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = ConnectivityUtil.isStorageReadable();
				boolean networkOk = ConnectivityUtil.isAvailable();
				if (activity.audioService != null) {
					// When the service plays another list, the empty item stands in for the
					// playing track, so no row counts as current.
					boolean isPlayingThisFolder = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlayingThisFolder
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(playingItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem info = activity.audioCacheService.getItem(url);
								// A row marked downloaded whose file is gone, or whose storage
								// can't be read, loses the mark; a row in DOWNLOADED state without
								// the mark gains it if the file exists, otherwise it drops back to
								// NONE.
								if (info.downloaded) {
									if (!(cacheAllowed && activity.isCachedFileAvailable(info.path))) {
										activity.audioCacheService.setItemDownloaded(url, false);
										result = true;
									}
								} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.isCachedFileAvailable(info.path)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = info.state;
								// Queued rows start downloading once the network is up; rows left
								// in PLAYING or STREAMING that are no longer current become
								// STOPPED.
								if (networkOk && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisFolder || !isCurrent)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current row is set to STREAMING, PLAYING or PAUSED from the
							// service's state, even when the cache had no entry for its URL.
							if (isPlayingThisFolder && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file checks run; rows whose flags
					// already match the disk are skipped with continue, so result stays false for
					// them.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem info = activity.audioCacheService.getItem(url);
								if (info.downloaded) {
									if (cacheAllowed && activity.isCachedFileAvailable(info.path)) {
										continue;
									}
                                    activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (info.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.isCachedFileAvailable(info.path)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
									} else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
	    protected final void onCancelled() {
	    }

		@Override
	    protected final void onPostExecute(Object resultObj) {
			Boolean result = (Boolean)resultObj;
			// Cancelled runs and runs that changed nothing leave the list untouched.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
	    }
	}
}
