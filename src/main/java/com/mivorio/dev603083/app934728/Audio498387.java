/*
 * Runs a playlist screen for a track list defined in resource arrays, binds to a playback service
 * and a cache service, and keeps the control bar, list rows and menus in step with both. The
 * playlist is either built directly from the arrays or loaded, expanded and saved by
 * Audio498387_PlaylistManager, which hands the object over through a static field and reports
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service references
 * and cached views are only dependable between the two. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the local playlist and the service's copy. Context menu
 * entries drive track info dialogs, ringtone assignment behind permission prompts, sharing, and
 * cache downloads.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio498387 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog and
	 * onPrepareDialog both switch on them, so the two values must stay distinct.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_SHOUTCAST_INFO_DIALOG_ID = 3;

    private static boolean initialFlag = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set true when the framework asks for a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onCreate loads through the service or builds the list in place, and whether
	 * onRestart reloads and onStop saves; it is also kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate always resets this to false. When it is set, track 0 plays once the playlist and
	 * the service are both available, and the flag is cleared so that happens only once.
	 */
	private boolean autoPlayFirst;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The fields from here to trackInfoDescription hold the text for the track info dialog.
	 * showTrackInfo or the asset failure path fills them, onPrepareDialog reads them, and they are
	 * saved and restored across recreation so a reopened dialog shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is in progress. onContextItemSelected sets it before the progress
	 * dialog opens, onPrepareDialog reads it to pick a loader, and a non-null saved value makes
	 * onCreate treat a dialog as open.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	InfoLoaderTask infoTask;
	/**
	 * URI that isNewBadHtml compares against; it is saved under the key "LastBad7Html". Volatile
	 * makes writes from another thread visible to readers without locking.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	private MenuItem refreshMenuItem;
	/**
	 * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the view only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner and clears it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item at all; only expandable playlists get it.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text passed to setTrackTitle, recorded even when the view is missing. Several paths
	 * compare it with the no_track string before overwriting the title, and it is saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index for a permission flow
	 * still waiting for an answer; -1 in either means nothing is pending, and every ending path
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Switches for the context and options menu entries. Nothing in this class changes them, so
	 * every entry they guard is offered.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Reads the stored repeat mode name, defaulting to OFF's name when the key is absent.
	 * Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant. The
	 * playlist, service and OFF fallbacks are used only if no mode was obtained from preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Same pattern as getRepeatMode but for the shuffle mode stored under "PLAYLIST_MODE",
	 * defaulting to SEQUENTIAL; an unrecognised stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Set once the player connection delivers the binder. serviceBound and serviceBinding together
	 * stop onStart from binding twice and tell onStop whether unbindService is needed.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService cacheService;
	/**
	 * Only ever cleared, in the cache connection's disconnect callback.
	 */
	private CacheController cacheServiceRef;
	/**
	 * Final so bindCache and unbindCache always receive the same receiver instance.
	 */
	private final AudioCacheServiceReceiver cacheReceiver = new AudioCacheServiceReceiver();
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * At most one sync runs at a time, because syncCache cancels the previous task before starting
	 * another.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation captured in onCreate; -1 means it could not be read.
	 */
	private int displayRotationValue = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. Whichever runs first with
     * both a playlist and a service, onServiceConnected or refreshListAdapter, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private Playlist playlist;

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * -1 means the color has not been fetched yet; onCreate fills it, and the share paths pass it
	 * to AppInfo.getAppName for fallback text.
	 */
	int defaultColor = -1;

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio498387_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels any running sync before starting a new one, so only the latest pass updates the
	 * cache records. The task reads the activity's fields directly, which is why the activity is
	 * handed to it before execute.
	 */
	void syncCache() {
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * True only when the service is connected, a playlist exists and the service's playlist
	 * isSameAs this one. Nearly every control update is gated on it, so the bar does not mirror
	 * playback started from some other playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons into line with the service. The
	 * seek bar is looked up again every call because onStop drops the cached reference. When
	 * nothing from this playlist is playing, everything resets to "0:00" and no_track and the rows
	 * are redrawn; otherwise the values come from the service.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing has been shown or
					// no_track is showing, so an error message or a title set by a broadcast is
					// not replaced here.
					if (trackTitleView == null || statusText == null ||  statusText.equals(getString(R.string.no_track))) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}

					int position;
					int duration;
					String s;

					position = audioService.getPosition();
					// The service reports -1 when the position is unknown; the bar then shows 0
					// and the text "0:00". Duration is treated the same way below.
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setCurrentTime(s);

					duration = audioService.getDuration();
					if (duration != -1) {
						s = TimeFormatter.format(duration);
					}
					else {
						s = "0:00";
					}
					setTotalTime(s);

					if (audioService.isPlaying()) {
						// Starts the once-a-second refresh loop in progressUpdater; that runnable
						// re-posts itself only while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call. Only user drags are acted on: the
				// setProgress calls from the refresh loop arrive with fromUser false and are
				// ignored, so they never feed back into a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// While another playlist is playing, dragging only updates the time
							// text and does not seek.
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Bridges the bind into the activity. The service is read through the binder's serviceRef, the
	 * controls are refreshed, the blink starts if playback is paused, the two playlists are
	 * reconciled, any pending autoplay runs, and finally the mode icons are redrawn from the
	 * stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

            if (playlist != null && audioService != null) {
                // Update the service instance if playlists are the same
                Playlist sp = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's list without
                // starting playback. If it already holds an equal list, the activity adopts the
                // service's instance so the index and player state it shows are the live ones, and
                // the adapter switches to it.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.requestedType = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (playlist.isSameAs(sp)) {
                    playlist = sp;
                    audioService.requestedType = 0;
                    audioService.setPlayWhenReady(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(sp);
					}
                }

                // If the track index has been specified in the intent then play it
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it first switches to "audio_cache.dat", then merges and
	 * deletes "Audio498387_cache.dat", and only then runs a sync, so the sync reads the cache
	 * after both calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio498387_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService itself is left as is; only the flag and cacheServiceRef are cleared.
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Stores the text in statusText before touching the view, so comparisons and saved state
	 * follow the latest title even while the view is absent. The view is looked up lazily because
	 * onStop and playTrack reset trackTitleView.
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
	 * Lazily finds and caches the current time view; the blink timer and stopBlinking use the same
	 * cached reference.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Background color of the control bar, taken from the toolbar swatch. accentColor and
	 * inactiveControlColor start at the same fixed value until applyToolbarColors replaces them.
	 */
	private int toolbarColor;
	private int accentColor = -536870913;
	private int inactiveControlColor = -536870913;

	/**
	 * A swatch of -1 means none was found: the bar background stays unchanged, but the text and
	 * icon colors are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout c = (LinearLayout) findViewById(R.id.music_controls);
			if (c != null) {
				c.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primaryTextColor);
	}

	/**
	 * Chooses the accent color: the given text color, or with -1 (as onCreate passes) the primary
	 * text color of a context themed with the toolbar_theme attribute. The inactive color starts
	 * equal to the accent and is softened by getInactiveColor when that theme exists. Playback
	 * controls and times get the accent color; shuffle and repeat get the inactive color until
	 * updateShuffleIcon and updateRepeatIcon recolour them by mode.
	 */
	private void applyToolbarColors(int primaryTextColor) {
		if (primaryTextColor == -1) {
			int t = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
			if (t != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, t));
			}

		}
		else {
			accentColor = primaryTextColor;
		}

		inactiveControlColor = accentColor;

		int t = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
		if (t != 0) {
			inactiveControlColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, t), accentColor);
		}

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

	/**
	 * Refreshes the position every second. Each run re-posts itself only while the service reports
	 * playing, so the loop ends by itself on pause or stop, and updatePlayerControls starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress;
					String s;
					
					progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						s = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(progress);
						s = "0:00";
					}
					setCurrentTime(s);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Flipped on every blink tick; stopBlinking forces the view visible regardless of its value.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as those in
	 * showTrackInfo, run on the UI thread even when a loader finishes elsewhere.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Does nothing if the current time view has never been looked up; otherwise it stops the timer
	 * and leaves the time shown.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. "Playing" counts only when this playlist is the one in
	 * the service, so passing true while another playlist plays still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager receives the playlist object through its static setCurrentPlaylist rather than
	 * in the intent, so that call must come before startService. Completion comes back as the
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		String filename = "Audio498387_playlist.json";
		Intent i = new Intent("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.SAVE", null, this, Audio498387_PlaylistManager.class);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
		Audio498387_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * The value is stored under the MAX_AGE_MILLISECS extra. For example, one day is 86,400,000.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String filename = "Audio498387_playlist.json";
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver turns into a fresh expansion.
		Intent i = new Intent("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.LOAD", null, this, Audio498387_PlaylistManager.class);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Records the first fully visible row so refreshListAdapter can scroll back to it.
	 * NO_POSITION, for example with an empty list, is stored as 0. The player state and current
	 * index go into the same per-activity preferences, and commit writes them synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);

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
	 * One toast is reused, so quick repeated toggles replace the message instead of queueing
	 * several.
	 */
	private Toast toast = null;

	/**
	 * Null or empty messages are ignored.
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
     * Called once a lookup has finished. The task fields are cleared immediately so a cancel no
     * longer targets it, and the dialog work is posted to the main handler. A non-empty song title
     * from the info is appended after two line separators, e.g. title "Radio" with song "Tune"
     * becomes "Radio", two newlines, "Tune". Artist, album and year are blanked, so only the
     * title, the status block and the description sections can appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_SHOUTCAST_INFO_DIALOG_ID);

                    trackInfoTitle = item.title;

                    String s = "";
                    // Identity comparison with ShoutcastInfo.empty(): only the instance that call
                    // returns counts as empty, and it produces no status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = s;

					trackInfoArtist = "";
					trackInfoAlbum =  "";
					trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Small hooks for the lookup callbacks: forget the pending lookup, reset the dialog scroll, or
     * discard the cached track info dialog so the next showDialog builds it again.
     */
    void clearPendingLookup() { infoTask = null; pendingItem = null; }
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }
    void resetTrackInfoDialog() { removeDialog(TRACK_INFO_DIALOG_ID); }

	/**
	 * A URL counts as new only when it is non-null and differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		boolean result = (url != null) && !url.equals(lastBadHtml);
		return result;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
	 * On return, the pending ringtone action is retried only if the permission is now granted and
	 * both pending values are still set; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The request code does double duty: it picks the ringtone type (1, 2 or 3) and is the
	 * permission request code, so onRequestPermissionsResult can map the answer back. The pending
	 * values are stored first because the answer arrives asynchronously. With permission already
	 * granted, the ringtone is set at once and the pending values are cleared.
	 */
	private void setAsWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int res = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// PERMISSION_GRANTED means the permission is granted.
		if (res != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a confirm dialog runs first; OK requests
			// the permission with the stored code, while cancel or dismiss abandons the flow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio498387.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending action first, then asks for confirmation; OK opens the system screen for
	 * this package's write-settings access with request code 50, which onActivityResult checks
	 * for. Cancel and dismiss clear the pending values.
	 */
	private void requestWriteSettings(final int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev603083.app934728"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 the write-settings permission is granted at install time, so true is returned
	 * without checking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony, so the ringtone entry stays
	 * available.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a telephony-capable device. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and reports
	 * back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsRingtone(final int itemIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else {

				AudioItem selectedItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					selectedItem = playlist.getItem(itemIndex);
				}

				if (selectedItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					if (selectedItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * If the menu item does not exist yet, progressWhenReady stays true so onCreateOptionsMenu can
	 * start the spinner once the menu is built. After it starts, the flag is cleared.
	 */
	private void showRefreshProgress() {
		progressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu rebuild does not start the
	 * spinner again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Builds an empty playlist carrying the storage key and the current modes, passes it through
	 * the manager's static field, and sends the resource array ids in extras for the service to
	 * fill it. SAVE_AFTER_EXPANDING asks the manager to write the result file as well. The spinner
	 * runs until PLAYLIST_EXPANDED, or until an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498387_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio498387/playlist_934728_603083_498387";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist pl = expander.build();
		Audio498387_PlaylistManager.setCurrentPlaylist(pl);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498387_track_files);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498387_track_titles);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498387_track_descriptions);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498387_track_types);
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.FILENAME", "Audio498387_playlist.json");
		i.putExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so rows update in
	 * place; it then scrolls to the saved "listIndex". Autoplay here starts only when the service
	 * is stopped, or paused on a different playlist, so it never interrupts playback already under
	 * way. Example: the service is paused on this same playlist with autoPlayTrack 2; nothing
	 * plays, but autoPlayTrack still resets to -1.
	 */
	private void refreshListAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498387);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int restoredPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoredPosition);
			}
		}

        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean autoPlay = false;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					autoPlay = true;
				}
				else if (audioService.isPaused()) {
					if (!samePlaylist) {
						autoPlay = true;
					}
				}

				if (autoPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
				return;
			}

            if (!autoPlayFirst) {
				return;
			}

			boolean autoPlay = false;
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()) {
				autoPlay = true;
			}
			else if (audioService.isPaused()) {
				if (!samePlaylist) {
					autoPlay = true;
				}
			}

            if (autoPlay) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
	}

	/**
	 * Sets up the control bar and list, restores saved dialog and title state, then picks the
	 * playlist source. If the manager is idle, an expandable list is loaded through the service
	 * and a plain one is built from the arrays on the spot; if the manager is busy, the activity
	 * waits for its broadcast and shows the spinner while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		Intent intent;

		setToolbarTitle(R.string.Audio498387_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of one
			// assigned by the stub, which is what onToolbarSwatchReady relies on when it looks up
			// music_controls.
			stub.setInflatedId(View.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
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

		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
			defaultColor = AppInfo.getDefaultColor(this);
		}

        boolean dialogFlag = false;

		// dialogFlag also turns true when a lookup was pending, since its progress dialog will be
		// recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dialogFlag = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogFlag = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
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
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is already loading, the broadcast it sends later delivers the playlist,
		// so no second request is started.
		if (!Audio498387_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498387_track_types, R.array.Audio498387_track_files);
            if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the stored playlist: one day, or 0 if track info was being shown
                long maxAgeMillis = 0;
                if (!(showingTrackInfo || dialogFlag)) {
					final int oneDay = 24 * 60 * 60;
					maxAgeMillis = oneDay * 1000;
				}
                loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, so
				// the adapter can be filled immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio498387/playlist_934728_603083_498387";
				expander = expander.withResources(this,
						R.array.Audio498387_track_files,
						R.array.Audio498387_track_titles,
						R.array.Audio498387_track_descriptions,
						R.array.Audio498387_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
                playlist = expander.build();
				refreshListAdapter();
			}
		} else {
			// With saved state the two flags were already restored above; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498387_track_types, R.array.Audio498387_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio498387_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		if (display != null) {
			displayRotationValue = display.getRotation();
		}

		// Uses the theme's colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Hands a newly arrived playlist to the service while keeping its playback position. If the
	 * service's list does not match the current one and is not the same list as the new one, the
	 * service is left alone, since another playlist is playing. Otherwise the current index is
	 * carried over, looking the playing item up by item and then by URI when the old index no
	 * longer points at it. Example: the playing track was at index 3 and sits at 5 in the new
	 * list, so 5 becomes current. The player state is copied before the handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sp = audioService.getPlaylist();
			if (sp != null) {
				Playlist.resetState();
				if (!sp.matches(playlist)) {
					if (!sp.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = sp.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(sp.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							currentIndex = newPlaylist.indexOf(curItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(curItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.requestedType = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)  {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED both install the new playlist with the
	 * stored modes, reconcile it with the service and refresh the list; LOADED also saves it and
	 * refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED starts an expansion
	 * from the resources, and only ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)  {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service against the
                // list this screen showed until now; a service with no playlist counts as a match.
                boolean samePlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio498387_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

                    if (samePlaying) {
                        // audioService cannot be null here, because samePlaying is set only inside
                        // the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 0;
                    }

					updatePlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
			}
			else if ("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio498387_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.requestedType = 0;
                    }
                }

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev603083.app934728.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status string names no
					// PlaylistStatus constant.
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
	 * Mirrors playback broadcasts into the controls, but returns at once unless this playlist is
	 * the one the service is playing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)  {
			String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED".equals(action)) {
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev603083.app934728.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);

				switch (state) {
					// Preparing already shows the pause button and zeroes the bar, so the controls
					// react before the track has loaded.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// While paused the current time blinks; Playing, Preparing and Stopped all
					// stop the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks a real title but leaves no_track in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, since the adapter shows per-track playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev603083.app934728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped a real title is
				// blanked, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev603083.app934728.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app934728.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Every broadcast this receiver gets through bindCache triggers a full cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {
            syncCache();
        }
    }

	/**
	 * Runs on a background thread, reading the activity's playlist and services directly, and
	 * reconciles each track's cache record with the files on disk and the current playback. It
	 * returns true when any record changed, so onPostExecute redraws the rows on the UI thread
	 * only when needed. Cancellation is checked before each track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio498387 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean canReadCache = ConnectivityUtil.isStorageReadable();

				boolean online = ConnectivityUtil.isAvailable();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, tracks are compared with
                    // AudioItem.empty(), so isNowPlaying is worked out for every track against
                    // that placeholder.
                    AudioItem nowPlayingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameTrack(nowPlayingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked downloaded whose file cannot be confirmed
								// (storage unreadable, empty path, or file gone) loses the mark.
								if (cacheItem.downloaded) {
									boolean fileExists = canReadCache &&
											(activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) &&
											(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										result = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									// A record in the DOWNLOADED state without the flag gets the
									// flag if the file exists, and is reset to NONE otherwise.
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = canReadCache &&
												(activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) &&
												(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
										if (fileExists) {
											activity.cacheService.setItemDownloaded(uri, true);
										}
										else {
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}

								// The state read here comes from the record fetched at the start
								// of this iteration. Queued items start downloading only when
								// online and the item is cacheable and not live.
								CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // now playing becomes STOPPED.
                                    if (!playlistIsPlaying || !isNowPlaying) {
                                        // Not in current playlist, or not currently playing => STOPPED
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										result = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING, PLAYING or PAUSED from the
                            // service, even when the cache had no record of it.
                            if (playlistIsPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										result = true;
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the file checks run; queued downloads and
                    // playback states are left untouched.
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = canReadCache &&
											(activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) &&
											(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
									if (!fileExists) {
										activity.cacheService.setItemDownloaded(uri, false);
										result = true;
									}
								}
								else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = canReadCache &&
												(activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) &&
												(new File(activity.cacheService.getCachedPath(cacheItem.path)).exists());
										if (fileExists) {
											activity.cacheService.setItemDownloaded(uri, true);
										}
										else {
											activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
                            }
                        }
                    }
                }
			}
			else {
				if (activity.playlist != null) {
					if (activity.cacheService != null) {
					}
				}
			}
			
			Boolean resultObject = new Boolean(result);
			
			return resultObject;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Cancelled tasks, and passes that changed nothing, leave the list untouched.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean asyncResult = (Boolean) result;
			
			if (isCancelled() == false) {
				if (asyncResult.booleanValue() == true) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 come from setAsWithPermission and select the ringtone type. The track index is
	 * taken from pendingTrackIndex, since the permission result does not carry it. The pending
	 * values are cleared after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The share item is forced onto the toolbar with its icon, or removed when disabled. The
	 * refresh item is kept only for expandable playlists, and a spinner requested before the menu
	 * existed starts now. The superclass variant gets the inflater with false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

	/**
	 * When returning to an expandable playlist, the manager's stored status decides what happens:
	 * EXPANDED triggers a new expansion, SAVED reloads the file with a one-day limit, and any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Audio498387_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Load the stored playlist with a maximum age of one day
				final int oneDay = 24 * 60 * 60;
				loadPlaylist(oneDay * 1000);
			}
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving on every pause keeps the list position and player state current for
	 * refreshListAdapter and a later recreation.
	 */
	@Override
    protected void onPause() {
        super.onPause();

		saveListPosition();

		retainingInstance = false;
    }

	/**
	 * The dialog's scroll offset is read live only while it is showing; otherwise the key is left
	 * out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

	/**
	 * Shuffle and repeat modes live in this named preferences file; the list position and player
	 * state use getPreferences, which is private to this activity.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.mivorio.dev603083.app934728.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Binds the player service with its START action unless a bind is already done or pending,
     * binds the cache, and registers the playback, ringtone and playlist receivers. The null
     * checks keep a receiver from being registered twice. The final control refresh usually runs
     * before the service connects, so it shows the reset state until onServiceConnected refreshes
     * again.
     */
    @Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app934728.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindCache(cacheConnection, cacheReceiver);

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev603083.app934728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev603083.app934728.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev603083.app934728.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev603083.app934728.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app934728.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app934728.Audio498387.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

		updatePlayerControls();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
	 * unbinds both services and unregisters every receiver that onStart registered. The cached
	 * title view and seek bar are dropped so the next start looks them up again, and the spinner
	 * is hidden.
	 */
	@Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio498387_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindCache(cacheConnection, cacheReceiver);

		// Unbinding also covers a bind that is still pending, since bindService was already
		// called; both flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Play hands this playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Previous and next go to the service only when this playlist is playing; otherwise
	 * they move the local selection and redraw the rows. Shuffle toggles between its two modes,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.requestedType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode m = getRepeatMode();
				switch (m) {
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

	/**
	 * Refresh saves the list position before expanding so the list can return to it once rebuilt.
	 * The shuffle items also pass through to the superclass, and the repeat items reach it only
	 * when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = super.onOptionsItemSelected(item);
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = super.onOptionsItemSelected(item);
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = super.onOptionsItemSelected(item);
				}
			}
			break;
			case R.id.share: {
                // The share text comes from the service's now-playing text plus the track URI when
                // shareable; without a loaded track it is built from the playlist's current item,
                // and with nothing at all it names the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareable()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentTrack.uri;
                    }
                }
                else if (playlist != null) {
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(share);
			}
			break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	/**
	 * Ticks the submenu entries that match the stored modes each time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mi;
				int checkedId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedId = R.id.shuffle_mode_off;
				}
				mi = subMenu.findItem(checkedId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mi;
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mi = subMenu.findItem(checkedId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle drawable with the inactive color; SHUFFLE keeps the
	 * drawable and switches to the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveControlColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy. The service's list is
	 * shuffled only when isSameContent says it differs from the local one, so a list already
	 * shuffled above is not shuffled twice. The mode name is committed under "PLAYLIST_MODE",
	 * which getShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean hasChanged = true;
                if (playlist != null) {
                    hasChanged = !sp.isSameContent(playlist);
                }
                if (hasChanged) {
                    sp.shuffle();
                }
            }
        }

		updateShuffleIcon(mode);
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	
	/**
	 * OFF uses the plain repeat drawable in the inactive color; ONE_TRACK switches to the
	 * repeat-one drawable and ALL_TRACKS to the plain one, both in the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveControlColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told directly rather than through its playlist, then the local playlist and
	 * the icon follow; the mode name is committed under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, so callers switch on the button id; back or outside touch
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Cancels any running lookup, stops the blink and drops the service reference; unbinding
	 * already happened in onStop.
	 */
	@Override
    protected void onDestroy() {
        if (infoTask != null) {
			infoTask.cancel(true);
            infoTask = null;
		}
		pendingItem = null;
		stopBlinking();

		audioService = null;

        super.onDestroy();
    }

    /**
     * The progress dialog cancels the running lookup when dismissed. The track info dialog's view
     * is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its
     * scroll offset. Managed dialogs are created once per id until removeDialog, so the content
     * work belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case GETTING_SHOUTCAST_INFO_DIALOG_ID: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling after the loader finished does nothing, because showTrackInfo
                        // has already cleared infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
							pendingItem = null;
                            removeDialog(GETTING_SHOUTCAST_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = d;
            }
            break;
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the track info dialog, each section hides its heading, line and text when the value is
     * empty and shows them otherwise. The progress dialog branch starts the lookup each time that
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
					TextView titleText;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	                }

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textYear != null) {
							textYear.setText(trackInfoYear);
							textYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textYear != null) {
							textYear.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textDescription != null) {
							textDescription.setText(trackInfoDescription);
							textDescription.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout; only the description
							// branch restores it.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textDescription != null) {
							textDescription.setVisibility(View.GONE);
						}
					}
				}
            }
        }
		else if (id == GETTING_SHOUTCAST_INFO_DIALOG_ID) {
			// This chooses the info source by item type: live streams fetch remote stream info
			// unless the URI last failed, assets read the file from the playlist folder, and
			// anything else reads the tags at its URL. Each result arrives through showTrackInfo.
			final AudioItem item = pendingItem;
            // An empty pending item, such as when nothing was queued, just closes the progress
            // dialog.
            if (item != null) {
				if (item.source.isLive()) {
                    String key = item.uri;

                    // A URI equal to lastBadHtml skips the remote request and opens the dialog
                    // with empty stream info.
                    if (isNewBadHtml(key)) {
                        pendingItem = item;
                        infoTask = new RemoteInfoTask(new Audio498387_AudioItemListener(this, item));
                        ((RemoteInfoTask) infoTask).execute(new String[]{item.uri});
                    }
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
                }
				else {
					pendingItem = item;
					if (item.isAsset()) {
						String path = item.uri;
						// Asset paths are prefixed with the playlist folder when it is set; folder
						// "music" and URI "a.mp3" become "music/a.mp3".
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						infoTask = new AssetInfoLoader(new Audio498387_AudioTrackInfoCallback(this, item));
						try {
							((AssetInfoLoader)infoTask).execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, showing
							// only the item title.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_SHOUTCAST_INFO_DIALOG_ID);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoAlbum =  "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Audio498387.this.showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					}
					else {
						infoTask = new UriInfoLoader(new Audio498387_AudioTrackInfoCallback(this, item));
						((UriInfoLoader) infoTask).execute(new String[]{item.uri});
					}
				}
            }
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_SHOUTCAST_INFO_DIALOG_ID);
						}
					});
				}
            }
		}
    }

	/**
	 * Formats a track for sharing: title, then artist, album and year in parentheses, with only
	 * the parts present. Example: title "Song", artist "A", album "B", year "Y" gives "Song (A, B,
	 * Y)"; with only an album it gives "Song (B)". Shareable items add a space and the URI, a
	 * missing title falls back to the URI, and the whole string is wrapped in the listening_to
	 * resource.
	 */
	private String buildNowPlayingText(AudioItem item) {
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String s = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					s = title + " (";
					if (hasArtist) {
						s += artist;
						if (hasAlbum) {
							s += ", " + album;
						}
						if (hasYear) {
							s += ", " + year;
						}
					} else {
						if (hasAlbum) {
							s += album;
							if (hasYear) {
								s += ", " + year;
							}
						} else {
							if (hasYear) {
								s += year;
							}
						}
					}
					s += ")";
				}
				else {
					s = title;
				}

				if (item.isShareable()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			}
			else {
				s = item.uri;
				if (s == null || s.length() == 0) {
					s = "";
				}
			}
		}

		return getString(R.string.listening_to, s);
	}

	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

	/**
	 * Marks the index current in the local playlist, but reads the item from the adapter, so both
	 * must hold the same list. The playlist goes to the service without autoplay and the play
	 * action carries the index. Without a bound service the same intent is used to bind; otherwise
	 * the controls refresh at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(index);
		}
		if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.requestedType = 0;
            audioService.setPlayWhenReady(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
                updatePlayerControls();
			}
		}
	}

	/**
	 * The group id encodes the action and the item id the track position; onContextItemSelected
	 * reads both back. Group 6 is track info, 1 ringtone (only on telephony devices), 2
	 * notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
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
	}

	/**
	 * Item id -1 carries no track and goes to the superclass. Ringtone groups 1 to 3 ask for the
	 * write-settings permission first when it is missing. Groups 11 to 19 are handled as well,
	 * although onItemContextMenu adds only groups 1 to 4 and 6; handled groups return true even
	 * when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						this.pendingItem = audioItem;
						// The progress dialog's onPrepareDialog starts the lookup for pendingItem.
						showDialog(GETTING_SHOUTCAST_INFO_DIALOG_ID);
					}
				}
				return true;
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(1, index);
					} else {
						requestWriteSettings(1, index);
					}
					return true;
				}
				return true;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(2, index);
					} else {
						requestWriteSettings(2, index);
					}
					return true;
				}
				return true;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAsWithPermission(3, index);
					} else {
						requestWriteSettings(3, index);
					}
					return true;
				}
				return true;
			case 4:
				if (shareMenuEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
						return true;
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// Download with autoplay: a PendingIntent for the service's PLAY action,
						// carrying the index, playlist id, manager prefix, title and a second
						// PendingIntent that reloads the saved playlist file, is handed to the
						// cache so playback can start after the download. Each PendingIntent gets
						// a new request code from IdGenerator, so one does not replace the other.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent i = new Intent("com.mivorio.dev603083.app934728.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("com.mivorio.dev603083.app934728.extra.TRACK_INDEX", index);
						i.putExtra("com.mivorio.dev603083.app934728.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							i.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_ID", pl.id);
						}
						i.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_MANAGER_PREFIX", Audio498387_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							i.putExtra("com.mivorio.dev603083.app934728.extra.TITLE", title);
						}
						Intent loadIntent = Audio498387_PlaylistManager.createLoadIntent(this, "Audio498387_playlist.json");
						i.putExtra("com.mivorio.dev603083.app934728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();

							return true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			case 12:
				// Plain download, for cacheable, non-live items only, without autoplay.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev603083.app934728.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						return true;
					}
				}
				return true;
			case 13:
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.requestedType = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.requestedType = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 18:
				// Restart: for the playing row it seeks to 0 and resets the stored progress; for
				// other rows it only resets the progress, which needs the cache service. The rows
				// are redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.requestedType = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(index), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Deletes the cached file, through an intent when the cache service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev603083.app934728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev603083.app934728.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
}
