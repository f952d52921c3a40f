/*
 * Shows a playlist in a RecyclerView with player controls, and drives playback by sending action
 * intents to a bound AudioService, which reports state, position, now-playing text and errors back
 * through local broadcasts handled by AudioServiceReceiver. The list is either built directly from
 * resource arrays or, when Playlist.isExpandable says so, loaded from or expanded into a JSON file
 * by Audio71306_PlaylistManager. Those results arrive through PlaylistManagerReceiver and are
 * handed over via the manager's static current playlist. Shuffle and repeat modes are kept in
 * shared preferences and mirrored onto both the activity's list and the service's. Binding and
 * receiver registration happen in onStart and are undone in onStop, so service calls are guarded
 * by null checks on audioService. A track's context menu offers track info, sharing, and setting
 * the track as ringtone, notification or alarm sound once the needed permissions are granted.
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
import android.content.SharedPreferences.Editor;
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

import com.pridetia.quranaudiolengkap30juz.AudioService.PlaybackState;
import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player control buttons, and as both the item-click and
 * context-menu listener that refreshList passes to PlaylistAdapter, so input from the controls and
 * from the track rows lands in this class.
 */
public class Audio71306 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Resource id of the app name used when the share text has nothing else to say; -1 marks it
	 * unset until onCreate fills it from AppInfo.getAppNameResId.
	 */
	int shareSourceId = -1;

	/**
	 * Static starting value for the ringtone, notification, alarm, share and share-menu flags set
	 * in the constructor; being static, it is shared by every instance of the activity.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * Single static checker shared by all instances; isParentReachable asks it with this activity
	 * and the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Fields used for animating refresh button
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for while refreshMenuItem was still null;
	 * onCreateOptionsMenu starts the animation once the item exists, and the flag survives
	 * recreation through the saved bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * True only for an expandable playlist; it decides whether onCreateOptionsMenu keeps or
	 * removes the refresh menu item.
	 */
	private boolean needRefresh;

	// Set while the activity is being retained across a configuration change
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Fields related to track info popup dialog
	boolean showingTrackInfo;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills its sections and onSaveInstanceState reads
	 * the description's scroll offset from it; it stays null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state and applied after the
	 * description text is laid out in onPrepareDialog; showTrackInfo resets it to 0 for each new
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings hold what dialog 2 shows. showTrackInfo fills them and the bundle
	 * restores them; an empty or null one hides its whole section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is set before showDialog(3) and cleared once
	 * results arrive, the fetch fails or the progress dialog is cancelled; its presence in a
	 * restored bundle tells onCreate a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so that the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares live-stream uris against this value: a stream whose uri equals it is
	 * shown with empty metadata instead of starting a StreamInfoTask. The value is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Toolbar swatch color, used as the player controls' background once onToolbarSwatchReady
	 * delivers a value other than -1.
	 */
	private int swatchColor;

	// Fields used for controlling playback
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm), this remembers
	 * which track is waiting for a permission; both go back to -1 whenever the request completes,
	 * is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * The three receivers are registered in onStart, then unregistered and nulled in onStop, so a
	 * non-null value means the activity is listening.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The activity's track list. Once the bound service holds a matching list, onServiceConnected
	 * swaps in the service's own instance so both sides share one current index.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; several checks compare it with R.string.no_track to
	 * decide whether to replace or clear the title.
	 */
	private String statusText;
	private PlayerType playerType;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible one rather than
	 * queueing behind it.
	 */
	private Toast toast;
	/**
	 * Tint for the main controls; applyToolbarColors derives inactiveColor from it, and that color
	 * marks shuffle and repeat when they are off.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * serviceBound is set in onServiceConnected, while bindRequested stops onStart from binding
	 * twice while a bind is pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Bound AudioService; it is null before the first connection and after onDestroy.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Cache service used directly when non-null; otherwise context menu actions fall back to
	 * sending DELETE or DOWNLOAD intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Background cache reconciliation, cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private CacheSession pendingCacheTask;
	/**
	 * These feature flags decide which context menu entries appear and whether their handlers act.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Toggled by blinker on each tick to alternate the visibility of the current-time view.
	 */
	private boolean titleVisible;
	/**
	 * Computed from the track resource arrays in onCreate, or restored from the bundle; it chooses
	 * between the manager's load/expand path and building the list directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not started from a notification. The first place that sees both
	 * a playlist and the service consumes it, autoplaying track 0.
	 */
	private boolean startupPlay;

	/**
	 * Created together with the activity, so runnables posted to it run on the main thread; task
	 * callbacks use it for dialog and toast work.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Index taken from the AutoPlayTrack extra, or -1 for none; it takes precedence over
	 * startupPlay and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	// Constructor
	public Audio71306() {
		super();
		// Starting value only; onStart replaces it with PodcastPreferences.getPlayerType.
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = 0xdfffffff;
		// Both colors start out equal; applyToolbarColors later resolves the real ones from the
		// theme or the swatch.
		inactiveColor = activeColor;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = defaultEnabled;
		notificationEnabled = defaultEnabled;
		alarmEnabled = defaultEnabled;
		shareEnabled = defaultEnabled;
		shareMenuEnabled = defaultEnabled;
		titleVisible = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71306_activity_title);
	}

	// Returns type of activity to be reported to analytics.
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// Returns the analytics event name.
	static private String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Returns the parent classes of the activity.
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Returns whether the parent activity can be reached from this activity.
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	// Returns whether this is a detail activity.
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Returns whether a toolbar should be used with this activity.
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Method called when the activity is starting
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71306_activity_title);

		// Setup the player controls
		ViewStub playbackControlStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub may be absent from the layout. Each findViewById below is
		// null-checked, so the activity still works with only the list.
		if (playbackControlStub != null) {
			playbackControlStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id its root declares.
			playbackControlStub.setInflatedId(View.NO_ID);
			// If nothing is inflated, the stub is hidden so it takes no space.
			if (playbackControlStub.inflate() == null) {
				playbackControlStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareSourceId == -1) {
			shareSourceId = AppInfo.getAppNameResId(this);
		}

		// Set control flags from bundle/intent
		boolean fromNotification = false;
		boolean hasTrackInfoItem = false;
		// Restores the track info dialog, the title and the refresh state after recreation.
		// setTrackTitle is called right away so the restored status text shows before the service
		// reconnects.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfoItem = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested, or the activity is being recreated.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is considered only on a fresh launch, never when the activity is opened from
		// the playback notification.
		startupPlay = (savedInstanceState == null) && !fromNotification;

		// Create initial song list
		if (Audio71306_PlaylistManager.isExpanding(this)) {
			// We were expanding before, so we're still expanding now

			// Reconstruct information about whether expanding
			if (savedInstanceState == null) {
				// On a fresh start while an expand is still running, the expandable and refresh
				// flags are recomputed from the resource arrays; after recreation the bundle has
				// already restored them.
				playlistExpandable = needRefresh = Playlist.isExpandable(
						this,
						R.array.Audio71306_track_types,
						R.array.Audio71306_track_files
				);
			}

			// Restore the refresh animation
			if (Audio71306_PlaylistManager.isLoadingOrExpanding(this)) {
				// Shows the spinner again for a load or expand still in progress;
				// startRefreshAnimation only records the request if the menu does not exist yet.
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio71306_track_types,
					R.array.Audio71306_track_files
			);
			// Asks the manager for the saved JSON playlist. The maximum age is 86400000 ms (24
			// hours), or 0 when the track info dialog was showing or a fetch was in progress. The
			// answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
			// and the latter triggers expandPlaylist.
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(
						(!showingTrackInfo && !hasTrackInfoItem) ? 86400000L : 0L
				);
			} else {
				// A non-expandable playlist is built synchronously from the file, title,
				// description and type arrays, tagged with the saved shuffle and repeat modes, and
				// shown at once through refreshList.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio71306/playlist_496147_504518_71306";
				PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Audio71306_track_files,
						R.array.Audio71306_track_titles,
						R.array.Audio71306_track_descriptions,
						R.array.Audio71306_track_types
				);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take the active color from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again into the same layout when the base class signals a delayed
		// load.
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After returning from the background, an expandable playlist is refreshed according to
		// the manager's last recorded status. EXPANDED triggers another expand, SAVED reloads the
		// JSON file with a 24-hour maximum age, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71306_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Start and connect to the audio player service
		if (!serviceBound && !bindRequested) {
			// Binding with BIND_AUTO_CREATE creates the service if needed, and the connection
			// callback sets audioService and serviceBound. bindRequested keeps a later onStart
			// from binding again while this bind is still pending.
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.pridetia.quranaudiolengkap30juz.audio.action.START",
					null,
					this,
					AudioService.class
			);
			startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The receivers go through LocalBroadcastManager, so they see only broadcasts sent inside
		// this process. Each is registered once per onStart and released in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Set up the controls to reflect the current state of playback
		updatePlaybackControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saves the scroll position, current track and playback state on every pause so that
		// restoreListPosition can return to them.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// On stop, an expandable playlist is written back to its JSON file unless the manager is
		// already saving or expanding; expandPlaylist asks for a save after expanding anyway.
		if (playlistExpandable && !Audio71306_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding does not stop a service that was also started with startService, so playback
		// carries on. Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes updatePlaybackControls and setTrackTitle look them up
		// again. progressUpdater also stops rescheduling itself once seekBar is null.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask skips onPostExecute, so a pending metadata fetch does not report
		// into a destroyed activity. stopBlinking leaves the current time visible.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only when non-null; on restore, its presence means a fetch was in progress.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types that setSoundAfterPermission passes to
		// requestPermissions. For example, choosing Alarm on track 5 without storage permission
		// requests code 3, and a grant then arrives here and calls setAsRingtone(5, TYPE_ALARM).
		// An empty result array means the request was cancelled, so nothing is set.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is dropped after any result, whether granted or not.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 belongs to the write-settings screen opened by requestWriteSettings. On return
		// the permission is checked again: if granted, the remembered type and track go on to the
		// storage-permission step; otherwise both are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					setSoundAfterPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch was found, so the controls keep their background, but the text and
		// icon colors are still reapplied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, Share appears as an always-visible action with its own icon; otherwise it
		// is removed.
		if (shareMenuEnabled) {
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
		// The refresh item exists only for expandable playlists. If a refresh began before the
		// menu was built, progressWhenReady is set and the animation starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false); // Add default menu actions
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
		switch (item.getItemId()) {
			// Always answered with a no-current-track message.
			case R.id.goto_current_track:
				eventHandled = true;
				if (eventHandled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.refresh:
				eventHandled = true;
				if (eventHandled) {
					// The scroll position is saved before expanding so the rebuilt list can scroll
					// back to it; expandPlaylist also starts the refresh animation.
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			// Repeat choices are handled only when a playlist exists; otherwise the item falls
			// through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					eventHandled = true;
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					eventHandled = true;
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					eventHandled = true;
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;

			// Shuffle choices leave eventHandled false, so after setPlaylistMode the item is also
			// passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			// The share text is built in this order. First comes the service's now-playing text
			// wrapped in listening_to, unless it is the no-track string, plus the item uri when
			// the item is remote. With no service track, the activity's current item is used via
			// getNowPlayingText. If the text is still empty, listening_to is filled with the app
			// name.
			case R.id.share:
				eventHandled = true;
				String text = "";
				boolean shareCurrentTrack = false;
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareCurrentTrack = true;
					}
				}
				if (shareCurrentTrack) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;

			// Stopping goes through startService with the service's stop action rather than a
			// direct method call.
			case R.id.stop:
				eventHandled = true;
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;
		}

		if (!eventHandled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved modes; any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.shuffle_mode_on;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View source) {
		if (source == null) {
			return;
		}
		switch (source.getId()) {
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;
			// The activity's list is handed to the service before the play intent, so TRACK_INDEX
			// refers to this list. The index is the list's current index, or 0 when there is no
			// playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
					);
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;
			// When the service is playing this list, it moves to the previous track itself.
			// Otherwise only the list's current index moves and the rows redraw, without starting
			// playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
					));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Same split as for previous: the service skips ahead when it owns this list;
			// otherwise the list advances with AdvanceReason.MANUAL and redraws.
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
					));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				RepeatMode repeatMode;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			case R.id.indicator_repeat:
				RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	// Invoked when a track is clicked.
	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Invoked when a context menu is about to be displayed for a track in the
	// list.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry carries its action in the group id (6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share) and the track index in the item id, and onContextItemSelected decodes
		// both. Ringtone is offered only on devices with a telephony radio.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						index,
						Menu.NONE,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
				menu.add(1,
						index,
						Menu.NONE,
						R.string.audio_context_menu_ringtone
				);
			}
			if (notificationEnabled) {
				menu.add(2,
						index,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmEnabled) {
				menu.add(3,
						index,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (shareEnabled) {
				menu.add(4,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share
				);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean eventHandled = false;
		// The item id is the track index set in onCreateItemContextMenu; the group id selects the
		// action.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 4:
					eventHandled = true;
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				// Setting a sound needs two grants. Write-settings comes first, through
				// requestWriteSettings and the system screen when missing; storage follows through
				// setSoundAfterPermission. The type number (1, 2 or 3) is carried through both
				// steps.
				case 3:
					eventHandled = true;
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 2:
					eventHandled = true;
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 1:
					eventHandled = true;
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundAfterPermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				// Stores the track and shows progress dialog 3; onPrepareDialog then starts the
				// matching metadata task.
				case 6:
					eventHandled = true;
					if (playlist != null) {
						AudioItem itemX = playlist.getItem(index);
						if (itemX != null) {
							trackInfoItem = itemX;
							showDialog(3);
						}
					}
					break;

				// Deletes the cached copy of the track, directly when the cache service is bound
				// and otherwise through a DELETE intent.
				case 19:
					eventHandled = true;
					if (playlist != null) {
						AudioItem itemX = playlist.getItem(index);
						if (itemX != null) {
							if (cacheService != null) {
								cacheService.delete(itemX.uri);
							} else {
								Intent intent = new Intent(
										"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemX.uri);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13:
					eventHandled = true;
					if ((playlist != null) && (cacheService != null)) {
						AudioItem itemX = playlist.getItem(index);
						if (itemX != null) {
							cacheService.cancelDownload(itemX.uri);
						}
					}
					break;
				// Downloads a remote, non-live track without autoplay.
				case 12:
					eventHandled = true;
					if (playlist != null) {
						AudioItem itemX = playlist.getItem(index);
						if ((itemX != null) && itemX.isRemote() && !itemX.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadSimple(itemX.uri);
							} else {
								Intent intent = new Intent(
										"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemX.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Downloads a remote, non-live track and passes along a PendingIntent from
				// createPlayCacheIntent to play it afterwards; if that intent could not be
				// created, nothing is downloaded.
				case 11:
					eventHandled = true;
					if (playlist != null) {
						AudioItem itemX = playlist.getItem(index);
						if ((itemX != null) && itemX.isRemote() && !itemX.type.isLiveStream()) {
							PendingIntent pendingIntent = createPlayCacheIntent(itemX, index);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(itemX.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent(
											"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", itemX.uri);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				// Resets the track's saved progress to 0. If it is the current track of the list
				// the service is playing, the service also seeks to 0 with autostart off. The rows
				// redraw only when something changed.
				case 18:
					eventHandled = true;
					if ((audioService != null) && (playlist != null)) {
						boolean cacheChanged = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							cacheChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							cacheChanged = true;
						}
						if (cacheChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 14:
				case 15:
					eventHandled = true;
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				case 16:
					eventHandled = true;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							));
						}
					}
					break;
				case 17:
					eventHandled = true;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							startService(new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							));
						}
					}
					break;
			}
		}

		if (!eventHandled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * These are managed dialogs: onCreateDialog runs once per id until removeDialog, while
	 * onPrepareDialog runs on every showDialog. Id 2 is the track info dialog and id 3 the
	 * progress dialog that drives fetching.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Create the track information dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				// noinspection deprecation
				dialog = new AlertDialog.Builder(
						this
				).setTitle(R.string.audio_context_menu_track_info).setView(
						trackInfoView
				).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// Both OK and cancel clear showingTrackInfo, so the saved state no
							// longer marks the dialog as showing.
							public void onClick(DialogInterface dialog, int i) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
				break;

			case 3:
				// Create the track info progress dialog
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
				// next showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						}
				);
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, shoutcast, description) shows with its heading and
		// separator only when its text is non-empty, and is hidden entirely otherwise. The title
		// falls back to track_has_no_title.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if ((title == null) || (title.length() <= 0)) {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// Posted so that the saved offset is applied after the new text is
							// laid out and the scroll range covers it.
							scrollview.post(
									new Runnable() {
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Create a new AsyncTask to retrieve track information
			final AudioItem itemY = trackInfoItem;
			// Picks the fetcher by track kind. A live stream uses StreamInfoTask, unless its uri
			// equals lastBadHtml, in which case empty metadata is shown at once. A file outside
			// the assets uses FileMetadataTask, and an asset is opened here as an
			// AssetFileDescriptor for AssetMetadataTask.
			if (itemY != null) {
				if (itemY.type.isLiveStream()) {
					if (isNewHtml(itemY.uri)) {
						trackInfoItem = itemY;
						StreamInfoTask task = new StreamInfoTask(new Audio71306MetadataTrackListener(this, itemY));
						trackInfoTask = task;
						task.execute(new String[]{itemY.uri});
					} else {
						showTrackInfo(itemY, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = itemY;
					TrackInfoCallback notify = new Audio71306TrackInfoCallbackImpl(this, itemY);
					if (!itemY.isAsset()) {
						FileMetadataTask task = new FileMetadataTask(notify);
						trackInfoTask = task;
						task.execute(new String[]{itemY.uri});
					} else {
						// Asset track which can be accessed with AssetFileDescriptor
						AssetMetadataTask task = new AssetMetadataTask(notify);
						trackInfoTask = task;
						try {
							String path = itemY.uri;
							// Asset paths are relative to the playlist folder when one is set; for
							// folder "audio" and uri "t1.mp3", the opened path is "audio/t1.mp3".
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							AssetFileDescriptor af = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{af});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												Toast.makeText(
														Audio71306.this,
														R.string.unable_to_get_track_info,
														Toast.LENGTH_LONG
												).show();
											}
										}
								);
							}
						}
					}
				}
			} else {
				// With no track to look up, the progress dialog is dismissed in the same deferred
				// way, along with an error toast.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast.makeText(
											Audio71306.this,
											R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG
									).show();
								}
							}
					);
				}
			}
		}
	}

	// Expands the playlist
	private void expandPlaylist() {
		// Publishes to the manager a playlist built from an expander carrying only this list's id,
		// modes and owner, then asks it to expand the resource arrays and save the result to
		// Audio71306_playlist.json. The activity picks the result up in the PLAYLIST_EXPANDED
		// branch of PlaylistManagerReceiver, which reads getCurrentPlaylist and stops the
		// animation.
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio71306_PlaylistManager.class
		);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio71306/playlist_496147_504518_71306";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71306_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71306_track_files
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71306_track_titles
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71306_track_descriptions
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71306_track_types
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71306_playlist.json"
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Sends maxAge as MAX_AGE_MILLISECS; the callers here pass 0 or 86400000 (24 hours). The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.LOAD",
				null,
				this,
				Audio71306_PlaylistManager.class
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71306_playlist.json"
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge
		);
		startService(intent);
	}

	/**
	 * The list is handed over through setCurrentPlaylist before the SAVE intent is sent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.action.SAVE",
				null,
				this,
				Audio71306_PlaylistManager.class
		);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71306_playlist.json"
		);
		Audio71306_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Plays the specified track
	private void playTrack(int index) {
		// Selects the track in the activity's list and looks it up through the adapter. When both
		// the item and the service exist, it hands the list to the service with autostart off and
		// sends a play intent for that index. Nothing happens without an adapter item or a
		// service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
				);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes updatePlaybackControls replace the title with the
				// service's now-playing text. If the service is not bound, the same play intent is
				// reused to bind.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackControls();
				}
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; null counts as not new.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Much of the control and receiver logic depends on this: the service exists and its list
	 * matches the activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Clears the fetch state immediately, then builds the dialog text on the main thread. For
	 * example, metadata with stream title "Live" gives a title made of the track title, two line
	 * separators and then "Live". The shoutcast section lists online status, listeners, peak,
	 * maximum and bitrate on separate lines; empty metadata leaves only title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						public void run() {
							removeDialog(3);
							trackInfoTitle = "";
							trackInfoShoutcast = "";
							String lineSeparator = System.getProperty("line.separator");
							// Compares by identity with the shared empty instance.
							if ((metadata != null) && (metadata != TrackMetadata.empty())) {
								if (metadata.getStreamTitle().length() > 0) {
									trackInfoTitle = item.title;
									trackInfoTitle += (lineSeparator + lineSeparator + metadata.getStreamTitle());
								} else {
									trackInfoTitle = item.title;
								}
								trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
								trackInfoShoutcast += lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
								trackInfoShoutcast += lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
								trackInfoShoutcast += lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
								trackInfoShoutcast += lineSeparator;
								trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	// Saves the state of the list view
	private void saveListPosition() {
		// Stores the first fully visible row (0 when none is fully visible), the playback state
		// and the current track in this activity's private preferences; commit writes
		// synchronously.
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Restores the state of the list view
	private void restoreListPosition() {
		// Scrolls back to the row stored by saveListPosition, with 0 as the default.
		int pos;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	// Gets the repeat mode for the player
	private RepeatMode getRepeatMode() {
		// The saved preference wins. The playlist's or the service's mode is used only when
		// preferences are unavailable, and OFF when neither exists.
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			mode = RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}
		return mode;
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

	// Gets the saved repeat mode for the player, or null if the preferences are unavailable.
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf throws if the stored name is not a RepeatMode constant; loadShuffleMode
			// behaves the same way for ShuffleMode.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	// Gets the shuffle mode for the player
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			mode = ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}
		return mode;
	}

	// Gets the saved shuffle mode for the player, or null if the preferences are unavailable.
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	// Sets the shuffle mode for the player
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		// Applies the mode to the activity's list, shuffling it when shuffle is turned on. The
		// service's list then gets the mode too, and is shuffled only when there is no activity
		// list or hasSameOrder reports a different order. Finally the indicator is updated and the
		// mode saved.
		Playlist serviceList = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if ((serviceList != null)) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	// Set the repeat mode for the player
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The service, the activity's list, the indicator and the preference all receive the new
		// mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * -1 takes the active color from the toolbar theme's primary color; any other value is used
	 * directly, and ThemeUtils derives the inactive color from it. The playback buttons and time
	 * texts get the active tint, while shuffle and repeat get the inactive one until
	 * updateIndicators runs.
	 */
	private void applyToolbarColors(int bodyTextColor) {
		if (bodyTextColor == -1) {
			final int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				final Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
				activeColor = ThemeUtils.getPrimaryColor(themeStyle);
			}
		} else {
			activeColor = bodyTextColor;
		}
		inactiveColor = activeColor;
		final int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			final Context toolbarThemeStyle = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarThemeStyle, activeColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(activeColor);
		}
	}

	// Updates the current playback time
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// Updates the seek bar, times, title and buttons to reflect the current playback state
	private void updatePlaybackControls() {
		// seekBar is looked up on every call because onStop nulls it. While the service is playing
		// this list, the bar is enabled with the track's duration as its maximum and the current
		// position as its progress; a position or duration of -1 shows "0:00". Otherwise
		// everything resets to the no-track state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only after titleView was reset, when there is no
					// status yet, or while it still says no track; otherwise error text or
					// restored text stays.
					if ((titleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop, which keeps rescheduling
						// itself while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call and acts only on moves made by the user.
				// It seeks the service only while the service is still on this list, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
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
	}

	// Builds the share text for a track
	private String getNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever of the three are non-empty, appends
		// the uri for remote tracks, and falls back to the uri alone when there is no title; the
		// result is wrapped in listening_to. Example: title "T", no album, artist "A" and year "Y"
		// give "T (A, Y)".
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String value = item.album;
				hasAlbum = (value != null) && (value.length() > 0);
				value = item.artist;
				hasArtist = (value != null) && (value.length() > 0);
				value = item.year;
				hasYear = (value != null) && (value.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + item.album;
						if (hasArtist) {
							nowPlaying = nowPlaying + ", " + item.artist;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + item.year;
						}
					} else {
						if (hasArtist) {
							nowPlaying = nowPlaying + item.artist;
							if (hasYear) {
								nowPlaying += (", " + item.year);
							}
						} else {
							if (hasYear) {
								nowPlaying += item.year;
							}
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	// Updates the total playback time
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Updates the track title
	private void setTrackTitle(String title) {
		// statusText changes even when the view cannot be found, so the saved state keeps the
		// latest title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// Hands the new playlist to the audio service, keeping the track that is currently selected there
	private void mergePlaylistPosition(Playlist newList) {
		// Nothing happens unless both the service and the new list exist. If the service's list is
		// not equal to the activity's and does not match newList, it returns without touching the
		// service. Otherwise the service's current index carries over. When that index is -1 or
		// points at an item other than the one playing, the playing item is looked up in newList,
		// first by indexOf and then by uri. Example: service index 4 with the playing item at 7 in
		// newList gives 7.
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list also takes on the service's playback state before it is handed
				// over.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	// Returns whether the cached file for the given path exists
	private boolean isCachedFile(String path) {
		// True only with a bound cache service, a non-empty path and an existing file at the
		// cache's path for it.
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * On connect, the service's list and the activity's are reconciled. A non-empty service list
	 * that matches is adopted, so both sides share one instance and one current index; an empty or
	 * absent one is replaced by the activity's list. Any pending autoplay is handled afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackControls();
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getState() == PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// An explicit AutoPlayTrack extra wins over the first-launch autoplay of track 0.
				// Both are consumed here, so a later reconnect does not start playback again. As in
				// refreshList, autoplay starts only when the service is stopped, or paused on
				// another list.
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startupPlay = false;
				} else if (startupPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startupPlay = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * PendingIntent identity ignores extras, so each call takes fresh request codes from
	 * IdGenerator; with flags 0, an earlier intent under the same code would otherwise be reused
	 * with its old extras. The play intent carries the track index, player type, playlist id,
	 * manager prefix and title, plus a nested PendingIntent that reloads Audio71306_playlist.json.
	 */
	private PendingIntent createPlayCacheIntent(AudioItem item, int index) {
		int id = IdGenerator.next();
		PendingIntent pendingIntent = null;
		Playlist soloList = playlist;
		String title = item.title;
		Intent playIntent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
				null,
				this,
				AudioService.class
		);
		playIntent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
				index
		);
		playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
		if ((soloList != null)) {
			playIntent.putExtra(
					"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
					soloList.id
			);
		}
		playIntent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
				Audio71306_PlaylistManager.getActionPrefix()
		);
		if ((title != null) && !title.isEmpty()) {
			playIntent.putExtra(
					"com.pridetia.quranaudiolengkap30juz.extra.TITLE",
					title
			);
		}
		Intent soloListIntent = Audio71306_PlaylistManager.createLoadIntent(
				this,
				"Audio71306_playlist.json"
		);
		PendingIntent listPendingIntent = PendingIntent.getService(
				this,
				IdGenerator.next(),
				soloListIntent,
				0
		);
		playIntent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
				listPendingIntent
		);
		pendingIntent = PendingIntent.getService(
				this,
				id,
				playIntent,
				0
		);
		// A null result is reported here, and it makes the caller skip the download.
		if (pendingIntent == null) {
			Toast.makeText(
					this,
					R.string.error_unable_to_start_audio_service,
					Toast.LENGTH_LONG
			).show();
		}
		return pendingIntent;
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Loads audio_cache.dat, then calls mergeAndDelete with this activity's own cache file
			// name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71306_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Checks each playlist item against its cache record off the main thread and returns whether
	 * any record changed; onPostExecute then redraws the list unless the task was cancelled.
	 * activity must be set before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio71306 activity;

		@Override
		protected final void onPostExecute(Object item) {
			Boolean update = (Boolean) item;
			if (!isCancelled()) {
				if (update) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateNeeded = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean allowDownloads = CacheSettings.isCacheEnabled();
				boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so cancelling in onStop ends it
					// early. A downloaded flag is cleared when caching is off or the file is gone,
					// and a DOWNLOADED state without the flag becomes downloaded or NONE depending
					// on whether the file exists.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNow = item.isSameAs(nowPlaying);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean cached = allowDownloads && activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										activity.cacheService.setDownloaded(uri, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = allowDownloads && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued remote, non-live items start downloading when
								// auto-download is allowed. A PLAYING or STREAMING record that is
								// not the current track of the service's list becomes STOPPED.
								if (allowQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.downloadSimple(item.uri);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playlistMatch || !isNow) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistMatch && isNow) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updateNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean cached = allowDownloads && activity.isCachedFile(cacheItem.fileName);
									if (!cached) {
										activity.cacheService.setDownloaded(uri, false);
										updateNeeded = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = allowDownloads && activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService localCacheService = activity.cacheService;
				}
			}
			return updateNeeded;
		}
	}

	/**
	 * Each tick alternates the current time between visible and invisible; blinking runs while
	 * playback is paused, and stopBlinking leaves the time visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						if (titleVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						titleVisible = !titleVisible;
					}
				}
			}
	);

	// Refreshes the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms while the service is playing; it stops once playback
		// stops or once onStop clears seekBar.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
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

	/**
	 * Second permission step, for WRITE_EXTERNAL_STORAGE. It records the request, then either
	 * explains the need first and asks, or asks directly with the sound type as request code. When
	 * permission is already granted, it sets the sound right away and clears the pending state.
	 */
	private void setSoundAfterPermission(int type, int index) {
		final String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The recorded type serves as the request code, so
										// onRequestPermissionsResult knows which sound to set.
										ActivityCompat.requestPermissions(
												Audio71306.this,
												PERMISSIONS_WRITE_EXTERNAL_STORAGE,
												pendingPermissionRequest
										);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						PERMISSIONS_WRITE_EXTERNAL_STORAGE,
						type
				);
			}
		} else {
			switch (type) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * SHUFFLE only switches the tint to the active color and keeps the current icon; SEQUENTIAL
	 * and any other value restore the plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			// Update the shuffle mode button image
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS get the active tint, OFF
	 * the inactive one.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImage != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImage.setColorFilter(ThemeUtils.resolveColor(
							this,
							R.attr.colorPrimary
					));
					repeatIndicatorImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for ringtones, the device has a telephony radio; each
	 * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtone(final int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
					} else {
						if (!hasCellular() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						} else {
							// Set item as the current sound
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
	 * for any other.
	 */
	private String getSoundTypeName(int type) {
		int typeResourceId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeResourceId);
	}

	/**
	 * Below API level M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles; cancel, back or any other
	 * button clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Shows the progress action view on the refresh item, or stores the request in
	 * progressWhenReady if the menu is not built yet.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared either way, so a later menu build does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Assumes a phone when TelephonyManager is unavailable; PHONE_TYPE_NONE means the device has
	 * no telephony radio.
	 */
	private boolean hasCellular() {
		boolean hasCellular = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasCellular = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellular;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * The pause button shows only while playing and while the service owns this list; in every
	 * other case the play button shows. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enabled = isPlayingCurrentPlaylist();
		if (isPlaying && enabled) {
			// Hide the play button and show the pause button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Show the play button and hide the pause button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on first use, passing this activity as context and as both listeners;
	 * otherwise it swaps in the current playlist. It then restores the scroll position. The
	 * autoplay logic matches onServiceConnected, and whichever of the two first runs with both a
	 * playlist and a service consumes the request.
	 */
	protected void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio71306
			);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistMatch = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startupPlay = false;
				} else if (startupPlay) {
					boolean playlistMatch = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
						playTrack(0);
					}
					startupPlay = false;
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing the list this activity shows.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, or valueOf throws.
				PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing already shows the pause button and restarts the time at 0:00.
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
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Stopped clears the title unless it already reads no track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(
								getString(R.string.no_track)
						)) {
							setTrackTitle("");
						}
						break;
				}
				// The rows redraw after every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no track. A new text that arrives while the service is
				// stopped blanks the title if anything other than no track is showing.
				String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(
								getString(R.string.no_track)
						)) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				// Service errors are shown in place of the track title.
				String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the manager's outcomes. A loaded or expanded list replaces the activity's list,
	 * takes the saved modes and is merged with the service; a missing saved list starts an expand;
	 * an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistMatch = false;
				// Computed before playlist is replaced, so it compares the service's list with the
				// old list. It is false whenever audioService is null, which keeps the later
				// setPlaylist call from running without a service.
				if (audioService != null) {
					playlistMatch = (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71306_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistPosition(playlist);
					refreshList();
					updateIndicators();
					// The loaded list is written straight back to the JSON file.
					savePlaylist();
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the list is built from the resources instead.
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatch = false;
				if (audioService != null) {
					playlistMatch = (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist);
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio71306_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylistPosition(playlist);
					refreshList();
					updateIndicators();
					if (playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71306.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (errorStatusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// gets a reaction.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Blinking stops only once currentTimeView has been looked up, and the view is then left
	 * visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
}
