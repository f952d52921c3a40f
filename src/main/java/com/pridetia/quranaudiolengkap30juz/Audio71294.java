/*
 * Shows one playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a seek bar, play and pause, previous and next, and shuffle and repeat
 * controls. onCreate either builds the playlist from resource arrays or asks the
 * Audio71294_PlaylistManager service to load or expand it. PlaylistManagerReceiver then installs
 * the result and merges it with whatever the service is already playing. onStart binds the service
 * and registers local broadcast receivers for playback, ringtone and playlist events, and onStop
 * undoes both, so live UI updates arrive only while the screen is started. Track context menus set
 * sounds after a permission chain, share a track, show track metadata in a dialog, and download,
 * delete or rewind tracks through AudioCacheService.
 */
package com.pridetia.quranaudiolengkap30juz;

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
import android.content.res.AssetManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles clicks on the player controls and the item and context-menu callbacks from
 * PlaylistAdapter. defaultEnabled seeds the ringtone, notification, alarm, share and
 * share-as-action flags declared below, so all of them start out true.
 */
public class Audio71294 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Context menu group ids. Each menu item's id carries the track position, and
	 * onContextItemSelected dispatches on the group. For the first three groups it passes the
	 * literal request codes 1, 2 and 3 to the permission helpers, which map them back to ringtone,
	 * notification and alarm.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	/**
	 * onCreateItemContextMenu here adds only the ringtone, notification, alarm, share and info
	 * groups; the groups from here down are only handled in onContextItemSelected.
	 */
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_NOW = 15;
	private static final int GROUP_PLAY_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESTART = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Set in onServiceConnected and set to null in onDestroy. Nearly every method checks it for
	 * null before use, because the binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop so a running reconciliation pass does not outlive the
	 * started state.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The screen's own playlist. When the service's playlist matches it, this reference is
	 * replaced by the service's instance, so both then work on one object.
	 */
	private Playlist playlist;
	/**
	 * Discarded when the cache service disconnects.
	 */
	private CacheSession cacheSession;

	/**
	 * Background color of the music controls, taken from onToolbarSwatchReady when that method
	 * gets a color other than -1.
	 */
	private int swatchColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of track-info dialog 2. It is inflated once in onCreateDialog, filled in
     * onPrepareDialog and read in onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for the sections of dialog 2. Each section is hidden when its string is null or empty.
     * All of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	/**
	 * Stream URI that isNewHtml treats as already seen. When a live stream's uri equals it,
	 * onPrepareDialog skips StreamInfoTask and shows empty metadata. It is volatile so a write
	 * from another thread is visible to the UI thread, and it is kept under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched for progress dialog 3. It is saved as "GettingTrackInfo",
	 * and when restored it forces onCreate to load the playlist with a zero maximum age.
	 */
	AudioItem pendingTrack;
	/**
	 * Metadata task now running for pendingTrack. It is cancelled when dialog 3 is cancelled and
	 * in onDestroy, and cleared in onTrackInfoLoaded.
	 */
	TrackInfoTask infoTask;
	/**
	 * Vertical scroll of the description area in dialog 2. It is captured in onSaveInstanceState
	 * and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be visible. The OK and cancel handlers reset it, and it
	 * gates how onPrepareDialog fills the dialog.
	 */
	boolean showingTrackInfo;
    /**
     * Whether the track resources need expanding by the playlist manager. It chooses the path in
     * onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
	/**
	 * Play-first-track request. It is set only on a fresh launch that did not come from a
	 * notification, and it is consumed once by refreshList or onServiceConnected.
	 */
	private boolean autoPlayPending;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
	 * with the no_track string to decide whether a new title may overwrite it, and it survives
	 * recreation under "StatusText".
	 */
	private String statusText;
	/**
	 * -1 means not yet looked up. onCreate resolves it once, and the share actions use it for the
	 * fallback message.
	 */
	int appNameResId = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * When the service connects, the screen either adopts the service's matching playlist or hands
	 * its own playlist to an idle service, then consumes any pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			// updateUi runs before the playlist reconciliation below, so the seek bar and title
			// first reflect what the service is already doing.
			updateUi();

			if (audioService != null) {
				// When the service is paused on this playlist, the blink timer starts so the
				// current-time label flashes as a paused cue.
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressHandler != null)
							progressHandler.start();
					}
				}
			}

			// Reconciliation needs both sides. An empty or missing service playlist receives ours,
			// while a non-matching non-empty one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance means shuffle, index and state changes made
					// on either side are seen by both. The adapter is rebound to the same object.
					if (playlist.matches(servicePlaylist)) {
						// found a playlist that matches ours, so use it
						playlist = servicePlaylist;
						// Resets startIndex to 0 and turns autostart off, as playTrack does when
						// it hands over a playlist.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
					}
				} else {
					// make sure it shares our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A track index from the launching intent wins over the plain play-first autoplay.
				// Both flags are cleared so a later reconnect does not start playback again.
				// As in refreshList, autoplay never interrupts playback.
				boolean canAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// autoPlayTrack holds the track index from the launching intent's "AutoPlayTrack"
				// extra, or -1 when there is none.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

            // The indicators reflect the persisted modes, which getShuffleMode and getRepeatMode
            // prefer over the playlist's own values.
            updateShuffleIndicator(Audio71294.this.getShuffleMode());
            updateRepeatIndicator(Audio71294.this.getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy sets it to null.
			audioBound = false;
		}
	};

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for AudioCacheService, the object the context menu and CacheSyncTask use directly
     * when it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared index file "audio_cache.dat" is loaded before mergeAndDelete is called
            // with this screen's own cache file name.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71294_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // discard cache session data
            cacheSession = null;
        }
    };

	/**
	 * audioBound turns true only when the connection arrives. audioBindRequested stops onStart
	 * from binding a second time while a bind is still in flight, and onStop clears both flags
	 * after unbinding.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Feature switches for the context menu and the share action. Each starts from defaultEnabled
	 * and is checked both when the menu is built and when an item is chosen.
	 */
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareAsAction = defaultEnabled;

	/**
	 * Runnable run by the BlinkTimer while playback is paused. Each tick flips the current-time
	 * label between visible and invisible, and stopBlinking leaves it visible.
	 */
	private BlinkTimer progressHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ?
					View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label and the second shows it again.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread. Metadata callbacks
	 * use it to move their results onto the UI.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent; -1 means no request.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refresh menu item whose action view is expanded as a busy indicator while a playlist
	 * expands. It is null when the menu has not been created or has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
	 * replay it. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * Polls the service once per second to move the seek bar and the current-time label. It
	 * reposts itself only while isPlaying is true, so a pause or stop ends the loop after the next
	 * tick.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null)
				return;
			// A position of -1 shows "0:00" on the label.
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};
	/**
	 * Views looked up lazily by their setters and cached. onStop forgets trackTitleView and
	 * seekBar so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
    /**
     * Computes "audio" + "_event", that is "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
     * rationale dialog, the system settings screen and the runtime permission prompt. -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that fast taps replace its text instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls. applyThemeColors overwrites these defaults from the
	 * theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Builds the share text for a track. Example: title "T", artist "A", no album, year "Y" gives
	 * "T (A, Y)". A remote item then gets a space and its uri appended, and an item without a
	 * title uses its uri alone. The text is always passed through the listening_to format string,
	 * even when it is empty.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis lists only the parts that are present, separated by ", " and in
				// artist, album, year order.
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum)
							description += ", " + album;
						if (haveYear)
							description += ", " + year;
					} else if (haveAlbum) {
						description += album;
						if (haveYear)
							description += ", " + year;
					} else if (haveYear)
						description += year;
					description += ")";
				}
				// Remote items also carry their uri so the recipient can open the stream.
				if (item.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else {
				// Without a title the description is just the uri, or stays empty when the uri is
				// empty too.
				String path = item.uri;
				if (path != null && path.length() > 0)
					description += item.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

    /**
     * Static so CacheSyncTask can call it from its background thread. It is false when no cache
     * service is bound or the name is empty; otherwise it tests whether the file the cache service
     * maps the name to exists.
     */
    private static boolean isCachedFile(Audio71294 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    /**
     * Second step of the set-as-sound chain, after the write-settings check: it makes sure
     * external storage writing is granted. If the permission is already granted, it runs
     * setAsSound for request code 1, 2 or 3 at once. Otherwise the request goes out, and
     * onRequestPermissionsResult finishes the job using the pending fields stored first.
     */
    private void handlePermission(int requestCode, int trackIndex) {
        Audio71294 activity = Audio71294.this;
        activity.pendingRequestCode = requestCode;
        activity.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio71294.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform reports that no rationale is needed, the permission is requested
            // straight away. Otherwise the user first sees an explanation, and the request is sent
            // only on OK.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(Audio71294.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Reads the request code from the field, not the parameter, so it
                            // sends whatever is still pending when the user answers.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio71294.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio71294.this.pendingRequestCode);
                                break;
                            }
                            // Cancel and any other answer drop the pending request, so a later
                            // permission result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio71294.this.pendingRequestCode = -1;
                                Audio71294.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio71294.this.pendingRequestCode = -1;
                                Audio71294.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio71294.this.pendingRequestCode = -1;
                        Audio71294.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, ok, cancel);
            }
        } else {
            // Permission is already held. Any code other than 1 to 3 does nothing, but the pending
            // fields are still cleared below.
            switch (requestCode) {
                case 1: { // ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // notification
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // alarm
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
     * may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.action.LOAD",
                null, this, Audio71294_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71294_playlist.json");
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completion path for all track-info lookups, and it may be called off the UI thread. It
     * clears the task state at once, then posts work that closes progress dialog 3, fills the
     * trackInfo fields and opens dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem item,
                                   final TrackMetadata metadata) {
        pendingTrack = null;
        infoTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Null and the shared empty metadata object, compared by identity, both mean
                    // nothing came from the stream, so only the item title is shown.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // Example: a non-empty stream title "S" turns the title into the item
                        // title, two line separators, then "S".
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0 ?
                                item.title + eol + eol + metadata.getStreamTitle() : item.title);
                        // A non-zero online value picks the online status string. Listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString((metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                                + eol + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + eol + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Artist, album and year are always blanked here, so their sections in dialog
                    // 2 stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Managed dialog: onCreateDialog builds it once, and onPrepareDialog refills
                    // it on every show.
                    Audio71294.this.showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's playlist, updates the indicator,
     * persists the mode and shows the optional toast. The persisted value is what getShuffleMode
     * returns from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle the playlist
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds an equal playlist, it was already shuffled above.
				// Shuffling it again would reorder it a second time, so only a different service
				// playlist is shuffled separately.
				boolean sharedPlaylist = playlist != null ?
						servicePlaylist.isEqualTo(playlist) : false;
				if (!sharedPlaylist)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
		SharedPreferences prefs = getAudioPreferences();
		SharedPreferences.Editor editor = prefs != null ?
				prefs.edit() : null;;
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * SEQUENTIAL and any other value reset the shuffle icon with the inactive tint. SHUFFLE only
	 * changes the tint to activeColor and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter, and the playlist field
     * is set separately. The mode is persisted under "REPEAT_MODE" for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor = prefs != null ?
				prefs.edit() : null;;
        if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }
		if (notification != null && notification.length() > 0)
			showToast(notification);
	}

	/**
	 * OFF shows the plain repeat icon with inactiveColor, ONE_TRACK shows the repeat-one icon with
	 * activeColor, and ALL_TRACKS shows the plain icon with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					// The later SRC_IN filter replaces this one, so the ALL_TRACKS icon ends up
					// tinted with activeColor.
					repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

			}
		}
	}

	/**
	 * Both buttons report to okListener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only when the service is playing this screen's playlist. In every
	 * other case, including playback of another playlist, the play button shows. The buttons are
	 * looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean current = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(current ?
					View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(current ?
					View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * First step of the set-as-sound chain when system settings are not writable. It stores the
	 * pending request and explains why it is needed. OK opens the system write-settings screen
	 * with request code 50, and onActivityResult continues from there.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
        Audio71294 activity = Audio71294.this;
        activity.pendingRequestCode = requestCode;
        activity.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings entry for this app.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio71294.this.pendingRequestCode = -1;
                        Audio71294.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio71294.this.pendingRequestCode = -1;
                        Audio71294.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio71294.this.pendingRequestCode = -1;
                Audio71294.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, ok, cancel);
    }

	/**
	 * Gives the service a restored playlist while keeping the service's current track in place. A
	 * null service playlist takes the restored one directly. A matching one passes its current
	 * track position across. A non-matching one returns early, and the service keeps playing its
	 * own playlist.
	 */
	private void mergePlaylist(Playlist restoredPlaylist) {
		if (audioService == null || restoredPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// Static preparation call made before the matching and index lookups below.
			Playlist.prepare();
			// When both references are the same object, no index transfer is needed; only the
			// playback state is copied.
			if (servicePlaylist != restoredPlaylist) {
				if (servicePlaylist.matches(restoredPlaylist)) {
					// put current AudioService playlist track in place in restoredPlaylist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise the item is looked up in the restored list, first by
					// equality and then by uri. Example: service index 3 holds a different item
					// than the current one, which sits at 7 in the restored list, so 7 is used.
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem trackInfo = audioService.getCurrentItem();
						index = trackInfo != null ?
								restoredPlaylist.indexOf(trackInfo) : -1;
						if (index == -1 && trackInfo != null)
							index = restoredPlaylist.indexOfUri(trackInfo.uri);
					}
					// An index that is not found (-1) or is out of range leaves the restored
					// playlist's current index unchanged.
					if (restoredPlaylist.isValidIndex(index))
						restoredPlaylist.setCurrentIndex(index);
				} else
					return; // not related to restoredPlaylist
			}
			// Copies the service's state so list rows can show playing or paused for the current
			// track.
			restoredPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(restoredPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Empty or null messages are ignored. The Toast is created once with empty text and then
	 * reused through setText.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * colorPrimary of -1 means the color is resolved from the toolbar theme attribute. If that
	 * theme attribute is missing too, activeColor keeps its previous value. inactiveColor is
	 * derived from activeColor through the same theme, or equals it when there is no theme.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				colorPrimary = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme));
				activeColor = colorPrimary;
			}
		} else
			activeColor = colorPrimary;
		// Shuffle and repeat indicators get inactiveColor below; updateShuffleIndicator and
		// updateRepeatIndicator apply the active tint for the current mode.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, theme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Checks the conditions in order: external storage mounted, a playlist, an item at the index,
	 * not a live stream, then telephony for the ringtone type only. If all pass,
	 * SetRingtoneService does the work and the method returns. Each failing check picks its own
	 * message, which is shown as a long toast.
	 */
	private void setAsSound(int trackIndex, final int ringtoneType) {
		String resUnavailable;
		boolean external = isExternalStorageMounted();
		if (external) {
			boolean hasPlaylist = playlist != null;
			if (hasPlaylist) {
				AudioItem item = playlist.isValidIndex(trackIndex) ?
						playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only the ringtone type needs telephony. Example: a device without phone
						// support can still set a notification or alarm sound.
						boolean canSet = hasTelephony() ||
								ringtoneType != RingtoneManager.TYPE_RINGTONE;
						if (canSet) {
							// set the ringtone
							Intent intent = new Intent(
									this, SetRingtoneService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
							return;
						} else
							resUnavailable = getString(R.string.unable_to_set_ringtone_on_wifi);
					} else {
						// can't set live stream as ringtone
						resUnavailable = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					}
				} else
					resUnavailable = getString(R.string.error_could_not_get_selected_item);
			} else
				resUnavailable = getString(R.string.error_no_playlist);
		} else
			resUnavailable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
		Toast.makeText(this, resUnavailable, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Plays a track only when the adapter has an item at that index and the service is bound;
	 * otherwise only the playlist's current index moves. It requires recyclerView from onCreate.
	 * It hands our playlist to the service and sends a play action carrying TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter whichAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackInfo = whichAdapter != null ?
				(AudioItem) whichAdapter.getItem(trackIndex) : null;
		if (trackInfo != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist); // set AudioService to our playlist (it may have the same playlist, though)
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Forgetting the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If not yet bound, the same play intent is used to bind, and onServiceConnected
				// will run updateUi. Otherwise the UI is refreshed now.
				if (!audioBound) {
					audioBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateUi();
				}
			}
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException. Only setAsSound's failure messages call it.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resName = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resName = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: "
						+ String.valueOf(ringtoneType));
			}
		}
		return getString(resName);
	}

	/**
	 * statusText is stored even when the view is missing, so the text still survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Starts expanding the playlist from the track resource arrays. A fresh playlist with the
	 * fixed id and the current modes is stored with setCurrentPlaylist before the EXPAND intent is
	 * sent. The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.action.EXPAND", null,
					getApplicationContext(), Audio71294_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71294/playlist_496147_504518_71294";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio71294_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio71294_track_files);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio71294_track_titles);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio71294_track_descriptions);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio71294_track_types);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71294_playlist.json");
		// Asks the manager to save the expanded result to the same JSON file that loadPlaylist
		// reads.
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and rebinds it to the current playlist afterwards,
	 * then scrolls to the saved position. If the service is bound, it also consumes the autoplay
	 * request using the same rule as onServiceConnected. If the service is not yet bound, the
	 * flags are left for onServiceConnected.
	 */
	private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter rvAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio71294);
            recyclerView.setAdapter(rvAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position.
        restoreScrollPosition();

        // On a fresh onCreate the service is not bound yet, because binding starts in onStart, so
        // this block is then skipped and onServiceConnected handles autoplay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sharedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() &&
                        !sharedPlaylist) {
                    // paused, but this is a new playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sharedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() &&
                        !sharedPlaylist) {
                    // paused, but this is a new playlist
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, which is separate from
     * getPreferences, where the list scroll position is kept.
     */
    private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Because loadRepeatMode falls back to OFF when nothing is stored, the playlist and service
	 * fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            mode = playlist != null ?
                    playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: the stored value, or SEQUENTIAL by default, comes before
	 * the playlist's or the service's mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            mode = playlist != null ?
                    playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
	}

	/**
	 * valueOf needs the stored string to be an exact RepeatMode name, as written by setRepeatMode
	 * with mode.name().
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ?
			Playlist.RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * The stored "PLAYLIST_MODE" string must be an exact ShuffleMode name, as written by
	 * setShuffleMode.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
        return prefs != null ?
			Playlist.ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to 0, the top of the
	 * list.
	 */
	private void restoreScrollPosition() {
		// Access the device storage for the remembered list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Retrieve the saved list position (default to 0) and move to it
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
    }

	/**
	 * Stores the first fully visible row, or 0 when there is none such as in an empty list. It
	 * also stores the playlist's playback state and current index. Nothing is saved before
	 * layoutManager exists.
	 */
	private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ?
                    prefs.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // save playlist state
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }

	}

	/**
	 * The service counts as playing this screen's playlist when its playlist matches ours,
	 * whatever its playback state is.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

    /**
     * The WRITE_SETTINGS grant only exists from API 23 (M); on older releases writing is always
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else
            can = true;
        return can;
    }

    /**
     * Phone support is assumed when no TelephonyManager is available. Only a reported
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyEnabled = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephonyEnabled;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before onCreateOptionsMenu has
     * run, it only sets refreshPending for replay.
     */
    private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	/**
	 * Always clears refreshPending, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	/**
	 * Rebuilds the player area from the service. When bound to our playlist it enables the seek
	 * bar, shows duration, position and title, starts the one-second poll while playing and
	 * installs the seek listener. Otherwise it disables everything, resets times to "0:00", shows
	 * the no_track title, stops blinking and redraws the list.
	 */
	private void updateUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none is shown
					// yet or it still reads no_track, so titles set from broadcasts are kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Position and duration of -1 both display as "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int trackDuration = audioService.getDuration();
					setTotalTime(trackDuration != -1 ?
							TimeFormatter.format(trackDuration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act. The service seeks only while it plays our playlist, but the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							String position = TimeFormatter.format(progress);
							setCurrentTime(position);
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) { }
					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is stored with setCurrentPlaylist before the SAVE intent is sent, and the
	 * result comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.action.SAVE", null,
					this, Audio71294_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71294_playlist.json");
		Audio71294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing until the current-time view has been looked up. After stopping the timer the
	 * label is forced visible, because a tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (progressHandler != null && currentTimeView != null) {
			progressHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as -1 for a row with no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the track position for onContextItemSelected. Track info is offered only
	 * for an existing item, and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackInfo = playlist.getItem(position);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.title);
				menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled)
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names read from a resource array, used by AndromoActivity to work out this screen's
	 * parent.
	 */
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. If writing is now allowed, the storage-permission step resumes
     * with the stored request; otherwise the request is dropped. All codes are still passed to
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handlePermission(pendingRequestCode, pendingTrackIndex);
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
	 * Handles the player controls. Play, pause and stop need a bound service. Previous and next go
	 * to the service only while it plays our playlist; otherwise they just move our playlist's
	 * current row.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null)
				return;
			// The play action always plays this screen's playlist, from its current index or from
			// 0 when there is no playlist.
			audioService.setPlaylist(playlist); // set AudioService to our playlist (it may have the same playlist, though)
			audioService.startIndex = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			analyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null)
				return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(pauseIntent);
		} else if (id == R.id.stop) {
			if (audioService == null)
				return;
			Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(stopIntent);
		} else if (id == R.id.prev) {
			// With the service on another playlist, moving our own current index only changes
			// which row is marked; no playback starts.
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(previousIntent);
			} else {
				if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the persisted one.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
	}

	/**
	 * The item id is the track position set when the menu was built. An id of -1 or an unknown
	 * group goes to super. Every handled group returns true, even when its preconditions fail and
	 * nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Set-as-sound chain: without write-settings permission, requestSettingsPermission
				// runs first and resumes through onActivityResult. handlePermission then checks
				// storage permission before setAsSound. The alarm and notification groups below
				// follow the same path with codes 3 and 2.
				case GROUP_RINGTONE: {
					if (this.ringtoneEnabled) {
                        if (canWriteSettings())
                            handlePermission(1, position);
                        else
                            requestSettingsPermission(1, position);
					}
					break;
				}
				case GROUP_NOTIFICATION_SOUND: {
					if (this.notificationEnabled) {
                        if (canWriteSettings())
                            handlePermission(2, position);
                        else
                            requestSettingsPermission(2, position);
                    }
					break;
				}
				case GROUP_ALARM_SOUND: {
					if (this.alarmEnabled) {
                        if (canWriteSettings())
                            handlePermission(3, position);
                        else
                            requestSettingsPermission(3, position);
					}
					break;
				}
				// Shares describeTrack's text for the selected item. A missing playlist or item
				// shows an error toast instead, and no chooser opens.
				case GROUP_SHARE: {
					boolean canShare = this.shareEnabled;
					if (canShare) {
						String message = "";
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null) {
								message = describeTrack(selectedItem);
								// Falls back to the listening_to text with the app name when the
								// description comes out empty.
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								// create the send intent
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				// The lookup itself starts in onPrepareDialog(3), which reads pendingTrack, so the
				// field is set before the progress dialog is shown.
				case GROUP_INFO: {
					if (playlist != null) {
						final AudioItem trackInfo = playlist.getItem(position);
						if (trackInfo != null) {
							pendingTrack = trackInfo;
							showDialog(3); // progress dialog
						}
					}
					break;
				}
				// Acts only on the track the service is playing from our playlist; any other row
				// is ignored.
				case GROUP_PLAY_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(position);
						if (currentPlaylist && isCurrentTrack) {
                            audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case GROUP_STOP: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(position);
						if (currentPlaylist && isCurrentTrack) {
                            audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// For the service's current track, playback seeks to 0 and the cached progress is
				// reset. For any other track only the cached progress is reset, which needs a
				// bound cache service. The list is redrawn only when something changed.
				case GROUP_RESTART: {
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentTrack = playlist.isCurrentIndex(position);
						boolean updateSlider = false;
						if (currentPlaylist && isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0); // rewind to beginning
							updateSlider = true;
							if (cacheService != null)
								cacheService.setProgress2(
									playlist.getUri(position), 0);
						} else {
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(position), 0);
								updateSlider = true;
							}
						}
						if (updateSlider) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// A bound cache service downloads directly. Otherwise an intent to
				// AudioCacheService starts the download with autoplay off. Items that are not
				// downloadable and live streams are skipped.
				case GROUP_DOWNLOAD: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() &&
								!selectedItem.type.isLiveStream()) {
							Intent intent;
							if (this.cacheService != null) {
								this.cacheService.downloadSimple(selectedItem.uri);
								intent = null;
							} else {
								// Need to use intent service.
								intent = new Intent(
										"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
										false);
							}
							if (intent != null)
								startService(intent);
						}
					}
					break;
				}
				case GROUP_CANCEL_DOWNLOAD: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null)
							this.cacheService.cancelDownload(selectedItem.uri);
					}
					break;
				}
				// Same bound-or-intent choice as the download group, with the DELETE action.
				case GROUP_DELETE: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null) {
							Intent intent;
							if (this.cacheService != null) {
								// Use this if bound to local service.
								this.cacheService.delete(selectedItem.uri);
								intent = null;
							} else {
								// Need to use intent service.
								intent = new Intent(
										"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
										selectedItem.uri);
							}
							if (intent != null)
								startService(intent);
						}
					}
					break;
				}
				// Both play groups start the track through playTrack, the same path as a row tap.
				case GROUP_PLAY:
				case GROUP_PLAY_NOW: {
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Downloads a track and starts playback when it is ready. A PLAY intent for
				// AudioService carries the track index, player type 0, playlist id, the manager
				// action prefix, the title, and a PendingIntent that reloads the saved playlist
				// file. That PLAY intent is wrapped in a PendingIntent that the cache service
				// fires when the download finishes.
				case GROUP_DOWNLOAD_AND_PLAY: {
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() &&
								!selectedItem.type.isLiveStream()) {
							// Generate a pending intent that will start the
							// playlist when this item has been downloaded.
							int requestCode = IdGenerator.next();
							// This local copy shadows the field for the rest of the block.
							Playlist playlist = this.playlist;
							String title = selectedItem.title;
							Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
									null, this,
									AudioService.class);
							serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
									position);
							serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
									0);
							if (playlist != null)
								serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
										playlist.id);
							serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
									Audio71294_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty())
								serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
							Intent loadIntent = Audio71294_PlaylistManager.
									createLoadIntent(this, "Audio71294_playlist.json");
							// Each PendingIntent gets a fresh request code from
							// IdGenerator.next(), so it is not matched with an earlier
							// PendingIntent built from an equal intent.
							serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											IdGenerator.next(), loadIntent, 0));
							PendingIntent playIntent = PendingIntent.getService(this,
									requestCode, serviceIntent, 0);
							if (playIntent != null) {
								// Tell AudioCacheService to download the file and
								// start the playlist when it's ready.
								if (this.cacheService != null) {
									// The bound service receives the PendingIntent with the
									// autoplay flag set; the intent path passes the same values as
									// AUTOPLAY and AUTOPLAY_INTENT extras.
									this.cacheService.download(selectedItem.uri,
											false, true, playIntent);
								} else {
									// Need to use intent service.
									Intent cacheIntent = new Intent(
											"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
											selectedItem.uri);
									cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
											playIntent);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the screen: inflates the music controls, wires the buttons, builds the list,
	 * restores saved state, and reads the autoplay request from the intent. It then obtains the
	 * playlist either synchronously from resources or asynchronously from the playlist manager.
	 * Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71294_activity_title);

		// The music controls are optional. setInflatedId(View.NO_ID) lets the inflated layout keep
		// its own root id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

		// recyclerView is assumed to exist in the layout; later methods use it without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean showTrackInfo = false;
		// Restores the track-info dialog state, status text and refresh flags saved by
		// onSaveInstanceState.
		if (bundle != null) {
			showTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			// A lookup that was in flight counts as showing track info, which makes the playlist
			// load below use a zero maximum age.
			if (pendingTrack != null)
				showTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// Restore saved status text
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Autoplay requests are honoured only on a fresh creation. Example: an "AutoPlayTrack"
			// extra of 5 gives 5 on first launch but -1 after a rotation, so recreation never
			// restarts playback.
			autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Don't autoplay when entering from notification
		autoPlayPending = bundle == null && !fromNotification;

        // When the manager is idle, the screen decides here how to get its playlist. When the
        // manager is busy, its broadcast will deliver the playlist later.
        if (!Audio71294_PlaylistManager.isLoadingOrExpanding(this)) {
            // Will it be an expandable playlist?
            playlistExpandable = Playlist.
                    isExpandable(this, R.array.Audio71294_track_types,
                            R.array.Audio71294_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the stored playlist.
                long maxAgeMillis = showingTrackInfo || showTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                // A maximum age of 0 is used while track info is showing; otherwise a stored
                // playlist up to one day old is accepted. Either way the result arrives through
                // PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                // The playlist resources have no links to expand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same fixed playlist id as expandPlaylist, so playlists built either way can be
                // recognised as the same one.
                expander.id = "Audio71294/playlist_496147_504518_71294";
                Playlist.PlaylistExpander resourceExpander = expander.
                        // playlist resource array IDs
                                fromResources(this, R.array.Audio71294_track_files,
                                R.array.Audio71294_track_titles, R.array.Audio71294_track_descriptions,
                                R.array.Audio71294_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                // The service is not bound yet at this point, so refreshList only fills the list,
                // and autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // Playlist manager is active.

			// Set playlistExpandable on first creation only.
			if (bundle == null) {
				// After recreation the saved flags from the bundle are kept; only a first creation
				// recomputes them.
				playlistExpandable = Playlist.
					isExpandable(this, R.array.Audio71294_track_types,
						R.array.Audio71294_track_files);
				needRefreshAction = playlistExpandable;
			}
            // Shows the busy indicator for an expansion that is already running.
            if (Audio71294_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		LinearLayout layout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // -1 asks applyThemeColors to resolve the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog, built around trackInfoView; its OK and cancel handlers clear
     * showingTrackInfo. Id 3 is the indeterminate progress dialog shown while metadata loads. Any
     * other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
				builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}
			case 3: {

				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the task and removes the dialog,
						// so the next showDialog(3) builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Shows share as an always-visible action when shareAsAction is set, or removes it. The
	 * refresh item is kept only for playlists that need it, and a spinner requested before the
	 * menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			// add a share icon to the options menu
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// make sure the share option isn't in the menu
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and false to AndromoActivity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the banner ad into contentAdLayout when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Cancels the metadata task, drops the service reference and stops blinking; unbinding and
	 * unregistering happen in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so they are also passed to super. The repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String message = "";
				// With a track loaded in the service, the message uses the service's now-playing
				// text, unless it is empty or reads no_track, and appends the uri for remote
				// items. Example: title T of a remote item gives listening_to(T), a space, then
				// the uri.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							! title.equals(getString(R.string.no_track)))
						message += getString(R.string.listening_to, title);
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.isRemote()) {
						if (message.length() > 0) message += " ";
						message += trackInfo.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without service playback, the playlist's current item is described instead,
					// via describeTrack.
					AudioItem trackInfo = playlist.getCurrentItem();
					message = describeTrack(trackInfo);
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// The scroll position is saved before expanding, so refreshList can return to it when
			// the expanded playlist arrives.
			case R.id.refresh:
                saveScrollPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
                break;
            }
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
                break;
            }
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
                break;
            }
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		this.retainingInstance = false;
	}

	/**
	 * For id 2, fills each section of the info dialog and hides any whose text is empty. For id 3,
	 * starts the right metadata task for pendingTrack: stream info for live streams, asset or file
	 * metadata otherwise. With no pending track, a failure runnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
							this.trackInfoTitle : getString(R.string.track_has_no_title));
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, trackInfoShoutcast and description sections each toggle
				// their heading, divider line and text together.
				boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
				if (hasArtist) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
				if (hasAlbum) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
				if (hasYear) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
				if (hasShoutcast) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
				if (hasDescription) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Scroll to previous position
						final ScrollView scrollview = (ScrollView)
								this.trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the restored description has been
						// laid out; scrolling earlier would have no content height to scroll
						// within.
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml gets empty metadata right away, so the
					// dialog shows just the title.
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						final Audio71294MetadataTrackListener callback = new Audio71294MetadataTrackListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, TrackMetadata.empty());
					}
				} else {
					pendingTrack = item;
					final TrackInfoCallback callback = new Audio71294TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;
						try {
							AssetManager assetManager = getAssets();
							String path = item.uri;

							// Asset paths are relative to the playlist folder. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor afd = assetManager.openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (uiHandler != null)
								uiHandler.post(new NoTrackInfoRunnable(this, item));
						}
					} else {
						// Items that are neither live streams nor assets are read by
						// FileMetadataTask from their uri.
						FileMetadataTask task = new FileMetadataTask(callback);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else if (uiHandler != null)
				uiHandler.post(new TrackInfoFailedRunnable(this));
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes, so the menu
	 * agrees with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu modeMenu = mode.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selection = modeMenu.findItem(id);
                if (selection != null)
                    selection.setChecked(true);
            }
        }

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                switch (repeat) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
				MenuItem selection = modeMenu.findItem(id);
				if (selection != null)
					selection.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from handlePermission. An empty result array means the request was
	 * cancelled. On a grant the stored track index goes to setAsSound. The pending fields are
	 * cleared afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * For expandable playlists, picks up the manager's saved status when the screen returns:
	 * EXPANDED expands again, and SAVED reloads the file if it is under a day old. Any other
	 * status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71294_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				// Try loading playlist stored on disk.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	 * Sets the flag before returning the base class's retained object; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's live scroll offset is read here because trackInfoScrollY is otherwise only
	 * updated on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// Saves whether a spinner is still owed, so onCreateOptionsMenu can replay it after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save current status text
        outState.putString("StatusText", statusText);
    }

	/**
	 * Reads the player type, binds AudioService once with a START intent, and registers the three
	 * local receivers if they are not registered. updateUi then shows the state until the
	 * connection callback refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Read shared preferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to AudioService.
		if (! audioBound && ! audioBindRequested) {
			// The flag is set before bindService so that another onStart before the connection
			// arrives does not bind twice.
			audioBindRequested = true;
			Intent startIntent = new Intent(
					"com.pridetia.quranaudiolengkap30juz.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			// Bind to the service.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the AudioService broadcast receiver,
		// listening for service state changes.
		if (audioReceiver == null) {
			// Playback broadcasts from AudioService; AudioServiceReceiver ignores them unless the
			// service is on our playlist.
			IntentFilter broadcastFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
			}
		}

		// Set up broadcast receiver for set ringtone intent service
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		// Set up broadcast receiver for playlist manager intent service.
		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter broadcastFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
			}
		}

		updateUi(); // Update UI.
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds the service, unregisters all three receivers, forgets the cached
	 * views and hides the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save playlist.
			if (! Audio71294_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect the audio service.
		if (audioBound) {
			// Both flags are cleared, so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// Disconnect the service state receiver.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Disconnect the set ringtone intent service receiver.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Disconnect the playlist manager intent service receiver.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forget the cached views.
		trackTitleView = null;
		// These views are looked up again after a restart, as the setters do when their field is
		// null.
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A color of -1 means no swatch and leaves the controls' background unchanged. colorPrimary
	 * goes to applyThemeColors, which treats -1 as a request to resolve it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int colorPrimary) {
		if (color != -1) {
			this.swatchColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.swatchColor);
		}
		applyThemeColors(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the player area. Each broadcast is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
					"com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.PlaybackState value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the seek bar, time and buttons and blanks the title unless it
					// already reads no_track.
					case Stopped: {
						// playback was stopped; 
						// or we haven't started playback
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the pause button and resets progress before the track has a
					// duration.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// Playing runs the full updateUi, which also starts the one-second progress
					// poll.
					case Playing: {
						updateUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused starts the blink timer; the Playing and Stopped branches stop it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (progressHandler != null) {
							progressHandler.start();
						}
						break;
					}
				}

				// update progress to playing or not playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows show per-track playing state, so every state change redraws the list.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// update playing progress
				if (seekBar != null) {
					// Position updates apply only when the seek bar has been looked up, meaning
					// after updateUi has run.
					int position = intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionString = TimeFormatter.format(position);
					setCurrentTime(positionString);
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Got new "Now playing..." text.
				String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				String titleText;
				// Empty text shows no_track. Example: while the service is stopped and the title
				// already reads something other than no_track, new text is replaced by an empty
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					titleText = getString(R.string.no_track);
				else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								! statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					titleText = nowPlayingText;
				}
				setTrackTitle(titleText);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				// Error messages from the service replace the title; a null message leaves it
				// unchanged.
				String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager. LOADED and EXPANDED adopt the new playlist with
	 * the persisted modes, merge it with the service and refresh the list. NOT_LOADED starts an
	 * expansion instead. An ERROR carrying ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist field is replaced, because afterwards matches would
                // compare against the new playlist. A service with no playlist also counts as
                // playing the original.
                boolean serviceIsPlayingOriginalPlaylist = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                        false;

				// The modes are read before replacement, because getRepeatMode and getShuffleMode
				// can fall back to the playlist field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71294_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist transfers the service's current track to the new playlist
					// before the list is redrawn.
					mergePlaylist(playlist);
					refreshList();
                    updateShuffleIndicator(Audio71294.this.getShuffleMode());
                    updateRepeatIndicator(Audio71294.this.getRepeatMode());
                    savePlaylist();

					// Only a service that was on the old playlist, or on none, is moved to the new
					// one; a service playing another screen's playlist keeps it.
					if (serviceIsPlayingOriginalPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (progressHandler != null)
									progressHandler.start();
							}
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand new playlist.
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Tell audio service to use the new playlist.
				boolean serviceIsPlayingOriginalPlaylist = audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) :
                        false;

				// Same adoption as the loaded case, without the save and the updateUi call,
				// followed by hiding the spinner.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71294_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
                    updateShuffleIndicator(Audio71294.this.getShuffleMode());
                    updateRepeatIndicator(Audio71294.this.getRepeatMode());

					if (serviceIsPlayingOriginalPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71294.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
				// UI.
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}

	/**
	 * Background pass that reconciles the cache index with the files on disk and with the
	 * service's playback state, returning whether any entry changed. Its activity field must be
	 * set before execute. Cancellation is checked before each track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio71294 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// cacheOnPlay gates whether downloaded flags may stay set; cacheOnDownload gates
				// starting queued downloads.
				boolean cacheOnPlay = CacheSettings.isCacheEnabled();
				boolean cacheOnDownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean sharedPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, the comparison target is
					// AudioItem.empty(), so no row is treated as the service track.
					AudioItem serviceTrack = sharedPlaylist ?
							this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					for (int pos = 0; pos < trackCount; ++pos) {
						if (isCancelled()) break;
						AudioItem item = this.activity.playlist.getItem(pos);
						if (item != null) {
							String hashKey = item.uri;
							// isServiceTrack is measured against AudioItem.empty() when the service
							// is on another playlist, so then it only counts with sharedPlaylist
							// also true.
							boolean isServiceTrack = item.isSameAs(serviceTrack);
							// Make sure the cache index matches the files on disk.
							if (this.activity.cacheService.contains(hashKey)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(hashKey);
								// A downloaded flag survives only while caching is on and the file
								// still exists; otherwise it is cleared.
								if (cacheItem.downloaded) {
									if ((!cacheOnPlay || !Audio71294.isCachedFile(
											this.activity, cacheItem.fileName)
											) ) {
										this.activity.cacheService.setDownloaded(hashKey, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state without the flag gets the flag
									// back when its file is present and caching is on; otherwise
									// it drops to NONE.
									if ((cacheOnPlay && Audio71294.isCachedFile(
											this.activity, cacheItem.fileName)
											) ) {
										this.activity.cacheService.setDownloaded(hashKey, true);
									} else {
										this.activity.cacheService.setStatus(hashKey,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// This state is read from the cacheItem fetched above, after the
								// setDownloaded or setStatus calls that may have run.
								CacheItem.CacheState cacheState = cacheItem.state;
								/*
								Queued to download?
								*/
								if (cacheOnDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued entries start downloading only when auto-download is
									// on and the item is downloadable and not a live stream.
									if (item.isDownloadable() &&
											!item.type.isLiveStream()) {
										this.activity.cacheService.downloadSimple(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// An entry marked PLAYING or STREAMING that is not the
									// service's current track on the shared playlist is reset to
									// STOPPED.
									if (!sharedPlaylist || !isServiceTrack) {
										// can't be playing
										this.activity.cacheService.setStatus(hashKey,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							/*
							Next, check if what's being played is in sync
							with the audio service.
							*/
							if (sharedPlaylist && isServiceTrack) {
								// The service's current track gets STREAMING or PLAYING while
								// playing, or PAUSED while paused. A stopped service leaves its
								// status untouched.
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(hashKey,
												CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setStatus(hashKey,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(hashKey,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the file checks run; playing states are left as
					// they are.
					int trackCount = this.activity.playlist.size();
					for (int pos = 0; pos < trackCount; ++pos) {
						if (isCancelled()) break;
						AudioItem item = this.activity.playlist.getItem(pos);
						if (item != null) {
							String hashKey = item.uri;
							if (this.activity.cacheService.contains(hashKey)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(hashKey);
								// A downloaded entry whose file is still present needs no change,
								// and continue skips the changed flag.
								if (cacheItem.downloaded) {
									if (!cacheOnPlay || !Audio71294.isCachedFile(
											this.activity, cacheItem.fileName)
											) {
										this.activity.cacheService.setDownloaded(hashKey, false);
									} else
										continue;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheOnPlay && Audio71294.isCachedFile(
											this.activity, cacheItem.fileName)
											) {
										this.activity.cacheService.setDownloaded(hashKey, true);
									} else {
										this.activity.cacheService.setStatus(hashKey,
												CacheItem.CacheState.NONE);
									}
								} else
									continue;
								// Reached only when one of the two reconcile branches changed the
								// entry.
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() { }
		/**
		 * The list is redrawn only for a pass that finished uncancelled and changed something, and
		 * only while the RecyclerView exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
					}
		}
	}
}
