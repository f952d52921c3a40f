/*
 * Runs a screen that lists a playlist of audio tracks and mirrors the state of a bound
 * AudioService. From it the user can play, pause, skip, shuffle, repeat, share, download or
 * inspect a track, or set it as ringtone, notification or alarm sound. onCreate either builds the
 * playlist at once from parallel array resources or, when the list is expandable, asks the
 * playlist manager service to load or expand it; that service answers with local broadcasts and
 * hands the result over through its static loaded-playlist slot. onStart binds the audio service
 * and registers three local receivers, and onStop undoes both; when the service connects, the
 * activity and service playlists are reconciled and a pending autoplay is consumed once. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both playlists, while
 * ringtone-style actions carry their request through the write-settings screen and the storage
 * permission prompt in two pending fields.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter rows, so user input reaches onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("Convert2Lambda")
public class Audio71259 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share actions use it
	 * to fall back to the application name when no track text is available.
	 */
	int appNameResId = -1;

	/**
	 * These two hold the context-menu group (1, 2 or 3) and the track index while the user passes
	 * through the write-settings screen or the storage permission prompt; -1 in either means
	 * nothing is pending, and each result path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Resolves the repeat mode in this order: stored preference, then the activity's playlist,
	 * then the service, then OFF. getSavedRepeatMode substitutes OFF for a missing key and returns
	 * null only when there are no preferences, so the stored value wins whenever preferences exist
	 * and the later branches are only a fallback.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, for shuffle: stored preference, activity playlist,
	 * service, then SEQUENTIAL. A missing preference key already yields SEQUENTIAL inside
	 * getSavedShuffleMode, so the playlist and service branches are reached only when preferences
	 * are null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, which
	 * Settings.System.canWrite reports; on older releases the manifest permission is enough, so
	 * the method answers true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null manager
	 * also counts as telephony present. The ringtone context entry and setAsRingtoneType consult
	 * this before offering or setting a call ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * separate object, then updates the indicator, stores the mode and shows the toast. Switching
	 * to SHUFFLE reorders the lists immediately; switching to SEQUENTIAL only changes the flag
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			boolean same = false;
			if (playlist != null)
			{
				same = (servicePlaylist.hasSameOrder(playlist));
			}
			// The service list is reshuffled only when hasSameOrder reports that its order differs
			// from the activity's list, so a list already in the activity's order keeps that
			// order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && !same)
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// The mode is stored by enum name and read back with valueOf in
				// getSavedShuffleMode, so renaming a ShuffleMode constant would make an old stored
				// value throw IllegalArgumentException on the next read. commit writes
				// synchronously, so the value is stored before the toast appears.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the service first and then the activity's playlist, so both repeat alike even when
	 * they hold different objects; the indicator, stored preference and optional toast follow as
	 * in setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name and parsed with valueOf in getSavedRepeatMode; renaming a
				// RepeatMode constant would make old stored values throw on read.
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Track-info dialog state. These fields are written by showTrackInfo, saved in
	 * onSaveInstanceState and read back in onCreate, so an open dialog and its scroll offset
	 * survive a configuration change.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup; showTrackInfo clears it when results arrive, and the progress
	 * dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask currentMetadataTask;
	/**
	 * Compared by isNewHtml against a live stream's uri to decide whether a fresh stream lookup is
	 * started; it is carried through the saved state bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * The activity's own list; it may be replaced by the service's instance when the two match, or
	 * by the list the playlist manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides whether
	 * the list is loaded asynchronously, saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from the notification; the first autoplay
	 * attempt in the service connection or in refreshList clears it, so autoplay happens at most
	 * once per launch.
	 */
	private boolean autoPlayPending;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh action item, kept so its progress view can be expanded and collapsed later; null
	 * until the menu is built, or when the menu drops the refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that progress should start once the refresh item exists, because showRefreshButton
	 * may run before onCreateOptionsMenu; it is saved across configuration changes.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private CacheSession cacheSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Both colours start equal and are replaced by applyThemeColors; the shuffle and repeat
	 * indicators switch between them to show on and off.
	 */
	private int activeColor = 0xDfffffff;
	private int inactiveColor = 0xDfffffff;

	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set while a bind has been requested and not yet released, so a second onStart before onStop
	 * does not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as dialog
	 * removal and showing track info, run on that thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent; -1 means none. It is read only when there is
	 * no saved state and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Mirrors whatever setTrackTitle last displayed, including the empty string and the no-track
	 * placeholder; several handlers compare it with that placeholder, and it is saved for
	 * restoration.
	 */
	private String statusText;

	/**
	 * Builds the screen, restores saved state, then obtains the playlist. The order matters: views
	 * and restored flags must exist before the playlist branch, because loadPlaylist's maximum age
	 * depends on the restored track-info flags and refreshList needs the recycler view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all three receivers with this manager.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71259_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id declared in its own layout instead of an
			// id supplied by the stub.
			stub.setInflatedId(View.NO_ID);
			View contentView = stub.inflate();
			if (contentView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// them often; the other buttons only need their click listener.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler: unlike the buttons, this view is used without a
		// null check here and in several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value already set survives repeated calls.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// True while the track info dialog is shown or being prepared
		boolean restoringTrackInfo = false;
		// Restoring after a configuration change or process death. restoringTrackInfo becomes true
		// both when the info dialog was showing and when a lookup for trackInfoItem was still in
		// progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BNDL_SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(BNDL_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(BNDL_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BNDL_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BNDL_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BNDL_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BNDL_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BNDL_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BNDL_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BNDL_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BNDL_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(BNDL_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(BNDL_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BNDL_PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The autoplay extra is honoured only on first creation; after a rotation the same
			// intent is still attached, and reading it again would restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(INTENT_AUTOPLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
		}

		// Opening from the notification returns to audio the service already handles, so no
		// automatic start is queued.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle this instance starts the work itself; when it is already busy,
		// an earlier request is running and its result will arrive through
		// PlaylistManagerReceiver.
		if (!Audio71259_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71259_track_types, R.array.Audio71259_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh launch passes one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) as the
				// maximum age; when the info dialog is showing or being restored it passes 0.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? AUTODOWNLOAD_INTERVAL : 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A plain list is built synchronously from four parallel arrays: files, titles,
				// descriptions and types. Its id string is the same literal expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio71259/playlist_496147_504518_71259";
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio71259_track_files,
						R.array.Audio71259_track_titles, R.array.Audio71259_track_descriptions,
						R.array.Audio71259_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// Without saved state the flags are derived from the resources; with saved state they
			// already came from the bundle above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71259_track_types, R.array.Audio71259_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the refresh progress; a plain load does not.
			if (Audio71259_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to resolve the colour from the toolbar theme;
		// onToolbarSwatchReady may later call it again with a concrete colour.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * True for any non-null value other than the one stored in lastBadHtml; a null argument counts
	 * as not new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
	 * blink while playback is paused. The paused-state paths start it, and stopBlinking halts it
	 * and forces the view visible so it never stays hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				// Make the current time blink
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A negative choice, such as an adapter position of -1, is ignored before anything changes.
	 */
	@Override
	public void onItemClick(int choice)
	{
		if (choice < 0)
		{
			return;
		}

		playTrack(choice);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item added here uses the track index as its item id and an action constant as its group
	 * id; onContextItemSelected relies on that pairing. The header uses the track title, or a
	 * generic title when the item is null, in which case the info entry is left out.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that report telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Seeds the manager's static loaded-playlist slot with a list built from an expander that has
	 * only id, source, modes and owner set. It then starts the manager with the array resource ids
	 * and the file name, and SAVE_AFTER_EXPANDING asks for the result to be stored. The outcome
	 * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71259_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71259/playlist_496147_504518_71259";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71259_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71259_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71259_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71259_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71259_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71259_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh progress is shown right away; the expanded or error broadcasts, or onStop,
		// hide it again.
		startService(intent);

		showRefreshButton();
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request so onCreateOptionsMenu can start it once the menu is built.
	 */
	private void showRefreshButton()
	{
		// Without the menu item yet, remember to show the progress once the menu is created
		startProgressWhenReady = (refreshItem == null);
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the action view and clears any deferred request, so a later menu creation does not
	 * restart it.
	 */
	private void hideRefreshButton()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Inflates the menu, then keeps or removes the share and refresh items. refreshItem is
	 * captured here so the show and hide helpers can reach it, and a progress request that arrived
	 * before the menu existed is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// When the refresh action is dropped, refreshItem is reset to null so the helpers do
		// nothing.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; any
	 * shuffle mode other than SEQUENTIAL checks the "on" entry, and an unknown repeat mode falls
	 * back to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (mode != Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries act only when a playlist exists; the shuffle entries apply in any case but
	 * leave itemHandled false, so those selections also go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The scroll position is saved before expansion replaces the list, so refreshList can
			// restore it afterwards.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;

			// Builds the share text from what is playing. When the service has a track, its
			// now-playing text is used unless it is empty or the no-track placeholder, and for a
			// remote item the uri is appended after a space. Otherwise the playlist's current item
			// is described. Text left empty falls back to the listening_to string with the
			// application name.
			case R.id.share:
			{
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (listeningTo.length() > 0)
						{
							listeningTo += " ";
						}
						listeningTo += audioItem.uri;
					}
				}
				else
				{
					// A current index of -1 means no current track, so nothing is described and
					// the application-name fallback applies.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						listeningTo = buildTrackDescription(audioItem);
					}
				}

				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				itemHandled = true;
			}
			break;

			// Sends the stop action to the bound service's class; without a bound service the item
			// is still reported handled.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				itemHandled = true;
				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop need a bound service; previous and next use the service only when it is
	 * on this playlist and otherwise move the local cursor.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service receives the activity's playlist before the play action, so the
				// TRACK_INDEX extra, the playlist's current index or 0 without a list, refers to
				// that list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on another playlist, previous only moves this playlist's cursor
			// and redraws the rows; nothing starts playing.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as on, so the
			// next tap goes back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
			// its own toast. For example, two taps from OFF end at ALL_TRACKS with the
			// repeating_all_songs message.
			switch (getRepeatMode())
			{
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

	/**
	 * Dispatches a context choice by its group id, with the item id as the track index.
	 * itemHandled starts true and only the default case clears it, so any recognised group, even
	 * one that did nothing, is not passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int contextChoice = item.getItemId();
		// The item ID is the track index; -1 means the item isn't a track entry
		if (contextChoice == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean itemHandled = true;
		Intent intent;
		switch (item.getGroupId())
		{
			// The item is stored before showDialog, because onPrepareDialog for
			// DLG_GETTING_TRACK_INFO reads trackInfoItem to pick and start the metadata lookup.
			case CONTEXT_MENU_GROUP_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextChoice);
					if (audioItem != null)
					{
						trackInfoItem = audioItem;
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;

			// The three ringtone-style groups share one path: without write-settings access the
			// user goes to the system screen first, and the storage check runs afterwards from
			// onActivityResult. The group constant travels on as both ringtone type selector and
			// permission request code.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_RINGTONE, contextChoice);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, contextChoice);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION, contextChoice);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, contextChoice);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(CONTEXT_MENU_GROUP_ALARM, contextChoice);
					}
					else
					{
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, contextChoice);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareMenuEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextChoice);
						if (audioItem != null)
						{
							String listeningTo = buildTrackDescription(audioItem);
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_JUMP_TO:
				playTrack(contextChoice);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Plays a downloadable, non-live track by downloading it and giving the cache service
			// a prepared play intent to fire. The play intent carries the track index, playlist
			// id, manager prefix and optional title, plus a pending intent wrapping the manager's
			// load intent for the saved playlist file.
			case CONTEXT_MENU_GROUP_PLAY_VIA_CACHE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextChoice);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator; pending
						// intents that differ only in extras would otherwise be matched to an
						// existing one and keep its old extras.
						int requestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", contextChoice);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null)
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71259_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}

						Intent loadIntent = Audio71259_PlaylistManager.createLoadIntent(this, "Audio71259_playlist.json");
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with the autoplay flag and the pending
							// play intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingPlay);
							}
							else
							{
								intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextChoice);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadSimple(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service; without it this choice does
			// nothing.
			case CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(contextChoice);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Pause and stop act only when the service holds a playlist matching this one and the
			// chosen row is its current track; otherwise the choice is silently ignored.
			// startIndex and autoStart are reset before the action is sent.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.matches(audioService.getPlaylist()) ? playlist.isCurrentIndex(contextChoice) : false);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = (playlist.matches(audioService.getPlaylist()) ? playlist.isCurrentIndex(contextChoice) : false);
					if (isCurrent)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track the service seeks to 0 and the stored progress is reset; for
			// any other track only the stored progress is reset, which needs the cache service.
			// isCurrent is reused afterwards to mean that something changed and the rows need
			// redrawing.
			case CONTEXT_MENU_GROUP_RESET_PROGRESS:
				{
					if (audioService != null && playlist != null)
					{
						boolean isCurrent = (playlist.matches(audioService.getPlaylist()) ? playlist.isCurrentIndex(contextChoice) : false);
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(contextChoice), 0);
							}
							isCurrent = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(contextChoice), 0);
							isCurrent = true;
						}

						if (isCurrent)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			// Deletion goes to the bound cache service directly, or as a DELETE intent when it is
			// not bound.
			case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(contextChoice);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				itemHandled = false;
				break;
		}

		return itemHandled || super.onContextItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * -1 means no primary colour was found, so the controls background keeps its colour; the text
	 * colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyTextColor);
	}

	/**
	 * Chooses the active colour, derives the inactive one and tints the player controls. With -1
	 * the colour comes from the toolbar theme's primary colour; if that theme attribute is
	 * missing, activeColor keeps its current value. Play, pause, previous, next and the time
	 * labels use the active colour, while the shuffle and repeat indicators start inactive until
	 * their update methods recolour them.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		// inactiveColor equals activeColor unless the toolbar theme resolves, in which case
		// ThemeUtils derives it from activeColor.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Saves the scroll position and current track each time the screen loses the foreground, and
	 * clears retainingConfig.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * Uses a named preferences file, whereas the list position uses getPreferences, which is
	 * private to this activity class; the modes therefore live in a different file from the scroll
	 * position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences(PREF_SHARED_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written to the
	 * activity-private preferences, the two mode keys to the named player preferences.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Extras read from the launching intent in onCreate.
	 */
	private static final String INTENT_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; changing one loses that value when
	 * older saved state is restored.
	 */
	private static final String BNDL_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BNDL_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BNDL_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BNDL_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BNDL_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BNDL_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BNDL_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BNDL_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BNDL_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BNDL_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BNDL_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BNDL_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BNDL_LAST_BAD_HTML = "LastBad7Html";
	private static final String BNDL_STATUS_TEXT = "StatusText";

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	// Context menu groups; the ringtone, notification and alarm groups double as permission request codes
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_VIA_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_JUMP_TO = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED = 19;

	/**
	 * Maximum playlist age passed when loading on a fresh start or after onRestart.
	 */
	private static final long AUTODOWNLOAD_INTERVAL = DateUtils.DAY_IN_MILLIS;

	/**
	 * Request code for the write-settings screen; it stays apart from the permission request codes
	 * 1 to 3, which reuse the context-menu group numbers.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Returns "audio_event": the lowercased type name plus a suffix.
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71259_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Handles the return from the write-settings screen. The result code is ignored; access is
	 * checked again with canWriteSettings, and if granted the pending request continues to the
	 * storage check, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the context-menu group that asked, so each case maps its group to a
	 * RingtoneManager type and uses the stored track index. Denial, or an empty grant array from
	 * an interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending pair is cleared after every result, including codes passed on to the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Hands the current list to the manager through its static slot before starting the SAVE
	 * action, so the manager finds it when the intent arrives.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.action.SAVE", null, this, Audio71259_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71259_playlist.json");
		Audio71259_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis through; the reply
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.action.LOAD", null, this, Audio71259_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71259_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * On connection the controls are refreshed from the service, blinking restarts if it is paused
	 * on this playlist, the two playlists are reconciled, any pending autoplay is consumed, and
	 * the indicators are redrawn.
	 */
	private ServiceConnection audioServiceConnection =
		new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				refreshPlayerUi();
				if (audioService != null && isPlayingThisPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service without a list, or with an empty one, takes the activity's list
					// without starting playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.matches(servicePlaylist))
					{
						// When the lists match, the activity adopts the service's instance so both
						// share one current index, and the adapter is pointed at it.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// An explicit autoplay track wins over the default of playing the first track.
					// Either one is consumed once, and plays only if the service is stopped, or
					// paused on another playlist.
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// Example: reopening the screen while the service is paused on this playlist
					// gives canAutoPlay false, so the paused track is not restarted; paused on
					// another playlist, or stopped, gives true.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if (canAutoPlay)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			// Only the flag is cleared; audioService still refers to the old object until
			// onDestroy clears it.
			public void onServiceDisconnected(ComponentName arg0)
			{
				serviceBound = false;
			}
		};

	/**
	 * On connection the cache service loads its common data file and then receives mergeAndDelete
	 * with this screen's own file name; cacheSession is cleared on disconnection.
	 */
	private ServiceConnection audioCacheConnection =
		new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;

				audioCacheService.load("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio71259_cache.dat");
			}

			public void onServiceDisconnected(ComponentName arg0)
			{
				cacheBound = false;
				cacheSession = null;
			}
		};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Relays playback broadcasts from the service to the player controls, but only while the
	 * service holds a playlist matching this one; broadcasts about other playlists are dropped
	 * before the action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

				// PlaybackState.valueOf needs the STATE extra to be a valid constant name: null
				// throws NullPointerException and an unknown name throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is being prepared: show its text, show the pause button, stop
					// blinking and reset the elapsed time to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// seekBar is nulled in onStop, so it may need to be found again here. The
					// title is cleared unless it is null or already shows the no-track
					// placeholder.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// refreshPlayerUi reads position and duration again and schedules
					// progressRunnable, which keeps the seek bar moving.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored while the seek bar reference is null; the position is applied in the
				// same units as the duration that became the seek bar's maximum.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows the no-track placeholder. A non-empty text arriving while
				// the service is stopped becomes an empty title unless the placeholder is
				// currently shown.
				String trackDescription = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				if (trackDescription == null || trackDescription.length() == 0)
				{
					trackDescription = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackDescription = "";
					}
				}
				setTrackTitle(trackDescription);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line; a broadcast without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the list from the
	 * manager's static slot, keep the current modes, hand it to the service where appropriate and
	 * redraw; NOT_LOADED falls back to expanding from resources; an ERROR with ERROR_EXPANDING
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// is on one matching the old list, so it can take the new one.
				boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio71259_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// servicePlaylist is the same object as the new playlist; the name marks the
					// list that will be handed to the service.
					Playlist servicePlaylist = playlist;

					if (audioService != null && servicePlaylist != null)
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null)
						{
							// When the service holds another copy of the loaded list, the
							// service keeps its current track by finding the matching entry in the
							// new list. If the service is on a different playlist, it is left
							// alone.
							Playlist.prepare();
							// If the service already holds this exact object there is no index to
							// carry over.
							if (currentPlaylist != servicePlaylist)
							{
								if (currentPlaylist.matches(servicePlaylist))
								{
									// Example: the service's old list is at index 4 and that entry
									// is the service's current item, so 4 is kept. If the index is
									// -1 or points at another item, the current item is searched
									// in the new list, first as an item and then by uri. If both
									// searches give -1, isValidIndex rejects it and the new list
									// keeps its own index.
									int servicePlaylistChoice = currentPlaylist.getCurrentIndex();
									if (servicePlaylistChoice == -1 || !AudioItem.areSame(currentPlaylist.getItem(servicePlaylistChoice), audioService.getCurrentItem()))
									{
										AudioItem audioItem = audioService.getCurrentItem();
										if (audioItem != null)
										{
											servicePlaylistChoice = servicePlaylist.indexOf(audioItem);
											if (servicePlaylistChoice == -1)
											{
												servicePlaylistChoice = servicePlaylist.indexOfUri(audioItem.uri);
											}
										}
										else
										{
											servicePlaylistChoice = -1;
										}
									}

									if (servicePlaylist.isValidIndex(servicePlaylistChoice))
									{
										servicePlaylist.setCurrentIndex(servicePlaylistChoice);
									}
								}
								else
								{
									// A service on a different playlist is left untouched.
									updateService = false;
								}
							}

							// The new list takes the service's current playback state before it is
							// handed over.
							if (updateService)
							{
								servicePlaylist.playbackState = audioService.getState();
							}
						}
						if (updateService)
						{
							audioService.setPlaylist(servicePlaylist);
							audioService.startIndex = 0;
						}
					}

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back through the manager at once; the expanded
					// branch below does not save, since expansion was started with
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					// autoPlay was decided from the state before the swap, so the service gets the
					// new list here even when updateService was false above.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resources; the refresh
				// progress appears and PLAYLIST_EXPANDED follows.
				expandPlaylist();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same reconciliation as PLAYLIST_LOADED; it differs only in not saving the list
				// and in hiding the refresh progress at the end, even when no list was delivered.
				boolean autoPlay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio71259_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Playlist servicePlaylist = playlist;

					if (audioService != null && servicePlaylist != null)
					{
						boolean updateService = true;
						Playlist currentPlaylist = audioService.getPlaylist();
						if (currentPlaylist != null)
						{
							Playlist.prepare();
							if (currentPlaylist != servicePlaylist)
							{
								if (currentPlaylist.matches(servicePlaylist))
								{
									int servicePlaylistChoice = currentPlaylist.getCurrentIndex();
									if (servicePlaylistChoice == -1 || !AudioItem.areSame(currentPlaylist.getItem(servicePlaylistChoice), audioService.getCurrentItem()))
									{
										AudioItem audioItem = audioService.getCurrentItem();
										if (audioItem != null)
										{
											servicePlaylistChoice = servicePlaylist.indexOf(audioItem);
											if (servicePlaylistChoice == -1)
											{
												servicePlaylistChoice = servicePlaylist.indexOfUri(audioItem.uri);
											}
										}
										else
										{
											servicePlaylistChoice = -1;
										}
									}

									if (servicePlaylist.isValidIndex(servicePlaylistChoice))
									{
										servicePlaylist.setCurrentIndex(servicePlaylistChoice);
									}
								}
								else
								{
									updateService = false;
								}
							}

							if (updateService)
							{
								servicePlaylist.playbackState = audioService.getState();
							}
						}
						if (updateService)
						{
							audioService.setPlaylist(servicePlaylist);
							audioService.startIndex = 0;
						}
					}

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshButton();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
				// constant; a missing extra is skipped.
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Binds the current playlist to the recycler view, creating the adapter on first use, restores
	 * the scroll position, and runs any pending autoplay. Autoplay here needs both a playlist and
	 * a bound service; until then the service connection handles it instead.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71259));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restoring after each swap keeps the user's place when an expanded or loaded list
		// replaces the old one.
		restoreListPosition();

		// An explicit track is consumed as soon as the service is bound, whether or not it could
		// play; the default first-track start is tried only when autoPlayPending is set.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was pending, so there is no flag to clear.
				return;
			}

			autoPlayPending = false;
		}
	}

	private static final String PREF_SHARED_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

	/**
	 * Reads the index saved by saveListPosition from the activity-private preferences; with
	 * nothing saved it scrolls to 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int position = preferences.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Returns null only when preferences are unavailable; a missing key yields SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant throws IllegalArgumentException from valueOf.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			String modeString = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return shuffleMode;
	}

	/**
	 * Same contract as getSavedShuffleMode: null only without preferences, OFF for a missing key,
	 * and an exception for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			String modeString = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}

		return repeatMode;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}


	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
	 * with the playlist's playback state name and current index, all in one commit to the
	 * activity-private preferences.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick repeated toggles replace the text on screen instead of queueing a
	 * message per tap; null or empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the last title still reaches
	 * the saved state and the comparisons in the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return typeName;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Finishes a ringtone-style request once storage access is granted. The pending pair is
	 * recorded first so a later permission result can complete it. Without the permission the user
	 * sees an explanation when the system suggests one, or the request goes out at once, with the
	 * group constant (1, 2 or 3) as request code. With the permission, the group maps to a type
	 * and the pending pair is cleared.
	 */
	private void checkStoragePermissionAndSet(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when the button
										// is pressed, which still holds the group recorded above.
										ActivityCompat.requestPermissions(Audio71259.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// Example: group 3 (CONTEXT_MENU_GROUP_ALARM) becomes RingtoneManager.TYPE_ALARM; an
			// unexpected group sets nothing.
			switch (ringtoneType)
			{
				case CONTEXT_MENU_GROUP_RINGTONE:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the pending request and explains why the system write-settings screen is needed; OK
	 * opens that screen with REQUEST_WRITE_SETTINGS, and cancel or dismissal clears the pending
	 * pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri must name this application so the system screen
								// opens on its own setting.
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the track to SetRingtoneService after a chain of checks, each failing with its own
	 * toast: external storage must be mounted, the index must give an item, the item must not be a
	 * live stream, and a call ringtone needs telephony. Notification and alarm sounds skip the
	 * telephony check.
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// The playlist folder is sent along with the item and the requested type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Rebuilds the player controls from the service. When the service is on this playlist, the
	 * seek bar gets the track's duration and position, the times are formatted, the title is
	 * filled in if needed, and the progress timer starts while playing; otherwise everything
	 * resets to a disabled seek bar, 0:00 times and the no-track placeholder.
	 */
	private void refreshPlayerUi()
	{
		String text;

		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view has been found
					// yet or the current text is missing or the placeholder, so a message such as
					// an error stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means no known position and shows as 0 and "0:00"; the
					// duration below follows the same rule for the total time.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int trackDuration = audioService.getDuration();
					if (trackDuration != -1)
					{
						text = TimeFormatter.format(trackDuration);
					}
					else
					{
						text = "0:00";
					}
					setTotalTimeText(text);

					// Only a playing track schedules progressRunnable, which then reschedules
					// itself every second while playback continues.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each refresh. Only touches move playback, and
				// only while this playlist is in the service; the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
															 {
																 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
																 {
																	 if (fromTouch && audioService != null)
																	 {
																		 if (isPlayingThisPlaylist())
																		 {
																			 audioService.seekTo(progress);
																		 }
																		 setCurrentTimeText(TimeFormatter.format(progress));
																	 }
																 }

																 public void onStartTrackingTouch(SeekBar seekBar)
																 {
																 }

																 public void onStopTrackingTouch(SeekBar seekBar)
																 {
																 }
															 });

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that matches this one, whether playing, paused or
	 * stopped; most control updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until currentTimeView has been found, since the blink only touches that view.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and applies the active colour; SEQUENTIAL and any other mode
	 * reload the plain shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			Drawable drawable;
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					color = inactiveColor;
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(drawable);
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					color = inactiveColor;
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon while the other modes load the plain repeat icon; OFF
	 * and unknown modes end with the inactive colour, ONE_TRACK and ALL_TRACKS with the active
	 * colour from the filter applied at the end.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			Drawable drawable;
			int color;

			switch (mode)
			{
				case OFF:
					color = inactiveColor;
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					break;

				case ONE_TRACK:
					color = activeColor;
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					indicator.setImageDrawable(drawable);
					break;

				case ALL_TRACKS:
					color = activeColor;
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(primaryColor);
					break;

				default:
					color = inactiveColor;
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause only when the caller reports playing and the
	 * service is on this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Show play button when not playing
		boolean showPause = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reads the player type, binds the audio service unless a bind is already in progress,
	 * registers the service, ringtone and playlist-manager receivers, and refreshes the controls.
	 * Each receiver is created only while its field is null, and onStop nulls them again, so each
	 * start registers each receiver once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
		// travel with the bind intent.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with the local broadcast manager, so only broadcasts sent inside this process
		// through LocalBroadcastManager reach it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71259.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the new binding delivers its callback; onServiceConnected refreshes again
		// when it does.
		refreshPlayerUi();
	}

	/**
	 * Only expandable playlists are checked, after the ad state is reset. Status EXPANDED starts a
	 * fresh expansion; SAVED reloads the saved file with a maximum age of one day; any other
	 * status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio71259_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AUTODOWNLOAD_INTERVAL);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state onCreate reads back. The scroll offset is written only while the info
	 * dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable(BNDL_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(BNDL_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BNDL_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BNDL_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BNDL_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BNDL_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BNDL_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BNDL_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BNDL_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BNDL_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BNDL_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(BNDL_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BNDL_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BNDL_STATUS_TEXT, statusText);
	}

	/**
	 * Persists an expandable playlist unless the manager is already saving or expanding, then
	 * stops the cache sync task, unbinds the service, unregisters the receivers and drops view
	 * references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio71259_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling lets doInBackground stop at its next isCancelled check, and onPostExecute
		// then leaves the adapter alone.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These references are cleared so the next refresh looks the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	/**
	 * Cancels any metadata lookup and stops blinking before the activity goes away; audioService
	 * is cleared here rather than in onServiceDisconnected.
	 */
	@Override
	public void onDestroy()
	{
		if (currentMetadataTask != null)
		{
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		trackInfoItem = null;
		stopBlinking();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the managed dialogs. DLG_TRACK_INFO keeps its inflated view in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and OK or cancel clears
	 * showingTrackInfo. DLG_GETTING_TRACK_INFO is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DLG_GETTING_TRACK_INFO:
				{
					dialog = new ProgressDialog(this);
					ProgressDialog progressDialog = (ProgressDialog) dialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling stops the lookup, forgets the item and removes the dialog so the
					// next showDialog builds a new one; when no lookup is running the listener
					// does nothing further.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (currentMetadataTask != null)
							{
								currentMetadataTask.cancel(true);
								currentMetadataTask = null;
								trackInfoItem = null;
								removeDialog(DLG_GETTING_TRACK_INFO);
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
	 * Fills the dialogs each time they are shown. For track info, each optional section (artist,
	 * album, year, stream statistics, description) is shown only with non-empty text and hidden
	 * otherwise. For the progress dialog it starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DLG_TRACK_INFO:
				// Filled only while showingTrackInfo is set; otherwise the view keeps its previous
				// contents.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or missing title shows the track_has_no_title text.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has been laid out;
								// ScrollView clamps scrollTo to its content size, so scrolling
								// before layout would lose the saved offset.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DLG_GETTING_TRACK_INFO:
				// Picks the lookup by source: live streams use StreamInfoTask, asset files
				// AssetMetadataTask, other files FileMetadataTask; the running task is kept in
				// currentMetadataTask so it can be cancelled.
				if (trackInfoItem != null)
				{
					final AudioItem audioItem = trackInfoItem;
					if (audioItem.type.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml skips the lookup and shows
						// the info with empty metadata.
						if (isNewHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;
							StreamInfoTask streamTask = new StreamInfoTask(new Audio71259MetadataListener(this, audioItem));
							currentMetadataTask = streamTask;
							streamTask.execute(new String[] { audioItem.uri });
						}
						else
						{
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;
						TrackInfoCallback metadataListener = new Audio71259TrackInfoLoadedCallback(this, audioItem);
						// Audio in the assets folder has to be opened differently than files in regular storage
						if (audioItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							currentMetadataTask = assetTask;
							try
							{
								// A non-empty playlist folder is prefixed to the uri. Example:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String assetPath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								// openFd fails for a missing asset or one stored compressed; the
								// lookup is dropped and the progress dialog removed.
								e.printStackTrace();

								currentMetadataTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									// Removal is posted because this code runs while showDialog is
									// still preparing the same dialog.
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(DLG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(metadataListener);
							currentMetadataTask = fileTask;
							fileTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed on the next pass of
					// the handler.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DLG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Formats an item as the listening_to string. Example: title "A", album "B", no artist, year
	 * "2001" and remote uri U give the argument "A (B, 2001) U". Without a title the uri alone is
	 * used, and with neither the argument is empty.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String listeningTo = "";
		String trackDescription = "";
		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				trackDescription = audioItem.title;

				boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
				boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
				boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackDescription += " (";
					if (hasAlbum)
					{
						trackDescription += audioItem.album;
						if (hasArtist)
						{
							trackDescription += ", " + audioItem.artist;
						}
						if (hasYear)
						{
							trackDescription += ", " + audioItem.year;
						}
					}
					else if (hasArtist)
					{
						trackDescription += audioItem.artist;
						if (hasYear)
						{
							trackDescription += ", " + audioItem.year;
						}
					}
					else if (hasYear)
					{
						trackDescription += audioItem.year;
					}
					trackDescription += ")";
				}

				// The uri is appended only for remote items, after a space.
				if (audioItem.isRemote())
				{
					if (trackDescription.length() > 0)
					{
						trackDescription += " ";
					}
					trackDescription += audioItem.uri;
				}
			}
			else
			{
				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					trackDescription = audioItem.uri;
				}
			}
		}

		listeningTo = getString(R.string.listening_to, trackDescription);

		return listeningTo;
	}

	/**
	 * Receives the result of a metadata lookup. It forgets the running task and item at once, then
	 * posts to the handler the removal of the progress dialog, the filling of the info fields and
	 * the showing of DLG_TRACK_INFO.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata metadata)
	{
		currentMetadataTask = null;
		trackInfoItem = null;
		final AudioItem itemToFire = audioItem;
		final TrackMetadata metadataToFire = metadata;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DLG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// Compared by reference with TrackMetadata.empty(), so only that instance
					// counts as no metadata.
					if (metadataToFire != null && metadataToFire != TrackMetadata.empty())
					{
						String newLine = System.getProperty("line.separator");

						// With a stream title, the title becomes the item title, two line
						// separators and the stream title; otherwise it is the item title alone.
						if (metadataToFire.getStreamTitle().length() > 0)
						{
							trackInfoTitle = itemToFire.title + newLine + newLine + metadataToFire.getStreamTitle();
						}
						else
						{
							trackInfoTitle = itemToFire.title;
						}
						// The stream statistics text has five lines: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						shoutcast = getString(metadataToFire.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadataToFire.currentListeners, metadataToFire.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadataToFire.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadataToFire.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadataToFire.bitrate);
					}
					else
					{
						trackInfoTitle = itemToFire.title;
					}
					trackInfoShoutcast = shoutcast;
					// The lookup results fill only the title, stream section and description;
					// artist, album and year are blanked, which hides those sections in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToFire.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					isNewHtml(itemToFire.uri);
				}
			});
		}
	}

	/**
	 * Starts a track through the service. The index is set on the activity's playlist and the item
	 * is read from the adapter; without an item or a bound service nothing is sent. The service
	 * receives the playlist before the play action so TRACK_INDEX points into it.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);

			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// When not yet bound, the same intent binds, and onServiceConnected refreshes the
			// controls instead of this method.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * Polls the service position once per second while it plays; it stops rescheduling when
	 * playback stops, when the service reference is null, or when the seek bar reference is null,
	 * as after onStop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String text;
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cached download records with the files on disk and with what the service is
	 * playing, for every item in this playlist. It runs in the background, stops early when
	 * cancelled, and returns whether any record changed so onPostExecute can redraw the rows. It
	 * reaches the playlist and services through the activity reference.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio71259 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean updateList = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a service, playing markers are also reconciled; without one, only the file
				// checks in the second loop run.
				if (activity.audioService != null)
				{
					boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// An inactive playlist compares items against AudioItem.empty() rather than
					// the service's current item.
					AudioItem currentAudioItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String trackPath = audioItem.uri;
							boolean isTrackActive = audioItem.isSameAs(currentAudioItem);

							if (activity.audioCacheService.contains(trackPath))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

								// A record marked downloaded whose file is missing, or whose file
								// cannot be checked because caching is disabled or the name is
								// empty, loses its downloaded flag.
								if (cacheItem.downloaded)
								{
									boolean fileValid = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										fileValid = cacheFile.exists();
									}

									if (!fileValid)
									{
										activity.audioCacheService.setDownloaded(trackPath, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in the DOWNLOADED state without the downloaded flag
									// gets the flag when its file exists, or falls back to NONE
									// when not; either way the rows are redrawn.
									boolean fileValid = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										fileValid = cacheFile.exists();
									}

									if (fileValid)
									{
										activity.audioCacheService.setDownloaded(trackPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}

								// The state comes from the record fetched before the updates
								// above. Queued items are downloaded only with auto-download
								// enabled and only when downloadable and not live.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadSimple(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
										!(isPlaylistActive && isTrackActive))
								{
									// A PLAYING or STREAMING marker on any track other than the
									// one the service is playing from this playlist becomes
									// STOPPED.
									activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}

							// The active track gets STREAMING or PLAYING while the service plays
							// it, or PAUSED while paused, and the rows are redrawn.
							if (isPlaylistActive && isTrackActive)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
									}
									updateList = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String trackPath = audioItem.uri;

							if (activity.audioCacheService.contains(trackPath))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
								if (cacheItem.downloaded)
								{
									boolean fileValid = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										fileValid = cacheFile.exists();
									}
									if (!fileValid)
									{
										activity.audioCacheService.setDownloaded(trackPath, false);
										updateList = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileValid = false;

									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										fileValid = cacheFile.exists();
									}

									if (fileValid)
									{
										activity.audioCacheService.setDownloaded(trackPath, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			}

			return updateList;
		}

		/**
		 * A cancelled task leaves the adapter alone; otherwise the rows are redrawn only when some
		 * record changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean updateList = (Boolean) result;
			if (!isCancelled())
			{
				if (updateList && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
