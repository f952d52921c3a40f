/*
 * An Android activity that shows a fixed list of audio tracks and controls playback of that list
 * through a bound AudioService. The list is built at once from resource arrays, or, when the
 * arrays need expanding, it is loaded, expanded and saved by Audio71312_PlaylistManager, whose
 * results come back as local broadcasts. onCreate builds or requests the list, onStart binds the
 * service and registers the receivers, the service connection reconciles the two lists and applies
 * any autoplay, and onStop saves the list, unbinds and unregisters. Playback commands go out as
 * intents through startService, and the seek bar, times, title and play or pause buttons follow
 * the broadcasts the service sends back. A per-track context menu adds a track info dialog,
 * sharing, cache downloads, and setting a track as ringtone, notification or alarm sound after a
 * two-step permission flow.
 */
package com.pridetia.quranaudiolengkap30juz;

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
 * Acts as the click listener for its own control buttons and as the row-click and row context-menu
 * callback of PlaylistAdapter, so all user actions on the screen end up in this class.
 */
public class Audio71312 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker themeChecker;
	static {
		themeChecker = new AndromoActivity.ParentChecker();
	}

	/**
	 * Background colour taken from the toolbar palette in onToolbarSwatchReady and applied to the
	 * music controls bar.
	 */
	private int swatchColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether the title may be overwritten with the service's
	 * now-playing text.
	 */
	private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy, so every use is
     * null-checked.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
    /**
     * When this is null, the download and delete actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
     * reapplied in onPrepareDialog, so a rotation keeps the reader's place, and it is reset to 0
     * whenever a new dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * These six texts are written by fillTrackInfo, read by onPrepareDialog for dialog 2, and kept
     * across recreation in the saved state. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for dialog 3. While it is non-null it is saved as
     * "GettingTrackInfo", which makes onCreate treat the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is shown without fetching stream metadata (see
     * hasNewHtml). Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
	/**
	 * True when the track arrays need expanding by the playlist manager. Only then is the list
	 * loaded from and saved to the JSON file, and onRestart reloads it.
	 */
	private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first chance to autoplay, so a reconnect never restarts playback.
     */
    private boolean autoPlayFirst;
	/**
	 * Set when a configuration change retains the instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is created.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * lists.
	 */
	private boolean needRefreshAction;
    /**
     * True while the track info dialog is visible. It is cleared by the dialog's OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession.Listener cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * -1 means the application name resource has not been resolved yet. onCreate resolves it once.
     */
    int appTitleId = -1;
    /**
     * Hold a ringtone choice while the user grants permissions. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, the same numbers used as context menu groups and permission
     * request codes. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Both tints are replaced by applyThemeColor in onCreate, and again when the toolbar swatch is
     * ready.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
	/**
	 * These two flags together stop onStart and playTrack from binding again while a bind is
	 * already in progress or active. onStop resets both of them after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Gate which context menu entries are offered and which selected actions are carried out.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Which visibility the next blink tick applies to the current time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity, which is the UI thread. Metadata callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
    private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra. -1 means none; it is
	 * reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it reconciles the activity's list with the service's
	 * queue, then applies at most one autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the reference held by ServiceBinder, and the result
            // may be null, which is why every step below checks audioService.
            Audio71312.this.audioService =
				(AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio71312.this.serviceBound = true;

            // Refreshes the controls right away from whatever the service already holds, before
            // the lists are reconciled below.
            refreshPlaybackUi();

			// Make sure the playing picture is correct.
			if (Audio71312.this.audioService != null && isPlayingThisPlaylist()
					&& Audio71312.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Synchronize the playlist with the playback service.
			if (Audio71312.this.playlist != null && Audio71312.this.audioService != null) {
				// When the service already holds a non-empty queue that matches this list, the
				// activity adopts the service's object, so both sides share one current index and
				// one order. A non-empty queue that does not match is left alone, and the service
				// keeps its own list.
				Playlist activeQueue = Audio71312.this.audioService.getPlaylist();

				if (activeQueue != null && activeQueue.size() != 0) {
					if (Audio71312.this.playlist.matches(activeQueue)) {
						Audio71312.this.playlist = activeQueue;
						// Every hand-over of a list to the service resets startIndex to 0 and
						// turns auto start off, so playback begins only through an explicit play
						// intent.
						Audio71312.this.audioService.startIndex = 0;
						Audio71312.this.audioService.setAutoStart(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter) Audio71312.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activeQueue);
						}
					}
				}
				else {
                    // The service has no queue, or an empty one, so it is given this activity's
                    // list.
                    Audio71312.this.audioService.setPlaylist(Audio71312.this.playlist);
                    Audio71312.this.audioService.startIndex = 0;
                    Audio71312.this.audioService.setAutoStart(false);
				}

				// An explicit AutoPlayTrack from the launching intent takes precedence over
				// auto-playing the first track. Both flags are cleared so that a later reconnect
				// does not start playback again. As in refreshPlaylistView, a paused track from
				// this same list, or any playing one, is never restarted.
				boolean playlistsMatch = Audio71312.this.playlist
						.matches(Audio71312.this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on a different
				// list. A paused track from this same list therefore stays paused.
				boolean canAutoPlay = Audio71312.this.audioService.isStopped()
						|| Audio71312.this.audioService.isPaused()
                        && !playlistsMatch;
				if (Audio71312.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(Audio71312.this.autoPlayTrack);
					}
					Audio71312.this.autoPlayTrack = -1;
                    Audio71312.this.autoPlayFirst = false;
				}
                else if (Audio71312.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    Audio71312.this.autoPlayFirst = false;
                }
			}

			// Runs after the reconciliation, so the shuffle and repeat icons reflect the modes of
			// the list that is now in effect.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference is kept until onDestroy.
			Audio71312.this.serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it calls load with the shared cache file name
	 * and then mergeAndDelete with this activity's own file name, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio71312.this.cacheService =
				(AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio71312.this.cacheServiceBound = true;

            Audio71312.this.cacheService.load("audio_cache.dat");
		    Audio71312.this.cacheService.mergeAndDelete("Audio71312_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            Audio71312.this.cacheServiceBound = false;
            // Drops the cache listener together with the bound flag, so nothing keeps pointing at
            // a disconnected service.
            Audio71312.this.cacheBinding = null;
		}
	};

	// Toggles the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio71312.this.currentTimeView != null) {
				if (Audio71312.this.blinkVisible) {
					Audio71312.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Audio71312.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag is flipped after each tick, so ticks alternate. The first tick after a
				// start makes the text visible if the flag is true, the next one hides it, and so
				// on.
				Audio71312.this.blinkVisible = !Audio71312.this.blinkVisible;
			}
		}
	});

    /**
     * Moves the seek bar and current time once a second. It posts itself again only while the
     * service is playing, so it stops on its own after a pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both checks matter, because onDestroy clears audioService and onStop clears seekBar
            // while a posted run may still be queued.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            // -1 means the service has no position. The bar is then given -1, which ProgressBar
            // clamps to its minimum, and the time reads "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // The next run is posted on the seek bar view, one second later.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Overridden with an empty body, so the base class behaviour for this hint does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
	 * Gets the name of the analytics event issued by this activity.
	 * @return The event name.
	 */
	private static String getEventName() {
		// Lower-cases "Audio" and joins it to "event" with an underscore, giving "audio_event".
		return (("Audio").toLowerCase() + "_" + ("event"));
	}

	/**
	 * Sets the active and inactive tints and paints the controls with them. A colour of -1 means
	 * the active tint is taken from the toolbar theme's primary colour; any other value is used as
	 * is.
	 */
	private void applyThemeColor(int toolbarColor) {
		// When the toolbar theme attribute is missing, the active tint keeps its previous value.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				this.activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
            this.activeTint = toolbarColor;
		}
        // The inactive tint starts equal to the active one and is replaced by a theme-derived
        // variant of it only when a toolbar theme exists.
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.activeTint);
        }

        ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
		// later switch them to the active tint whenever their mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint,
                    PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint,
                    PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeTint);
		}
	}

	/**
	 * The view is looked up once and cached. onStop does not clear this cache, unlike the title
	 * view and the seek bar.
	 */
	private void setCurrentTimeText(String timeText) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// Stored before the view lookup, so the text survives in the saved state even when the
		// view is not present.
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * Handles a tap on a row by playing that row's track.
	 */
	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry carries the action as its group id and the row position as its item id.
	 * onContextItemSelected reads them back and also handles groups 11 to 19 for download and
	 * playback actions.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The track info entry is offered only when the row's item exists. Without one the
				// header falls back to a generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices without a phone radio.
			if (this.ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request 50 is the system screen for writing settings, opened by requestSettingsPermission.
	 * The result code is not used; the grant is checked again through canWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// When writing is now allowed and a choice is still pending, the flow continues
				// with the storage permission step.
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			}
			else {
				// Writing is still not allowed, so the pending choice is dropped.
				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Playback commands are sent as intents to the service's own
	 * class with the action names the service reports, so they work only once audioService is set.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) { return; }

		Intent playerIntent = null;

		switch (view.getId()) {
		case R.id.play:
			if (this.audioService != null) {
				// Play always hands this activity's list to the service first, replacing whatever
				// queue it held, and then asks it to play the list's current index.
				this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;

                playerIntent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                playerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (this.audioService != null) {
				playerIntent = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());
				startService(playerIntent);
			}
			break;
		case R.id.stop:
			if (this.audioService != null) {
				playerIntent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());
				startService(playerIntent);
			}
			break;
		case R.id.prev:
			// When the service is playing this list, previous and next are forwarded to it.
			// Otherwise only the local selection moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				playerIntent = new Intent(this.audioService.getPreviousAction(), null,
						this, this.audioService.getClass());
				startService(playerIntent);
			}
			else if (this.playlist != null) {
				// The local list moves back one entry, and the rows are redrawn to show the new
				// selection.
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				playerIntent = new Intent(this.audioService.getNextAction(), null,
						this, this.audioService.getClass());
				startService(playerIntent);
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
            // Toggles between sequential and shuffled order and shows a confirming toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
			break;
		default:
			break;
		}
	}

	/**
	 * Reverses the encoding set up in onCreateItemContextMenu: the item id is the row position and
	 * the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackId = item.getItemId();

		// An item id of -1 does not belong to a track row and is left to the base class.
		if (trackId == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		switch (item.getGroupId()) {
		case 6:	// Track Info
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(trackId);
				if (audioItem != null) {
					this.trackInfoItem = audioItem;
					// Shows the progress dialog. Its onPrepareDialog starts the metadata fetch for
					// trackInfoItem, and the result replaces it with dialog 2.
					showDialog(3);
				}
			}
			break;
		case 1:	// Ringtone
			if (this.ringtoneMenuEnabled) {
				// With permission to write settings the flow goes straight on to the storage
				// permission step. Otherwise the user is first sent to the system settings screen,
				// and the choice waits in the pending fields.
				if (canWriteSettings()) {
					setSoundWithPermission(1, trackId);
				}
				else {
					requestSettingsPermission(1, trackId);
				}
			}
			break;
		case 2:	// Notification
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, trackId);
				}
				else {
					requestSettingsPermission(2, trackId);
				}
			}
			break;
		case 3:	// Alarm
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, trackId);
				}
				else {
					requestSettingsPermission(3, trackId);
				}
			}
			break;
		case 4:	// Share
			// Shares a text built from the selected track's title, artist, album, year and, for
			// remote items, its URI. With no usable text the application name is shared instead.
			if (this.shareMenuEnabled) {
				Intent sendIntent = null;

				if (this.playlist != null) {
					audioItem = this.playlist.getItem(trackId);
					if (audioItem != null) {
						String trackTitle = buildListeningText(audioItem);
						if (trackTitle.length() == 0) {
							trackTitle = getString(R.string.listening_to,
									AppInfo.getAppName(this, this.appTitleId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent
								.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		// Downloads the track and plays it afterwards. A PLAY intent for AudioService is wrapped
		// in a PendingIntent and handed to the cache service, which is given it to fire once the
		// download is done.
		case 11:	// Download and Play
		{
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(trackId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code. With flags 0, an intent that
					// matches an existing one under the same code would return that existing
					// PendingIntent with its old extras, so the track index and title could be
					// stale.
					int pendingCode = IdGenerator.next();
					PendingIntent pending;
					Playlist queue = this.playlist;
					String name = track.title;

					// The PLAY intent carries the playlist id and the manager prefix, so the
					// service can tell which list the index refers to.
					Intent intent = new Intent(
							"com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra(
							"com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
							trackId);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
							0);

					if (queue != null) {
						intent.putExtra(
								"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
								queue.id);
					}

					intent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio71312_PlaylistManager.getActionPrefix());

					if (name != null && !name.isEmpty()) {
						intent.putExtra(
								"com.pridetia.quranaudiolengkap30juz.extra.TITLE",
								name);
					}

					// The player needs a way to load the playlist before it starts.
					Intent loadIntent = Audio71312_PlaylistManager.createLoadIntent(
							this, "Audio71312_playlist.json");
					// A second PendingIntent, for the manager's load request on the saved JSON
					// file, lets the service load the playlist before it starts playing.
					intent.putExtra(
                            "com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					pending = PendingIntent.getService(this, pendingCode,
							intent, 0);
					if (pending != null) {
						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY set to true carries the same PendingIntent.
						if (this.cacheService != null) {
                            this.cacheService.download(track.uri, false, true, pending);
						}
						else {
							Intent downloadIntent = new Intent(
                                    "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
                                    "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
									pending);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;
		// Downloads only: AUTOPLAY is false on the intent, and no PendingIntent is passed to the
		// direct call.
		case 12:	// Download
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(trackId);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Live streams and items that cannot be downloaded are skipped without any
					// message.
					if (this.cacheService == null) {
						Intent intent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								track.uri);
						intent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
								false);
						startService(intent);
					}
					else {
						this.cacheService.downloadSimple(track.uri);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; there is no intent fallback here.
		case 13:	// Stop Download
			if (this.playlist != null && this.cacheService != null) {
				AudioItem track = this.playlist.getItem(trackId);
				if (track != null) {
					this.cacheService.cancelDownload(track.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the selected track.
		case 14:
		case 15:	// Play
			playTrack(trackId);

			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this list and the selected row is its
		// current track. A request for any other row is ignored.
		case 16:	// Pause
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}
			break;
		case 17:	// Stop Playback
			if (this.audioService != null && this.playlist != null
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			break;
		// Resets the stored playback position of the track to 0 in the cache service, and seeks to
		// 0 as well when the track is the one currently loaded in the service. The rows are
		// redrawn only when something was reset.
		case 18:	// Remove from cache
			if (this.audioService != null && this.playlist != null) {
				boolean needRefresh = false;

				if (this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress2(this.playlist.getUri(trackId),
								0);
					}
					needRefresh = true;
				}
				else if (this.cacheService != null) {
					this.cacheService.setProgress2(this.playlist.getUri(trackId),
							0);
					needRefresh = true;
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the downloaded file through the bound cache service, or through a DELETE intent
		// when it is not bound.
		case 19:	// Delete downloaded song
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(trackId);
				if (track != null) {
					if (this.cacheService == null) {
						Intent intent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
                                "com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								track.uri);
						startService(intent);
					}
					else {
						this.cacheService.delete(track.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Any handled group reports the event as consumed, even when its guard conditions stopped
		// the action.
		return true;
	}

	/**
	 * Before API 23, writing system settings needs no grant at runtime, so the check passes there.
	 */
	private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	/**
	 * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
	 * one, and PHONE_TYPE_NONE, as on devices with only Wi-Fi, does not.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the screen, restores saved dialog and title state, works out the autoplay requests,
	 * and then either asks the playlist manager for the list or builds it directly from the
	 * resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71312_activity_title);

		// Set custom music controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the music_controls layout. An inflated id of NO_ID keeps the id
		// that the inflated layout declares itself.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		ImageButton imageButton;

		// The play and pause buttons are kept in fields because updatePlayPauseButtons switches
		// their visibility on every state change.
		if (this.playButton == null) {
			imageButton = (ImageButton) findViewById(R.id.play);
			this.playButton = imageButton;
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			imageButton = (ImageButton) findViewById(R.id.pause);
			this.pauseButton = imageButton;
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Player controls
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Shuffle and repeat buttons
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row count never changes the RecyclerView's own size, which lets it skip a layout
		// pass on data changes.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appTitleId == -1) {
			this.appTitleId = AppInfo.getAppNameResId(this);
		}

		// True when the restored state shows that the info dialog was open or that a metadata
		// fetch was pending. It changes the maximum age used for loading the playlist below.
		boolean gettingTrackInfo;

		// Restore the previous state.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored item means the fetch must be redone, because the running task does not
			// survive the recreation.
			this.trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY",
							0);

			// Restore the title text.
			this.statusText = savedInstanceState
					.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			// Restores the refresh spinner state and the expandable flag, which matters when the
			// manager is still busy and nothing is recomputed below.
			this.startProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		// Check if another activity is requesting an autoplay track, or if this
		// was called from a notification.
		boolean fromNotification = false;
		Intent intent = getIntent();

		if (intent != null) {
			// Read only on a fresh launch, so a rotation does not play the requested track a
			// second time.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true, while a launch with the
		// "fromNotification" extra, or any recreation, gives false.
		this.autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is neither loading nor expanding, an expandable list is requested from
		// the JSON file and the refresh item is enabled. A plain list is built at once from the
		// four resource arrays.
		if (!Audio71312_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71312_track_types,
					R.array.Audio71312_track_files);
			if (this.playlistExpandable) {
                this.needRefreshAction = true;
				// The maximum age is 86400000 ms, which is 24 hours, unless the info dialog was
				// open or being prepared, in which case 0 is passed.
				loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// This fixed id is also given to the list in expandPlaylist.
				expander.id = "Audio71312/playlist_496147_504518_71312";

				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio71312_track_files,
						R.array.Audio71312_track_titles,
						R.array.Audio71312_track_descriptions,
						R.array.Audio71312_track_types);

				// Set current shuffle and repeat modes. These may be updated
				// later by a loaded playlist.
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.ownerClassName = getClass().getName();

				// The list built here is shown right away, and refreshPlaylistView also applies
				// autoplay if the service is already connected.
				this.playlist = filled.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy. On a fresh start the expandable flags are recomputed; after a
			// recreation the saved values are kept. The spinner shows while an expansion runs.
			if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71312_track_types,
						R.array.Audio71312_track_files);
			}

			if (Audio71312_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad banner at the top of the screen.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded when the activity is created.
		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes the tints come from the toolbar theme until a palette colour arrives in
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while
	 * metadata loads. Each is created once and then prepared again by onPrepareDialog every time
	 * it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:	// Track info
		{
			LayoutInflater li = LayoutInflater.from(this);

			// The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
			// can reach its fields and its scroll view.
			this.trackInfoView = li.inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							// Both ways of closing the dialog clear the flag, so it is not
							// reopened after a recreation.
							Audio71312.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							Audio71312.this.showingTrackInfo = false;
						}
					})
					.create();
		}
		break;
		case 3:	// Get Metadata AsyncTask progress
		{
			// Indeterminate, because the metadata tasks report no progress.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling interrupts the task, forgets the item so it is not saved, and
					// removes dialog 3 so the next showDialog(3) builds and prepares it again.
					if (Audio71312.this.trackInfoTask != null) {
						Audio71312.this.trackInfoTask.cancel(true);
						Audio71312.this.trackInfoTask = null;
						Audio71312.this.trackInfoItem = null;
						Audio71312.this.removeDialog(3);
					}
				}
			});
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Shows share as an action button when enabled, and keeps the refresh item only for expandable
	 * lists. A spinner asked for earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// Completes a showRefreshAction call that arrived before the menu was created.
			if (this.startProgressPending) {
				showRefreshAction();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load an ad banner at the top of the screen.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata fetch and stops the blinking before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		// Dropping the service reference makes late callbacks, such as a queued progressUpdater
		// run, return early.
		this.audioService = null;
		stopBlinking();

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Each entry that is not handled, including the shuffle entries, is
	 * also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		// The list position is saved first, so restoreListScroll can return to it after the
		// expanded list is shown.
		case R.id.refresh:
			// Save position and selection.
			saveListState();

			// Expand playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.share:
		{
			// The text is taken from the service's now-playing text when it has a track, with the
			// URI appended for remote items. Otherwise it comes from this list's selected item,
			// and finally from the application name.
			String trackTitle = "";

			if (this.audioService != null
					&& this.audioService.hasTrack()) {
				String serviceTitle = this.audioService.getNowPlayingText();
				if (serviceTitle != null
						&& serviceTitle.length() > 0
						&& !serviceTitle.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to,
							serviceTitle);
				}
				// Example: a now-playing text "A" on a remote item with URI "u" gives the
				// listening_to text for "A", a space, then "u".
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += currentItem.uri;
				}
			}
			else if (this.playlist != null
					&& this.playlist.getCurrentIndex() != -1) {
				// Used when the service has no track but this list has a selected index.
				trackTitle = buildListeningText(this.playlist.getCurrentItem());
			}

			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to,
						AppInfo.getAppName(this, this.appTitleId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(sendIntent);
		}
		break;
		// Both shuffle entries apply the mode but leave handled false, so the base class sees the
		// event too.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent playerIntent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(playerIntent);
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

        // A new configuration change will set this again through
        // onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

	/**
	 * Dialog 2 fills its sections from the stored track info texts. Dialog 3 starts the metadata
	 * task that fits the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:	// Track Info
		{
			// Without the showing flag or an inflated view the dialog keeps its previous contents.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView;

				textView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Artist fields
				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
                View line = this.trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				// Each section's heading, rule and text appear together when the value is
				// non-empty and are all hidden otherwise. The same pattern repeats for album,
				// year, stream status and description.
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
                        line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
                        line.setVisibility(View.GONE);
					}
					if (textView != null) {
                        textView.setVisibility(View.GONE);
					}
				}

				// Album fields
				heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
                        line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
                        line.setVisibility(View.GONE);
					}
					if (textView != null) {
                        textView.setVisibility(View.GONE);
					}
				}

				// Year fields
				heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
                        line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
                        line.setVisibility(View.GONE);
					}
					if (textView != null) {
                        textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata fields
				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
                        line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
                        line.setVisibility(View.GONE);
					}
					if (textView != null) {
                        textView.setVisibility(View.GONE);
					}
				}

				// Track description fields
				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
                line = this.trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
                        line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is restored only when a description is present, since that is
						// the section that can make the dialog scroll.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog has been laid out;
							// scrolling earlier would be limited by a layout of zero height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio71312.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
                        line.setVisibility(View.GONE);
					}
					if (textView != null) {
                        textView.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		case 3:	// Get Metadata AsyncTask progress
		{
			// Copied into a final local so the runnables below can use it after the field is
			// cleared.
			final AudioItem current = this.trackInfoItem;

			if (current != null) {
				// Live streams fetch stream metadata unless their URL is the one stored in
				// lastBadHtml, in which case the dialog opens at once with empty metadata.
				if (current.type.isLiveStream()) {
					if (hasNewHtml(current.uri)) {
						this.trackInfoItem = current;
						StreamInfoTask task = new StreamInfoTask(new Audio71312MetadataListener(this, current));
                        this.trackInfoTask = task;
						task.execute(new String[]{current.uri});
					}
					else {
						showTrackInfo(current, TrackMetadata.empty());
					}
				}
				else {
					// Other items read tags with a task chosen by where the file lives:
					// AssetMetadataTask for files bundled as assets, FileMetadataTask for anything
					// else.
					this.trackInfoItem = current;
					TrackInfoCallback listener = new Audio71312TrackInfoLoadedCallback(this, current);
					if (current.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						this.trackInfoTask = task;
						try {
							String url = current.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
							// or empty folder leaves the URI as it is.
							String path = folder != null && !("".equals(folder)) ? folder + "/" + url : url;
							// openFd throws IOException for a missing asset, and also for one
							// stored compressed in the package, which sends the flow to the catch
							// block.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

							// The failure still opens the info dialog, with empty metadata, posted
							// so it runs after the current prepare call has returned.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(
												current,
												TrackMetadata.empty());
									}
								});
							}
						}
					}
					else {
						FileMetadataTask task = new FileMetadataTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{current.uri});
					}
				}
			}
			else {
				// With no item to describe, the progress dialog is removed in a posted runnable,
				// after showDialog has finished with it.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
		break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
	 * always shows the stored choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem subMenuItem = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// OFF and any unlisted mode check the repeat-off entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();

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
				MenuItem subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type that setSoundWithPermission passed in, and the track
	 * comes from pendingPermissionTrack, which stays set until this callback runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults) {
	    switch (requestCode) {
	        case 1: {	// Ringtone
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	        }
	        break;
	        case 2: {	// Notification sound
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        }
	        break;
	        case 3: {	// Alarm sound
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	startSetRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
	            }
	        }
	        break;
	        default:
	        {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	        break;
	    }

	    // The pending choice is cleared after every result, whether granted, denied or of another
	    // request code.
	    this.pendingPermissionType = -1;
	    this.pendingPermissionTrack = -1;
	}

	/**
	 * When the user comes back to an expandable list, the manager's stored status decides what
	 * happens next: EXPANDED starts a new expansion, and SAVED reloads the file with a maximum age
	 * of one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.reset();

			// Other status values leave the list as it is.
			PlaylistStatus status = Audio71312_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending, so a restored non-null item means the
		// fetch must be started again.
		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise nothing is
		// written and onCreate reads the default of 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				this.trackInfoDescription);
		savedInstanceState
				.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		savedInstanceState
				.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service and registers the three local broadcast receivers, each only if
	 * it is not already registered, then draws the controls from the current state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service if it is not yet running.
		Intent intent;
		// The START intent binds with BIND_AUTO_CREATE, which creates the service if needed. The
		// connection callback arrives later, so audioService may still be null when this method
		// returns.
		if (!this.serviceBound && !this.serviceStartRequested) {
			this.serviceStartRequested = true;
			intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
					0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process
		// arrive. The action names must match exactly what the service sends.
		if (this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			// The filters include the default category so that they match the intents these
			// services send.
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
		}

		// Receives the ringtone service's success and error broadcasts.
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
                    "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
		}

		// Receives the playlist manager's results. PlaylistManagerReceiver turns them into list
		// and control updates.
		if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
		}

		// Until the service connects this shows the stopped state, with the seek bar disabled,
		// times at "0:00" and the no-track title.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart in reverse: it saves the list, cancels the background task, unbinds,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// A save is not started while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio71312_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel any AsyncTasks
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind from service
		if (this.serviceBound) {
			// Both flags are reset, so the next onStart binds again.
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStartRequested = false;
		}

		// Unregister receivers.
		if (this.audioServiceReceiver != null) {
            // The fields are cleared as well, which lets onStart register fresh receivers next
            // time.
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
		}

		// Clear cached view references.
		this.trackTitleView = null;
		// These views are looked up again on the next use. The refresh spinner is hidden and any
		// pending start is forgotten.
		this.seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A dominant colour of -1 means no swatch, and the controls bar keeps its background. The
	 * palette item colour then sets the tints, with -1 falling back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int paletteItemColor) {
		if (dominantColor != -1) {
			this.swatchColor = dominantColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColor(paletteItemColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Decided by the shared checker for the "material" parent.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio71312_activity_title);
    }

	/**
	 * If the refresh item does not exist yet, the request is recorded for onCreateOptionsMenu.
	 * Otherwise its action view is expanded at once to show progress.
	 */
	private void showRefreshAction() {
        this.startProgressPending = this.refreshItem == null;
		if (!this.startProgressPending) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	/**
	 * Collapses the spinner and clears any pending start.
	 */
	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressPending = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into list updates. LOADED and EXPANDED adopt the
	 * manager's current list, NOT_LOADED starts an expansion, and ERROR hides the spinner after a
	 * failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service is updated only if it had no
				// queue or held a list matching the old one, so a service playing another list is
				// left alone.
				boolean updateService = Audio71312.this.audioService != null
						&& (Audio71312.this.audioService.getPlaylist() == null
							|| Audio71312.this.audioService.getPlaylist().matches(Audio71312.this.playlist));
				// The modes come from the stored preferences and override whatever the loaded list
				// carried.
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71312_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
                    Audio71312.this.playlist = newPlaylist;
                    Audio71312.this.playlist.repeatMode = loadedRepeatMode;
                    Audio71312.this.playlist.shuffleMode = loadedShuffleMode;

					// this.playlist already refers to the new list here, which syncServicePlaylist
					// relies on when it compares orders.
					syncServicePlaylist(Audio71312.this.playlist);

					// Update the display and controls.
					refreshPlaylistView();
					updateModeIcons();

					// The adopted list is saved back to the JSON file right away.
					savePlaylist();

					// This is done only when the service had no queue or held a list matching the
					// old one.
					if (updateService) {
						Audio71312.this.audioService.setPlaylist(Audio71312.this.playlist);
						Audio71312.this.audioService.startIndex = 0;
					}

					// Update the playback UI, such as the title, time, etc.
					refreshPlaybackUi();

					if (Audio71312.this.audioService != null && isPlayingThisPlaylist()
							&& Audio71312.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so one is built by expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the LOADED branch, without saving, because expandPlaylist already asks
				// the manager to save after expanding.
				boolean updateService = Audio71312.this.audioService != null
						&& (Audio71312.this.audioService.getPlaylist() == null
							|| Audio71312.this.audioService.getPlaylist().matches(Audio71312.this.playlist));
				Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71312_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
                    Audio71312.this.playlist = newPlaylist;
                    Audio71312.this.playlist.repeatMode = loadedRepeatMode;
                    Audio71312.this.playlist.shuffleMode = loadedShuffleMode;

					syncServicePlaylist(Audio71312.this.playlist);

					// Update the display and controls.
					refreshPlaylistView();
					updateModeIcons();

					if (updateService) {
						Audio71312.this.audioService.setPlaylist(Audio71312.this.playlist);
						Audio71312.this.audioService.startIndex = 0;
					}
				}

				// Clear the Refresh progress indicator.
				hideRefreshAction();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name. valueOf throws IllegalArgumentException for
				// a name PlaylistStatus does not declare.
				String errorStatus = intent
						.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// Only ERROR_EXPANDING changes anything: it hides the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records for each track with the files on disk and with the
	 * service's playback state, and reports whether any record changed so the rows can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read without a null check in doInBackground, so it must be set before the task runs.
		 */
		Audio71312 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs off the UI thread and stops early once cancelled. The result is a Boolean that
		 * onPostExecute unboxes.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = this.activity.playlist;
			boolean updateList = false;
			if (list != null
					&& this.activity.cacheService != null) {
				// Both settings are read once, so the whole pass uses one consistent pair of
				// values.
				boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
				// With a service the pass also updates playing, streaming and paused states;
				// without one only the downloaded flags are checked.
				if (this.activity.audioService != null) {
					boolean isPlaying = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service is on another list, no item is current, because
					// AudioItem.empty() stands in for the current item.
					AudioItem currentItem = isPlaying
							? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int counter = this.activity.playlist.size();

					for (int i = 0; i < counter && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (this.activity.cacheService.contains(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								// A record marked downloaded loses the mark when caching is off or
								// its file is gone.
								if (cacheItem.downloaded) {
									if (!(isCachingEnabled
											&& this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										// Saved track no longer exists
										this.activity.cacheService.setDownloaded(url, false);
	                                    updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The record's state says downloaded but the flag does not.
									// The flag is set when the file exists, and the state falls
									// back to NONE otherwise.
									if (isCachingEnabled
											&& this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(url, true);
									}
									else {
										// The file no longer exists.
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
                                    updateList = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started once auto-download is allowed, for
								// tracks that can be downloaded and are not live streams.
								if (isDownloadAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									// Downloading is now allowed.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService
												.downloadSimple(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrent)) {
									// A record still marked playing or streaming that is no longer
									// the current track is set to STOPPED.
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlaying && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService
												.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										this.activity.cacheService
												.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// Neither playing nor paused: the record is left as it is and
									// the flag is not raised.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService
											.setStatus(url, CacheItem.CacheState.PAUSED);
								}
                                updateList = true;
							}
						}
					}
				}
				else {
					// The pass without a service only repairs the downloaded flags, using the same
					// file checks.
					int counter = this.activity.playlist.size();

					for (int i = 0; i < counter && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.activity.cacheService.contains(url)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								// Any record that reaches the end of this body counts as changed;
								// records that need no change leave through continue.
								if (cacheItem.downloaded) {
									if (isCachingEnabled
											&& this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isCachingEnabled
											&& this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.cacheService.setDownloaded(url, true);
									}
									else {
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}
			}
			else {
				if (this.activity.playlist != null) {
					AudioCacheService cacheService =
							this.activity.cacheService;
				}
			}
			return updateList;
		}

		/**
		 * Runs on the UI thread, which is where the adapter may be told to redraw.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			// Nothing is redrawn after a cancel or when no record changed.
			if (!isCancelled() && updateList && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Fills the texts that dialog 2 shows.
        String shoutcast;
        // TrackMetadata.empty() is compared by reference, so only that very object counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "T" with stream title "S" gives "T", two line separators, then "S".
            // An empty stream title leaves just "T".
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
                    : item.title;
            // The stream status lists, one per line: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty here, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog on the UI thread.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata metadata) {
        // The task and the item are cleared at once. The dialog work is posted to the handler, so
        // it runs on the UI thread whichever thread made the call.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // is reset because this is a new track.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    Audio71312.this.trackInfoScrollY = 0;
                    Audio71312.this.showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Plays the selected track.
     * @param trackId The index into the playlist.
     */
    private void playTrack(int trackId) {
        // The index is set on this list first, so the row shows as selected even when no service
        // is available to play it.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackId);
        }

        // The item is looked up through the adapter. Without an adapter, an item or a service,
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackId);
        }
        // The service receives this list, and the play intent names the track by index.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playerIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            playerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackId);
            startService(playerIntent);

            // Clearing the cached view makes the title check in refreshPlaybackUi pass, so the new
            // track's now-playing text replaces the old title.
            this.trackTitleView = null;

            // Not yet bound: the play intent itself is used to bind, and refreshPlaybackUi runs
            // when the connection arrives.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                bindService(playerIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Hands the playlist over to the playing service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a newly loaded list to the service while keeping the service's current track
        // selected in it where it can be found.
        if (this.audioService != null && newPlaylist != null) {
            // A service without a queue simply receives the new list.
            Playlist activeQueue = this.audioService.getPlaylist();
            if (activeQueue != null) {
                Playlist.prepare();

                // Callers have already stored the new list in this.playlist, so this compares the
                // service's queue against the new list.
                if (!activeQueue.hasSameOrder(this.playlist)) {
                    // If the orders differ and the lists do not match, the method returns and the
                    // service keeps its own queue.
                    if (!activeQueue.matches(newPlaylist)) {
                        return;
                    }

                    int index = activeQueue.getCurrentIndex();
                    // The queue's index is trusted only when it points at the item the service is
                    // actually playing. Otherwise the item is looked up in the new list by
                    // identity first, then by URI.
                    if (index == -1 || !AudioItem.areSame(activeQueue.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached when the service had no queue, or when the new list has been aligned with
            // it.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON list. maxAgeMillis is passed through to the manager,
     * and the outcome arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.action.LOAD",
                null, this, Audio71312_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71312_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The current list is handed to the manager through its static setter before the SAVE intent
     * starts, so the manager has a list to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.action.SAVE",
                null, this, Audio71312_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71312_playlist.json");
        Audio71312_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

	/**
	 * Asks the manager to build the list from the four resource arrays and save it afterwards. The
	 * list it receives first carries only the id, source, modes and owner class.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71312.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71312_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Audio71312/playlist_496147_504518_71312";

		// Set current shuffle and repeat modes. These may be updated
		// later by a loaded playlist.
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager starts from this list and fills in the tracks named by the resource ids
		// below.
		Audio71312_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71312_track_files);
		intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71312_track_titles);
		intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71312_track_descriptions);
		intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71312_track_types);
        intent.putExtra(
                "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71312_playlist.json");
        // Makes the manager save the result, which is why the EXPANDED branch does not save again.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
		startService(intent);

		// Shows the spinner, which the EXPANDED broadcast or an ERROR_EXPANDING status hides
		// again.
		showRefreshAction();
	}

    /**
     * Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE". The list
     * position lives in the activity's own preferences file instead (see saveListState).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Attaches the list to the adapter, creating the adapter on first use, then scrolls back to
     * the saved row and applies any pending autoplay.
     */
    private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

        // The adapter is created once and reused; later lists only replace its data.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio71312));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

		// Scrolls to the saved first-visible row, or to row 0 when none was saved.
		restoreListScroll();

		if (this.playlist != null && this.audioService != null) {
			// The same rule as in onServiceConnected applies: the requested track plays only when
			// the service is stopped, or paused on a different list.
			if (this.autoPlayTrack >= 0) {
				boolean playlistsMatch = this.playlist
						.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused()
                        && !playlistsMatch) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// No autoplay is pending; the method returns here and leaves autoPlayFirst false.
				if (!this.autoPlayFirst) {
					return;
				}
				boolean playlistsMatch = this.playlist
						.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| this.audioService.isPaused()
                        && !playlistsMatch) {
					playTrack(0);
				}
			}
            // Reached after either kind of autoplay request has been handled, so neither is tried
            // again.
            this.autoPlayFirst = false;
		}
	}

	/**
	 * Reads the stored repeat mode, with OFF as the default. valueOf throws for a stored name the
	 * enum does not declare.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPrefs();
		return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(
				"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Stored preferences come first. The list's mode, then the service's, then OFF are used only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Stores the choice, then explains why writing settings is needed. OK opens the system screen
     * for this package with request 50; any other button or a cancel drops the choice.
     */
    private void requestSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;

        String message =
                getString(R.string.write_settings_permission_request);
        // One listener serves both buttons, because showPermissionDialog attaches it to OK and
        // Cancel.
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio71312.this.pendingPermissionType = -1;
                                Audio71312.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                Audio71312.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Audio71312.this.pendingPermissionType = -1;
                                Audio71312.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                };

        showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio71312.this.pendingPermissionType = -1;
                Audio71312.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The last step before the sound is set, which needs write access to external storage. Without
     * the grant it explains and asks, or asks directly; the answer arrives in
     * onRequestPermissionsResult, which reads the pending fields.
     */
    private void setSoundWithPermission(int soundType, int trackId) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = trackId;

        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system says one should be shown. Its OK
            // button then makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        Audio71312.this.pendingPermissionType = -1;
                                        Audio71312.this.pendingPermissionTrack = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio71312.this,
                                                new String[]
                                                        {
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                                        },
                                                Audio71312.this.pendingPermissionType
                                        );
                                        return;
                                    }
                                    default:
                                        Audio71312.this.pendingPermissionType = -1;
                                        Audio71312.this.pendingPermissionTrack = -1;
                                        return;
                                }
                            }
                        };

                showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio71312.this.pendingPermissionType = -1;
                        Audio71312.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The sound type doubles as the permission request code.
			ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                            },
                    soundType
            );
            // The pending fields stay set, because the permission callback needs the track.
            return;
        }

        // Access has previously been allowed, so set the sound now.
        switch (soundType) {
			// Sound types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
			// types. Any other value sets nothing.
			case 1:
				startSetRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(trackId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The choice has been carried out, so nothing is left pending.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
    }

    /**
     * Checks the preconditions one by one and shows a toast for the first that fails. Otherwise it
     * asks SetRingtoneService to set the track.
     */
    private void startSetRingtone(int trackId, int ringtoneType) {
		// External storage must be mounted.
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				// An invalid index leaves the item null, which shows the error for the selected
				// item.
				if (this.playlist.isValidIndex(trackId)) {
					audioItem = this.playlist.getItem(trackId);
				}
				if (audioItem != null) {
					// A live stream cannot become a sound; the toast names the sound type that was
					// chosen.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// can still be set without one.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the list's folder and the RingtoneManager
					// type.
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
	                        "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
	                        "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					intent.putExtra(
	                        "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(
						R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name. Only the ringtone, notification and
     * alarm types are accepted.
     */
    private String getSoundTypeName(int soundType) {
		int soundTypeResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			default:
				// Every caller passes one of the three types above.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(soundTypeResId);
    }

    /**
     * True when the service holds a list that matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

	/**
	 * Saves the first fully visible row, the playback state name and the current index to the
	 * activity's own preferences.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			// -1 means no row is fully visible, for example when the list is empty, and 0 is
			// stored instead.
			int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (idx == -1) {
				idx = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor ed;
			if (settings != null) {
				ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", idx);
					// Save playback state.
					if (this.playlist != null) {
						ed.putString("playerState",
								this.playlist.playbackState.name());
						ed.putInt("currentTrack",
								this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Only the row position is read back here; the stored playback state and track are not used by
	 * this method.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int idx = settings.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(idx);
			}
		}
	}

	/**
	 * Moves the bar back to 0 and shows "0:00", looking up the bar again if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Draws the controls from the service. They are live only when the service holds this list;
	 * otherwise everything is reset to the stopped state.
	 */
	private void refreshPlaybackUi() {
        // The bar is looked up again on every call because onStop clears the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar == null) {
            return;
        }

		if (this.audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);

            // The bar's maximum is the service's duration, in the same units as the positions it
            // reports.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is replaced only when none has been set yet or the no-track text is
                // showing, so a title set elsewhere is kept.
                if (this.trackTitleView == null ||
                        this.statusText == null || this.statusText.equals(
                        getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                String timeString;
                int seekPosition = this.audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                int totalSeconds = this.audioService.getDuration();
                setTotalTimeText(totalSeconds != -1 ? TimeFormatter.format(totalSeconds) : "0:00");

                // Starts the once-a-second updates while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            // A fresh listener is installed on each refresh; it only acts while audioService is
            // set.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only drags by the user seek. Changes made by progressUpdater or the position
                    // broadcast arrive with fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }

        // Reached when there is no service or it holds another list.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);

		updatePlayPauseButtons(false);

		setCurrentTimeText("0:00");

		setTotalTimeText("0:00");

		setTrackTitle(getString(R.string.no_track));

		stopBlinking();

		// The rows are redrawn so they drop any playing markers.
		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Both icons follow the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Blinking marks a paused track.
	 */
	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only once the time view has been looked up; the text is then left
	 * visible.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in the
     * active tint, which tells it apart from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                // This drawable stays on the button until another mode sets its own.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle on is shown by the active tint alone; the drawable is left as it was.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                // SHUFFLE leaves the drawable as it is and only changes the tint.
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
            }
            shuffleButton.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Builds the sharing text. Example: title "T", artist "A", no album and year "Y" give "T (A,
	 * Y)". A remote item adds a space and its URI, and the result is wrapped in the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when artist, album or year is present, with commas
				// between the parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// Remote items add their URI so the receiver of the share can open it.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				text = title;
			}
			else {
				// With no title, the URI alone is used; with neither, an empty text is wrapped.
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		// Every path, including a null item, is wrapped in the listening_to format.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * MEDIA_MOUNTED means the storage is present and both readable and writable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Mirrors the service's broadcasts onto the controls, but only while the service holds this
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list are ignored, so they never overwrite this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the service must send a
				// PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(audioState)) {
				// Preparing already shows the pause button and zeroes the position, before sound
				// starts.
				case Preparing:
					if (Audio71312.this.audioService != null) {
						setTrackTitle(Audio71312.this.audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (Audio71312.this.seekBar != null) {
						Audio71312.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the position and clears the title, unless it already shows the
				// no-track text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (Audio71312.this.statusText != null
							&& !Audio71312.this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing does a full refresh, which also restarts the once-a-second updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused keeps the position and blinks the time text.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// The rows are redrawn for every state change, including unlisted states.
				RecyclerView.Adapter adapter =
						Audio71312.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// The bar and the time follow the position the service reports; a missing extra
				// reads as 0.
				if (Audio71312.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					Audio71312.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (Audio71312.this.audioService != null
						&& Audio71312.this.audioService.getState()
							== AudioService.PlaybackState.Stopped
						&& Audio71312.this.statusText != null
						&& !Audio71312.this.statusText.equals(
								getString(R.string.no_track))) {
					// The service has stopped before announcing its new state.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				// An error message is shown in the title line; an error without a message changes
				// nothing.
				String messageText = intent.getStringExtra(
						"com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

    /**
     * Applies the repeat mode to the service and to this list, updates the icon, and stores the
     * mode. getRepeatMode reads the stored value first, so the stored value is the one that counts
     * later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // commit writes synchronously, so the next getRepeatMode call sees the new value.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE",
                        repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's queue, shuffling each when
     * shuffle is turned on, then updates the icon and stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on shuffles this list right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist activeQueue = null;
        if (this.audioService != null) {
            activeQueue = this.audioService.getPlaylist();
        }
        if (activeQueue != null) {
            activeQueue.shuffleMode = shuffleMode;

            // The service's queue is shuffled only when its order differs from this list. When the
            // service shares this list's object, as after onServiceConnected adopts it, the order
            // already matches and it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ||
                        !activeQueue.hasSameOrder(this.playlist)) {
                    activeQueue.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The mode is stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE",
                        shuffleMode.name());

                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves the file name through the cache service and checks that the file exists. A missing
     * service, or a null or empty name, counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener is attached to OK and Cancel and tells them apart by the button value; a
     * separate listener handles dismissal by back or an outside tap.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The playing flag counts only while the service holds this list, so a service playing
        // another list still shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
