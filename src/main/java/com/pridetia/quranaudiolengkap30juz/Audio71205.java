/*
 * Shows one audio playlist in a RecyclerView and runs a control bar with play, pause, previous,
 * next, seek, shuffle and repeat, while playback itself runs in AudioService, reached through a
 * bound ServiceConnection and intents. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio71205_PlaylistManager, which hands the result
 * back through a static holder and a local broadcast. Broadcasts from the audio service drive the
 * seek bar, title text and play/pause buttons, and a per-track context menu offers info, sharing,
 * setting a ringtone, notification or alarm sound, downloads and position resets. Binding and
 * receiver registration happen in onStart and are undone in onStop. Shuffle and repeat modes
 * persist in a named SharedPreferences file, and the list scroll position persists in the
 * activity's own preferences.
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
import android.graphics.Color;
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
 * The activity passes itself as the click, item-click and context-menu listener; refreshList hands
 * `this` three times to the PlaylistAdapter constructor, so these interfaces must stay implemented
 * here.
 */
public class Audio71205 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice, and onStop nulls them after unregistering.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate before any receiver is registered; all three receivers go through it,
	 * so they only see broadcasts sent in-process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the last text given to setTrackTitle, even when the title view is absent; it is saved
	 * under "StatusText", restored in onCreate, and compared with the no_track string to decide
	 * whether the title may be overwritten.
	 */
	private String statusText;

	private static boolean enabledByDefault = true;
    /**
     * Used by isParentReachable to ask whether the parent activity named in resources can be
     * reached.
     */
    private static AndromoActivity.ParentChecker activityHelper =
            new AndromoActivity.ParentChecker();

	// track information (should persist across orientation changes and such)
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and
	 * cleared when the fetch ends, fails or is cancelled. It is parcelled across recreation, and a
	 * restored non-null value counts as an open info dialog in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata AsyncTask, kept so the progress dialog's cancel handler and onDestroy
	 * can cancel it.
	 */
	TrackInfoTask trackInfoLoader;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState and
     * applied by a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
	/**
	 * URI of the last live stream whose metadata request failed with ERROR_BAD_HTML or
	 * ERROR_CONTENT_TYPE; isNewBadHtml compares against it so that stream is not queried again.
	 * Declared volatile so a write from a callback thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

    /**
     * Together with pendingPermissionTrack, remembers which sound action (a SET_* group id) and
     * track index await a permission; -1 in either means no request is pending. The type also
     * serves as the requestPermissions request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

	/**
	 * True when the track resource arrays need expanding by the playlist manager; it decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first place that
	 * can start playback (service connection or refreshList) consumes it and sets it false.
	 */
	private boolean autoPlayOnStart;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and it is saved so a
     * recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

    /**
     * -1 until onCreate asks AppInfo for the app name resource; share text falls back to that name
     * when nothing better is known.
     */
    int defaultNameResId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; null otherwise, which makes
     * showRefreshAction record a pending request instead.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
	 * can expand the action view once the item is available.
	 */
	private boolean refreshPending;
	/**
	 * True when the playlist comes from the playlist manager, which keeps the refresh item in the
	 * options menu.
	 */
	private boolean needRefreshAction;

	// the currently shown playlist
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheListener;

	/**
	 * These control views are looked up lazily and cached; the seek bar and title are nulled in
	 * onStop and the title also in playTrack so the next use finds them again.
	 */
	private SeekBar musicControlSeekBar;
	private TextView musicControlsCurrentTimeText;
	private TextView musicControlsTotalTimeText;
	private TextView musicControlsTrackTitleText;

	private ImageButton musicControlsPlayBtn;
	private ImageButton musicControlsPauseBtn;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast so repeated taps on the shuffle or repeat indicator replace
	 * the message text instead of queueing several toasts.
	 */
	private Toast toast = null;

    /**
     * Colors for the control bar; accentColor and iconTint start as a mostly opaque white (alpha
     * 0xDF) until applyThemeColors derives them from the theme or toolbar swatch.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;

	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect;
	 * serviceStartRequested is true from a bindService call until onStop, so onStart and playTrack
	 * do not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    /**
     * Current phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    // this activity's Handler (used to post work to the UI thread)
    private final Handler handler = new Handler();

    // the display rotation seen in onCreate
    private int displayRotation = -1;

    // if not -1, the track to play once the service is connected
    private int autoPlayTrackIndex = -1;

    /**
     * Builds the share text for a track as the listening_to string wrapped around a description.
     * With a title, any of album, artist and year are appended in brackets in that order, comma
     * separated: title "T", album "A", no artist, year "Y" gives "T (A, Y)". Remote tracks get a
     * space and their URI appended. Without a title the URI alone is used, and a null track or one
     * lacking both gives an empty description argument.
     */
    private String describeTrack(AudioItem track) {
        String trackDesc = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                // if title is absent, fall back to the URI
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    trackDesc = track.uri;
            } else {
                // title is present, keep it
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // check if any metadata items are present
                if (hasAlbum || hasArtist || hasYear) {
                    // Only the first present field is written without a leading comma, which is
                    // why each branch starts from a different field.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // remote tracks also get their URI appended
                if (track.isRemote()) {
                    trackDesc = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    trackDesc = title;
                }
            }
        }

        // Whatever trackDesc holds is formatted into the listening_to resource string rather than
        // returned bare.
        return getString(R.string.listening_to, trackDesc);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main as this activity's layout.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the control buttons and list, restores track-info and refresh state from the bundle,
	 * decides whether a track must autoplay, and then either builds the playlist from resources,
	 * asks the playlist manager to load it, or waits for a manager that is already working.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71205_activity_title);

        // The control bar comes from a ViewStub; with NO_ID as the inflated id, the inflated root
        // keeps the id from the music_controls layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is null-checked because the layout may omit any of them; the fields are
        // cached for later visibility changes.
        if (musicControlsPlayBtn == null) {
            musicControlsPlayBtn = (ImageButton) findViewById(R.id.play);
        }
        if (musicControlsPlayBtn != null) {
            musicControlsPlayBtn.setOnClickListener(this);
        }
        if (musicControlsPauseBtn == null) {
            musicControlsPauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (musicControlsPauseBtn != null) {
            musicControlsPauseBtn.setOnClickListener(this);
        }

        ImageButton cachingControlsPrevBtn = (ImageButton) findViewById(R.id.prev);
        if (cachingControlsPrevBtn != null) {
            cachingControlsPrevBtn.setOnClickListener(this);
        }
        ImageButton cachingControlsNextBtn = (ImageButton) findViewById(R.id.next);
        if (cachingControlsNextBtn != null) {
            cachingControlsNextBtn.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list is used without a null check here and in many other methods, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameResId == -1)
            defaultNameResId = AppInfo.getAppNameResId(this);

        // restore the track info state
        boolean showingInfo;
        // Restores what onSaveInstanceState stored under the same keys; a pending track-info item
        // makes showingInfo true so the playlist load below uses a maximum age of 0 instead of a
        // day.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title text is pushed into the view at once so it shows before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
            showingInfo = false;
        }

        // see if we want to autoplay the specified track
		boolean playingFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh launch honours the "AutoPlayTrack" extra; after recreation the track
			// already started, so -1 is used.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            playingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay on start is suppressed after recreation and when the activity was opened from
		// the playback notification.
		autoPlayOnStart = savedInstanceState == null && !playingFromNotification;
		// Three cases: manager idle and playlist static (build now), manager idle and playlist
		// expandable (request a load, answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED), or
		// manager busy (wait for its broadcast and show progress if it is expanding).
		if (!Audio71205_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71205_track_types, R.array.Audio71205_track_files);
			if (!playlistExpandable) {
                // all items are static
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same id string is set in expandPlaylist, so both ways of building this
				// playlist produce the same id.
				playlistExpander.id = "Audio71205/playlist_496147_504518_71205";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
						R.array.Audio71205_track_files, R.array.Audio71205_track_titles,
						R.array.Audio71205_track_descriptions, R.array.Audio71205_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from saved preferences so a rebuilt playlist keeps the
				// user's modes.
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
                refreshList();
			} else {
				needRefreshAction = true;
				// Normally a saved playlist up to DateUtils.DAY_IN_MILLIS old is requested; when
				// the info dialog is open or pending, 0 is sent instead.
				loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
		} else {
			// playlist manager is running
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the restored flags stand. The
				// chained assignment sets both flags to the same value.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71205_track_types, R.array.Audio71205_track_files);
			}
			if (Audio71205_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
		}

        // make the music stream the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE acts as "no swatch", making applyThemeColors take its colors from the
        // toolbar theme.
        applyThemeColors(Color.WHITE);
	}

    /**
     * Reloads the ad into the same container when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // if we have an ad view, load an ad into it
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks the track as current in the UI playlist, then, if the service is known, hands it this
     * playlist and sends a play intent with TRACK_INDEX. A missing adapter or item ends the call
     * after the index is set, and with no service the call only moves the index.
     */
    private void playTrack(int trackIndex) {
        // let the playlist know that we're about to play the track from this position
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackToPlay == null)
            return;

		if (audioService != null) {
			// this makes the service reference the specified list
			audioService.setPlaylist(playlist);
			// set audio service start position to beginning
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// then, create an intent to start it
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached title view makes the next refreshPlaybackUi take its title-update
            // branch, since that branch runs when the field is null.
            musicControlsTrackTitleText = null;
            // If the connection was lost while audioService is still set, binding again lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed directly.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO inflates trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; DIALOG_GETTING_TRACK_INFO is an
     * indeterminate progress dialog whose preparation starts the metadata fetch.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next showDialog creates it anew and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * For the info dialog, copies the trackInfo fields into the view, hiding each heading, divider
     * and text whose value is null or empty. For the progress dialog, starts the fetch for
     * pendingTrackInfoItem; every path ends in showTrackInfo or a posted removeDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead of a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // set the various sections to either visible or gone depending on whether
	            // there's any data
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null)
				        artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null)
				        artistLine.setVisibility(View.VISIBLE);
	                if (artistText != null) {
                    	artistText.setText(trackInfoArtist);
                    	artistText.setVisibility(View.VISIBLE);
                	}
                } else {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);
                    if (artistLine != null)
				        artistLine.setVisibility(View.GONE);
	                if (artistText != null)
                    	artistText.setVisibility(View.GONE);
            	}

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null)
                        albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
	                if (albumText != null) {
                    	albumText.setText(trackInfoAlbum);
                    	albumText.setVisibility(View.VISIBLE);
                	}
                } else {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);
                    if (albumLine != null)
				        albumLine.setVisibility(View.GONE);
	                if (albumText != null)
                    	albumText.setVisibility(View.GONE);
            	}

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null)
                        yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
	                if (yearText != null) {
                    	yearText.setText(trackInfoYear);
                    	yearText.setVisibility(View.VISIBLE);
                	}
                } else {
                    if (yearHead != null)
				        yearHead.setVisibility(View.GONE);
                    if (yearLine != null)
				        yearLine.setVisibility(View.GONE);
	                if (yearText != null)
                    	yearText.setVisibility(View.GONE);
            	}

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
	                if (shoutcastText != null) {
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
	                }
                } else {
                    if (shoutcastHead != null)
				        shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
	                if (shoutcastText != null)
                    	shoutcastText.setVisibility(View.GONE);
            	}

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null)
				        descriptionHead.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
				        descriptionLine.setVisibility(View.VISIBLE);
	                if (descriptionText != null) {
                    	descriptionText.setText(trackInfoDescription);
                    	descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position of the info view
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    if (scroll != null)
		                    scroll.post(new Runnable() {
			                    @Override
			                    public void run() {
				                    scroll.scrollTo(0, trackInfoScrollY);
			                    }
		                    });
            	    }
                } else {
                    if (descriptionHead != null)
				        descriptionHead.setVisibility(View.GONE);
                    if (descriptionLine != null)
				        descriptionLine.setVisibility(View.GONE);
	                if (descriptionText != null)
                    	descriptionText.setVisibility(View.GONE);
            	}
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are asked for stream metadata; asset and file tracks run a tag task
            // whose result is not shown. The running task is stored in trackInfoLoader so it can
            // be cancelled.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
	            if (item.type.isLiveStream()) {
                    // need to get shoutcast metadata
                    if (isNewBadHtml(item.uri)) {
	                    pendingTrackInfoItem = item;

                        StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onMetadata(TrackMetadata meta) {
                                showTrackInfo(item, meta);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only the bad-HTML and content-type errors mark the URI in
                                // lastBadHtml; other error codes leave it unchanged.
                                if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // this url already failed - show the track only
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // file-based track (asset or external)
                    // showTrackInfo shows no file tags: artist, album and year stay blank.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoLoader = assetTask;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and asset "a.mp3" give "audio/a.mp3", and a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoLoader = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
	            }
            } else {
	            // something happened to the pending track, don't show anything
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a metadata fetch: clears the loader state at once, then on the handler removes the
     * progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO. Artist, album and
     * year are set empty here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description = "";
                    // Metadata counts as empty when it is null or the very object
                    // TrackMetadata.empty() returns; anything else is treated as stream data.
                    if (meta == null || meta == TrackMetadata.empty()) {
                        // invalid or empty meta - show info about track only
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream title is placed under the track title after a blank
                        // line; otherwise the title is the item title alone.
                        if (meta.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + meta.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        int resid = meta.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // The stream status block is built as five lines: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate; it ends up in the shoutcast section.
                        description =
                                getString(resid) + newLine
                                        + getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(meta.currentListeners),
                                                Integer.valueOf(meta.uniqueListeners)) + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(meta.peakListeners)) + newLine
                                        + getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(meta.maxListeners)) + newLine
                                        + getString(R.string.metadata_bitrate, Integer.valueOf(meta.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadHtml);
    }

    /**
     * Named preference file shared by the shuffle and repeat settings; the list scroll position
     * lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Checks the submenu entries matching the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int checkedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedMenuItem = shuffleModeMenu.findItem(checkedItemId);
                if (checkedMenuItem != null)
                    checkedMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int checkedItemId;
                switch (getRepeatMode()) {
                case OFF:
	                checkedItemId = R.id.repeat_mode_off;
	                break;
                case ONE_TRACK:
	                checkedItemId = R.id.repeat_mode_single;
	                break;
                case ALL_TRACKS:
	                checkedItemId = R.id.repeat_mode_all;
	                break;
                default:
	                checkedItemId = R.id.repeat_mode_off;
	                break;
                }
                MenuItem checkedMenuItem = repeatModeMenu.findItem(checkedItemId);
                if (checkedMenuItem != null)
                    checkedMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise; the refresh item
     * stays only for manager-built playlists, and a refresh requested before the menu existed is
     * started now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareMenuEnabled) {
		    MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // always show it in the toolbar
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareMenuItem != null) {
	                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
	    } else {
		    // remove it from the menu if this feature has been disabled
		    menu.removeItem(R.id.share);
	    }

	    if (needRefreshAction) {
            // playlist recreation is enabled so show the button
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshPending) {
		        // a refresh was requested before the menu was ready
                showRefreshAction();
		    }
    	} else {
		    refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	 /**
	  * Share, refresh, stop, go-to-current and the repeat entries set handled; the shuffle entries
	  * leave it false, so super also receives them after the mode is set.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = false;

		 switch (item.getItemId()) {
			 case R.id.share: {
                 // Share text tries, in order: the service's now-playing text with a remote URI
                 // appended, the UI playlist's current track through describeTrack, and finally
                 // the app name.
                 String text = "";
                 if (audioService != null && audioService.hasTrack()) {
                     // currently playing
                     String title = audioService.getNowPlayingText();
                     if (title != null && title.length() > 0) {
                     	// A now-playing text equal to no_track means nothing real is playing, so
                     	// it is not shared.
                     	if (!title.equals(getString(R.string.no_track))) {
	                        text = getString(R.string.listening_to, title);
                        }
                     }

                     AudioItem track = audioService.getCurrentItem();
                     if (track != null && track.isRemote()) {
                         // streamed from the internet - add stream url
                         if (text.length() > 0)
                             text += " ";
                         text += track.uri;
                     }
                 } else {
                     // nothing is playing
                     if (playlist != null && playlist.getCurrentIndex() != -1) {
                         AudioItem targetItem = playlist.getCurrentItem();
                         text = describeTrack(targetItem);
                     }
                 }

                 if (text.length() == 0) {
                     // still haven't figured out what to write
                     text = getString(R.string.listening_to,
                             AppInfo.getAppName(this, defaultNameResId));
                 }

                 Intent sendIntent = new Intent();
                 sendIntent.setAction(Intent.ACTION_SEND);
                 sendIntent.setType("text/plain");
                 sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                 startActivity(sendIntent);

                 handled = true;

                 break;
             }
			 case R.id.refresh: {
				 // The scroll position is saved before expanding because the expanded playlist
				 // replaces the adapter's data and refreshList restores that saved position.
				 saveListPosition();
				 expandPlaylist();

				 getEventName();
				 getActivityTitleForAnalytics();
				 handled = true;
				 break;
			 }
			 case R.id.stop: {
				 // tell the service to stop
				 if (audioService != null) {
					 Intent intent = new Intent(audioService.getStopAction(), null,
							 this, audioService.getClass());
					 startService(intent);
                 }
                 handled = true;
                 break;
             }
             case R.id.goto_current_track: {
                 // This entry only shows the no_current_track toast.
                 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                 handled = true;
                 break;
             }
             case R.id.shuffle_mode_off: {
	             setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	             break;
             }
             case R.id.shuffle_mode_on: {
	             setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	             break;
             }
             case R.id.repeat_mode_off: {
                 // The repeat entries act only when a playlist is shown; without one they fall
                 // through to super.
                 if (playlist != null) {
                     Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                     setRepeatMode(repeat, null);
                     handled = true;
                 }
                 break;
             }
             case R.id.repeat_mode_single: {
                 if (playlist != null) {
                     Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                     setRepeatMode(repeat, null);
                     handled = true;
                 }
                 break;
             }
             case R.id.repeat_mode_all: {
                 if (playlist != null) {
                     Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                     setRepeatMode(repeat, null);
                     handled = true;
                 }
                 break;
             }
         }

		 return handled || super.onOptionsItemSelected(item);
	 }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies a shuffle mode to the shown playlist and the service's playlist, updates the
     * indicator, persists the mode under "PLAYLIST_MODE" and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
        	servicePlaylist.shuffleMode = mode;
            // only reshuffle if the playlists differ
        	if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
        		servicePlaylist.shuffle();
		}

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with iconTint; SHUFFLE keeps the current
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so its playlist follows; the shown playlist and indicator change
     * at once and the mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // set repeat on the service, causing it to update the playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // and set repeat on the UI immediately
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Each mode picks an icon and a tint: ONE_TRACK uses the repeat-one icon, and the accent tint
     * marks ONE_TRACK and ALL_TRACKS. The final setColorFilter decides the tint, so ALL_TRACKS
     * ends up in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
	                break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored; the stored text must name a ShuffleMode
     * constant, since valueOf throws IllegalArgumentException otherwise. Null is returned only if
     * the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * The stored preference wins; the shown playlist, then the service, then SEQUENTIAL are used
     * only when no preference object was available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();

        if (mode == null) {
            if (playlist != null)
				mode = playlist.shuffleMode;
            else {
                if (audioService == null)
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                else {
                    mode = audioService.getShuffleMode();
                }
            }
        }

        return mode;
    }

    /**
     * Same scheme as the shuffle preference, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * From API 23 writing system settings needs the user-granted WRITE_SETTINGS access; earlier
     * versions grant it at install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

	/**
	 * A device whose phone type is PHONE_TYPE_NONE is treated as unable to use a ringtone; without
	 * a TelephonyManager, telephony is assumed.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// devices without a phone radio can't have a ringtone
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}

		return hasTelephony;
	}

    /**
     * Dispatches control-bar taps by view id. Play hands the playlist to the service and plays its
     * current index (0 without a playlist); previous and next use the service only when it holds
     * this playlist and otherwise just move the UI playlist's current index and redraw.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
	        int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // this makes the service reference the specified list
                    audioService.setPlaylist(playlist);
                    // set audio service start position to beginning
                    audioService.startIndex = 0;

                    // then, create an intent to start it
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
                }
            } else if (id == R.id.prev) {
				// isCurrentPlaylistPlaying is false when audioService is null, so the service
				// calls in this branch cannot see a null service.
				if (isCurrentPlaylistPlaying()) {
                    // if the current track is actually playing, ask the service to go to the previous one
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
				} else {
					if (playlist != null) {
                        // otherwise change the list's current track and update the list
						playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
						    adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // if the current track is actually playing, ask the service to go to the next one
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // otherwise change the list's current track and update the list
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator flips between SEQUENTIAL and SHUFFLE and the toast names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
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
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time view is looked up once and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (musicControlsCurrentTimeText == null)
            musicControlsCurrentTimeText = (TextView) findViewById(R.id.time_current);
        if (musicControlsCurrentTimeText != null) {
            musicControlsCurrentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (musicControlsTotalTimeText == null)
            musicControlsTotalTimeText = (TextView) findViewById(R.id.time_total);
        if (musicControlsTotalTimeText != null) {
            musicControlsTotalTimeText.setText(text);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
	public void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu: each entry's item id is the track index and its group id the
	 * action, which onContextItemSelected reads back. Indexes the playlist rejects produce no
	 * entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int section) {
        if (playlist == null || !playlist.isValidIndex(section))
            return;

        AudioItem track = playlist.getItem(section);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(TRACK_INFO_MENU_ITEM_GROUP_ID, section, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

		// Setting a ringtone is offered only on devices with a phone radio.
		if (ringtoneEnabled && hasTelephony())
			menu.add(SET_RINGTONE_MENU_ITEM_GROUP_ID, section, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(SET_NOTIFICATION_MENU_ITEM_GROUP_ID, section, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(SET_ALARM_MENU_ITEM_GROUP_ID, section, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(SHARE_TRACK_MENU_ITEM_GROUP_ID, section, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other type throws, so callers must
	 * pass one of the three handled constants.
	 */
	private String getSoundTypeLabel(int type) {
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
	 * Uses the item id as the track index and the group id as the action; -1 and unknown groups go
	 * to super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case TRACK_INFO_MENU_ITEM_GROUP_ID: {
				if (playlist != null) {
					AudioItem targetItem = playlist.getItem(trackIndex);
					if (targetItem != null) {
						// Only the pending item is set here; showing the progress dialog runs
						// onPrepareDialog, which starts the fetch.
						pendingTrackInfoItem = targetItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case SHARE_TRACK_MENU_ITEM_GROUP_ID:
				if (shareEnabled) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem targetItem = playlist.getItem(trackIndex);
						if (targetItem != null) {
							String shareText = describeTrack(targetItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultNameResId));
							}

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			case SET_RINGTONE_MENU_ITEM_GROUP_ID:
				if (ringtoneEnabled) {
					// Setting a sound needs system-settings write access first; saveTrackToStorage
					// then checks storage access.
					if (canWriteSettings()) {
						saveTrackToStorage(SET_RINGTONE_MENU_ITEM_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_MENU_ITEM_GROUP_ID, trackIndex);
                    }
				}
				break;
			case SET_NOTIFICATION_MENU_ITEM_GROUP_ID:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveTrackToStorage(SET_NOTIFICATION_MENU_ITEM_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_MENU_ITEM_GROUP_ID, trackIndex);
					}
				}
				break;
			case SET_ALARM_MENU_ITEM_GROUP_ID:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveTrackToStorage(SET_ALARM_MENU_ITEM_GROUP_ID, trackIndex);
					} else {
						requestWriteSettingsPermission(SET_ALARM_MENU_ITEM_GROUP_ID, trackIndex);
					}
				}
				break;
			// Queues a download whose completion starts playback: a play intent for AudioService
			// carrying track index, playlist id, manager prefix, optional title and a
			// PendingIntent that reloads the saved playlist is wrapped in a PendingIntent and
			// handed to the cache service. Live streams and non-downloadable tracks are skipped.
			case DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP_ID:
				if (playlist != null) {
					AudioItem trackInfo = playlist.getItem(trackIndex);
					if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
						// IdGenerator supplies distinct request codes so each PendingIntent
						// created here is a separate one rather than an earlier one being reused.
						int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackInfo.title;
                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
						    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
						            currentPlaylist.id);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71205_PlaylistManager.prefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent managerIntent = Audio71205_PlaylistManager.createLoadIntent(this,
                                "Audio71205_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), managerIntent, 0);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadIntent);
                        PendingIntent pi = PendingIntent.getService(this, reqCode,
                                intent, 0);
                        if (pi != null) {
                            // download first, then start playback through the pending intent
                            if (audioCacheService != null) {
                                audioCacheService.download(trackInfo.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        trackInfo.uri);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
 				}
				break;
			case DOWNLOAD_TRACK_MENU_ITEM_GROUP_ID: {
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Without a bound cache service the download is requested by intent with
					// AUTOPLAY false.
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
						startService(cacheIntent);
					} else {
						audioCacheService.downloadSimple(audioItem.uri);
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_MENU_ITEM_GROUP_ID: {
				// Cancelling needs the bound cache service; without it the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case PLAY_TRACK_MENU_ITEM_GROUP_ID:
			case PLAY_TRACK_MENU_ITEM_GROUP_2_ID:
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_TRACK_MENU_ITEM_GROUP_ID:
				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one.
				if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_TRACK_MENU_ITEM_GROUP_ID:
				if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
	                audioService.startIndex = 0;
					audioService.setAutoStart(false);
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
				}
				break;
			// For the current track the service seeks to 0 and the cache's stored progress is
			// reset; for any other track only the cache progress is reset. The list redraws when
			// either happened.
			case RESET_POSITION_MENU_ITEM_GROUP_ID: {
				if (audioService == null || playlist == null)
					break;

				boolean positionUpdated = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
					}

					positionUpdated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);

					positionUpdated = true;
				}

				if (positionUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			// The cached copy is deleted through the bound service or, when unbound, through a
			// DELETE intent.
			case DELETE_TRACK_MENU_ITEM_GROUP_ID: {
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					} else {
						audioCacheService.delete(audioItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, that the device has telephony; each failure
	 * shows a toast and stops. Otherwise SetRingtoneService receives the item, the playlist folder
	 * and the sound type.
	 */
	private void setTrackAsSound(int type, int trackIndex) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

		// devices without a phone radio can't have a ringtone
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
	}

	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package and onActivityResult continues, while cancel or dismiss clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

        // request permission to write settings
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
		                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
		                startActivityForResult(intent, ANDROID_M_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant it receives.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Group ids of the track context menu; SET_RINGTONE, SET_NOTIFICATION and SET_ALARM also serve
	 * as requestPermissions request codes, which onRequestPermissionsResult switches on.
	 */
	private static final int TRACK_INFO_MENU_ITEM_GROUP_ID = 6;
	private static final int SET_RINGTONE_MENU_ITEM_GROUP_ID = 1;
	private static final int SET_NOTIFICATION_MENU_ITEM_GROUP_ID = 2;
	private static final int SET_ALARM_MENU_ITEM_GROUP_ID = 3;
	private static final int SHARE_TRACK_MENU_ITEM_GROUP_ID = 4;
	private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_GROUP_ID = 11;
	private static final int DOWNLOAD_TRACK_MENU_ITEM_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_ITEM_GROUP_ID = 13;
	private static final int PLAY_TRACK_MENU_ITEM_GROUP_ID = 14;
	private static final int PLAY_TRACK_MENU_ITEM_GROUP_2_ID = 15;
	private static final int PAUSE_TRACK_MENU_ITEM_GROUP_ID = 16;
	private static final int STOP_TRACK_MENU_ITEM_GROUP_ID = 17;
	private static final int RESET_POSITION_MENU_ITEM_GROUP_ID = 18;
	private static final int DELETE_TRACK_MENU_ITEM_GROUP_ID = 19;
	/**
	 * Request code for the write-settings screen.
	 */
	private static final int ANDROID_M_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

    /**
     * On return from the write-settings screen, access is judged by canWriteSettings rather than
     * resultCode; when granted, the stored request continues into saveTrackToStorage.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ANDROID_M_WRITE_SETTINGS_PERMISSION_REQUEST:
	            if (canWriteSettings()) {
		            if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
			            saveTrackToStorage(pendingPermissionType, pendingPermissionTrack);
		            }
	            } else {
                    // permission was not granted - drop the pending request
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
               break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Second permission step: storage access. Without it, a rationale dialog or a direct request
	 * is made with the sound type as request code and the pending fields kept; with it, the
	 * matching sound is set at once and the pending fields are cleared.
	 */
	private void saveTrackToStorage(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path uses pendingPermissionType as request code,
                                // which equals the type stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio71205.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission is already available
            switch (type) {
                case SET_RINGTONE_MENU_ITEM_GROUP_ID:
                    setTrackAsSound(RingtoneManager.TYPE_RINGTONE, trackIndex);
                    break;
                case SET_NOTIFICATION_MENU_ITEM_GROUP_ID:
                    setTrackAsSound(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
                    break;
                case SET_ALARM_MENU_ITEM_GROUP_ID:
                    setTrackAsSound(RingtoneManager.TYPE_ALARM, trackIndex);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Completes a storage request by setting the sound for pendingPermissionTrack when the first
     * result is a grant; an empty result array means the request was cancelled. The pending fields
     * are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_MENU_ITEM_GROUP_ID:
                // if the request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted so set the intended ringtone
                    setTrackAsSound(RingtoneManager.TYPE_RINGTONE, pendingPermissionTrack);
                }
                break;
            case SET_NOTIFICATION_MENU_ITEM_GROUP_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(RingtoneManager.TYPE_NOTIFICATION, pendingPermissionTrack);
                }
                break;
            case SET_ALARM_MENU_ITEM_GROUP_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(RingtoneManager.TYPE_ALARM, pendingPermissionTrack);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

	/**
	 * Cancels a running metadata fetch, drops the service reference and stops the blink timer
	 * before the base class is destroyed.
	 */
	@Override
	public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();

        super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        int resId;
        resId = R.array.activity_000_classes;
        return getResources().getStringArray(resId);
    }

	@Override
	protected boolean isDetailActivity() {
    	return false;
	}

    /**
     * A white toolbar color is ignored; any other color also becomes the control bar background.
     * The swatch then sets the accent colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbar, int swatch) {
        if (toolbar != Color.WHITE) {
            toolbarColor = toolbar;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatch);
    }

    /**
     * Derives accentColor from the swatch, or, when the swatch is white, from the toolbar theme's
     * primary color (unchanged if the theme cannot be resolved). iconTint is the theme's inactive
     * variant of that accent; playback buttons and time texts get the accent, the shuffle and
     * repeat indicators the inactive tint.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == Color.WHITE) {
            // no swatch given - use the color of the toolbar theme
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = swatch;
            }
        } else {
            accentColor = swatch;
        }

        iconTint = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71205_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Set when the audio service connects and nulled in onDestroy; many methods test it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connection delivers its binder.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;

    // true if the cached file for the given cache path exists
    private boolean isFileCached(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and with what the audio service is playing. owner must be set before execute,
     * since every field is read through it; a true result makes onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio71205 owner;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean uiUpdateRequired = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadTracks = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, each track's cache entry is fixed in four ways: a
                // downloaded flag without a file is cleared; a DOWNLOADED state gets its flag back
                // if the file exists or drops to NONE; queued tracks are requeued when
                // auto-download is on; and PLAYING or STREAMING marks move to STOPPED unless the
                // track is the current one here.
                if (owner.audioService != null) {
                    // have the service
                    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item in the isSameAs checks.
                    AudioItem nowPlayingTrack = playingThisPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked per track so onStop's cancel ends the loop
                        // early.
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(nowPlayingTrack);
                            if (owner.audioCacheService.contains(uri)) {
	                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

	                            if (cacheItem.downloaded) {
		                            if (!cachingEnabled || !owner.isFileCached(cacheItem.fileName)) {
			                            // the file for the item is missing - mark it as not downloaded
			                            owner.audioCacheService.setDownloaded(uri, false);
			                            uiUpdateRequired = true;
		                            }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            if (cachingEnabled && owner.isFileCached(cacheItem.fileName)) {
			                            owner.audioCacheService.setDownloaded(uri, true);
		                            } else {
			                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
		                            }
		                            uiUpdateRequired = true;
	                            }

	                            CacheItem.CacheState itemState = cacheItem.state;
                                if (autoDownloadTracks && itemState == CacheItem.CacheState.QUEUED) {
                                	// re-queue downloadable tracks; live streams can't be downloaded
                                	if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadSimple(item.uri);
                                    }
	                            } else if ((itemState == CacheItem.CacheState.PLAYING ||
		                                itemState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
	                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	                                uiUpdateRequired = true;
                                }
	                        }

                            // The current track's cache state then mirrors the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
	                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
	                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    uiUpdateRequired = true;
                                } else if (owner.audioService.isPaused()) {
	                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
	                                uiUpdateRequired = true;
                                }
	                        }
                        }
                    }
                } else {
                    // no audio service
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                    	if (isCancelled())
                    		break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
	                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
	                            if (cacheItem.downloaded) {
		                            if (!cachingEnabled || !owner.isFileCached(cacheItem.fileName)) {
			                            // the file for the item is missing - mark it as not downloaded
			                            owner.audioCacheService.setDownloaded(uri, false);
		                            } else {
			                            continue;
		                            }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                            if (cachingEnabled && owner.isFileCached(cacheItem.fileName)) {
			                            owner.audioCacheService.setDownloaded(uri, true);
		                            } else {
			                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
		                            }
	                            } else {
		                            continue;
	                            }
                                uiUpdateRequired = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }

            return uiUpdateRequired;
        }

        /**
         * A cancelled task or a false result leaves the list untouched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean uiUpdateRequired = (Boolean) result;
            if (!isCancelled() && uiUpdateRequired && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls, shares one playlist
     * object with the service, and performs a pending autoplay; disconnect only clears
     * serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the service from the binder
            ServiceBinder sb = (ServiceBinder) service;
            // serviceRef.get() may yield null, so the steps below check audioService before using
            // it.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            // bring up the UI to the current state
            refreshPlaybackUi();
            // A paused service holding this playlist restarts the blinking time display.
            if (audioService != null && isCurrentPlaylistPlaying() &&
		            audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

        	if (playlist != null && audioService != null) {
                // check if the current playlist is in the service
                Playlist servicePlaylist = audioService.getPlaylist();
            	// A service holding a matching playlist lends its copy to the UI and adapter so
            	// both show the same current track; a service with no or an empty playlist gets
            	// ours.
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
		            if (playlist.matches(servicePlaylist)) {
			            // use the service's copy of this playlist
			            playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
		            }
            	} else {
					// the playlist in the service is empty - give it ours
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
            	}

            	// && binds tighter than ||, so autoplay is allowed when the service is stopped, or
            	// when it is paused on a playlist that does not match this one; a paused matching
            	// playlist is left alone.
            	boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
            	// A requested track wins over autoplay-on-start, and both flags are consumed even
            	// when autoplay is not allowed.
            	if (autoPlayTrackIndex >= 0) {
            		if (canAutoPlay)
            			playTrack(autoPlayTrackIndex);
            		autoPlayTrackIndex = -1;
            		autoPlayOnStart = false;
            	} else if (autoPlayOnStart) {
		            if (canAutoPlay)
		                playTrack(0);
                    autoPlayOnStart = false;
            	}
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service loads "audio_cache.dat" and then merges in
     * "Audio71205_cache.dat" through mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get the service from the binder
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            audioCacheService.load("audio_cache.dat");
            // merge the old cache (if found)
            audioCacheService.mergeAndDelete("Audio71205_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (musicControlsCurrentTimeText != null) {
            	musicControlsCurrentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts the service, since the intent carries only the file name.
     */
    private void savePlaylist() {
        // writes the current playlist's state to disk
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.action.SAVE",
                null, this, Audio71205_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                "Audio71205_playlist.json");
        Audio71205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the seek bar and time once a second while the service plays, by re-posting itself on
     * the seek bar; it stops rescheduling once playback stops or the service is gone. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (musicControlSeekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    musicControlSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    musicControlSeekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    musicControlSeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service. With the service holding this playlist, the
     * bar is enabled and gets the duration, position, total time and a seek listener, and a
     * one-second update is posted while playing. Otherwise everything is reset to zero and
     * no_track, the blink stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        musicControlSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (musicControlSeekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                musicControlSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                	musicControlSeekBar.setMax(audioService.getDuration());
			        // The title is replaced only when the cached view was dropped (as playTrack
			        // and onStop do) or no real title is recorded, so an error or status message
			        // is not overwritten.
			        if (musicControlsTrackTitleText == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        musicControlSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        musicControlSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackLength = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00" as the total.
                    setTotalTimeText(trackLength != -1
                            ? TimeFormatter.format(trackLength)
                            : "0:00");

                    if (audioService.isPlaying()) {
                        musicControlSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // neither playing nor paused - nothing to update
                    musicControlSeekBar.setProgress(0);
                }

    			musicControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                musicControlSeekBar.setEnabled(false);
                musicControlSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service is known and holds a playlist matching this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause; pause is shown only when asked for and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showPauseNotPlay) {
        boolean pause = showPauseNotPlay;
        if (pause && !isCurrentPlaylistPlaying())
            pause = false;

        if (musicControlsPlayBtn == null)
            musicControlsPlayBtn = (ImageButton) findViewById(R.id.play);
        if (musicControlsPlayBtn != null)
            musicControlsPlayBtn.setVisibility(pause ? View.GONE : View.VISIBLE);

		if (musicControlsPauseBtn == null)
			musicControlsPauseBtn = (ImageButton) findViewById(R.id.pause);
		if (musicControlsPauseBtn != null)
			musicControlsPauseBtn.setVisibility(pause ? View.VISIBLE : View.GONE);
	}

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist.
     * STATE_CHANGED must carry the name of a PlaybackState constant; the list redraws after every
     * state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts for a playlist other than the one shown here
			if (!isCurrentPlaylistPlaying())
				return;

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and a zeroed position so the controls react
                    // before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showStatusText();

                        if (musicControlSeekBar != null)
                            musicControlSeekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (musicControlSeekBar == null)
                            musicControlSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (musicControlSeekBar != null)
                            musicControlSeekBar.setProgress(0);
                    	setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();

                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    // Paused swaps to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
            	if (musicControlSeekBar != null) {
	                int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    musicControlSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
	            }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text
                String trackText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // recorded, the new text is blanked instead.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // when stopped, keep the title empty
                    trackText = "";
                }
                setTrackTitle(trackText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {

		    } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
		        // show the playback error in the title field
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
			    if (errorMessage != null) {
		            setTrackTitle(errorMessage);
			    }
	        }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


	/**
	 * Receives playlist manager results. Loaded and expanded playlists replace the shown one, keep
	 * the stored modes, sync with the service and redraw the list; a failed load triggers
	 * expansion; an expansion error only collapses the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // The sync decision is taken before the playlist field is replaced, so it compares
	            // the service's playlist with the old one; a service without a playlist also
	            // counts as in sync.
	            boolean syncService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					syncService = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

                // maintain playback modes
			    Playlist.RepeatMode repeatMode = getRepeatMode();
			    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71205_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with its modes just set, is written straight back.
                    savePlaylist();

                    if (syncService) {
	                    // syncService is true only when audioService was non-null, so this call
	                    // cannot see a null service.
	                    audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
		                    audioService.getState() == AudioService.PlaybackState.Paused) {
			            if (blinkTimer != null)
                            blinkTimer.start();
		            }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so one is built by expanding the resources.
                expandPlaylist();
		    } else if ("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    // Same steps as the loaded case, minus the save: the expand intent already asked
			    // the manager to save afterwards.
			    boolean syncService = false;
			    if (audioService != null) {
            	    Playlist servicePlaylist = audioService.getPlaylist();
				    syncService = servicePlaylist == null || servicePlaylist.matches(playlist);
			    }

                // maintain playback modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio71205_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.ERROR".equals(action)) {
			    String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
			    if (statusName != null) {
	                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		            switch (status) {
			            case ERROR_EXPANDING:
				            // make the button usable again
				            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
			    }
	        }
        }
    }

	/**
	 * Passes a new playlist to the service while keeping its place. If the service's playlist
	 * differs from the shown one and does not match the new one, nothing changes. Otherwise its
	 * current index is carried over when it still points at the playing item; if not, the playing
	 * item is searched in the new list by identity and then by URI. Example: service index 4 still
	 * pointing at the playing item makes index 4 current in the new list.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            if (!currentPlaylist.isEqualTo(playlist)) {
                if (!currentPlaylist.matches(newPlaylist))
                    return;

                // carry the service's current track over to the new playlist
                int position = currentPlaylist.getCurrentIndex();
                if (position == -1 || !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                    AudioItem currentPlayingItem = audioService.getCurrentItem();
                    if (currentPlayingItem != null) {
                        position = newPlaylist.indexOf(currentPlayingItem);
                        if (position == -1) {
                            // try to find the item by its uri
                            position = newPlaylist.indexOfUri(currentPlayingItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }

                if (newPlaylist.isValidIndex(position))
                    newPlaylist.setCurrentIndex(position);
            }
            // The new playlist takes over the service's playback state before the service receives
            // it.
            newPlaylist.playbackState = audioService.getState();
        }

		audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
	}

	/**
	 * When an expandable playlist's manager status reads EXPANDED the playlist is expanded again;
	 * when it reads SAVED the saved file is loaded with a one-day age.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
        	PlaylistStatus status = Audio71205_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
    	}
    }

	/**
	 * Binds the audio service with a START intent unless bound or already binding, registers the
	 * three local receivers, and redraws the controls from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// the player type may have been changed in the settings
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

        // update UI with the state of the current playlist and the player
        refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters all receivers, drops cached views and collapses the refresh spinner;
	 * onStart undoes each step.
	 */
	@Override
	public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio71205_PlaylistManager.isSaving(this)) {
        	savePlaylist();
	    }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

	    if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// Clearing the request flag lets the next onStart bind again.
			serviceStartRequested = false;
		}

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		musicControlsTrackTitleText = null;
        musicControlSeekBar = null;

		hideRefreshAction();
	}

	/**
	 * Stores under the keys onCreate reads; the info dialog's scroll offset is read from the live
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// have to remember scroll position
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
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
	 * The scroll position is saved on every pause so refreshList can restore it.
	 */
	@Override
	public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
	}

    /**
     * Stores the first fully visible row (0 when none is) as "listIndex", plus the playlist's
     * playback state name and current index, in the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int selectedListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedListPosition == RecyclerView.NO_POSITION)
                selectedListPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", selectedListPosition);

                    if (playlist != null) {
		                e.putString("playerState", playlist.playbackState.name());
            		    e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Gives the manager an empty playlist with this activity's id, modes and owner through the
     * static holder, then asks it to expand the four resource arrays into
     * "Audio71205_playlist.json" and save afterwards. The spinner stays until PLAYLIST_EXPANDED or
     * an expansion error arrives.
     */
    private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71205_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71205/playlist_496147_504518_71205";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71205_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71205_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71205_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71205_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71205_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71205_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

    /**
     * The value is passed as the MAX_AGE_MILLISECS extra; the manager replies with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long minAge) {
		// try to load the saved playlist
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71205.PlaylistManager.action.LOAD", null,
				this, Audio71205_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71205_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(intent);
	}

	/**
	 * statusText is updated even when the title view is missing, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
	    if (musicControlsTrackTitleText == null)
		    musicControlsTrackTitleText = (TextView) findViewById(R.id.track_title);
	    if (musicControlsTrackTitleText != null) {
		    musicControlsTrackTitleText.setText(title);
	    }
	}

    /**
     * Stops the blink and forces the time text visible; nothing happens until the time view has
     * been cached.
     */
    private void showStatusText() {
        if (blinkTimer != null && musicControlsCurrentTimeText != null) {
    		blinkTimer.stop();

	        // blinking off
	        musicControlsCurrentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Creates the adapter on first use, with this activity as its three listeners, or swaps in the
     * new playlist, then restores the scroll position. With the service bound, a pending autoplay
     * runs under the same rule as on connect: stopped, or paused on another playlist.
     */
    protected void refreshList() {
        if (recyclerView == null)
            return;

		if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio71205);
            recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
		}

        restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
                // a track was requested from outside
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
			        playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending start request there is nothing more to do, and autoPlayOnStart
                // is already false.
                if (!autoPlayOnStart)
                    return;

                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
		}
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
        	int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
    }

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise refreshPending is set
	 * so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshAction() {
		boolean shouldBegin = true;
		if (refreshMenuItem != null) {
			shouldBegin = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshPending = shouldBegin;
	}

	/**
	 * Collapses the refresh action view and drops any pending request, so a later menu creation
	 * does not restart it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}
}
