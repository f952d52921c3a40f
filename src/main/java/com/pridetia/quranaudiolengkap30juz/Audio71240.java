/*
 * Shows one audio playlist as a scrolling list with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times and title) and drives playback by binding to AudioService and
 * sending it action intents. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into button, title and seek bar updates, but only while the service
 * holds a playlist that matches this one. The playlist itself is either built from resource arrays
 * or loaded, expanded and saved by Audio71240_PlaylistManager, whose results arrive as broadcasts
 * in PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so most service-dependent code checks
 * audioService for null first. Shuffle and repeat choices persist in shared preferences, and the
 * per-track context menu leads into ringtone permission flows, sharing, downloads and a two-dialog
 * track info flow.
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
 * Acts as its own click listener for the control bar and as the item-click and context-menu
 * listener that refreshPlaylistList hands to PlaylistAdapter, so taps on rows arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio71240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Initial value for the five menu feature flags declared below; each flag is read by
	 * onCreateOptionsMenu, onCreateItemContextMenu or onContextItemSelected to decide whether an
	 * entry is offered or acted on.
	 */
	private static boolean defaultFlag = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
	 * using the "material" key and the class names from getParentClassNamesArray.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// This activity's custom theme color, or -1 for default
	int appNameResId = -1;

	// Flag for configuration changed
	private boolean configRetained;

	// The action refresh action item
	private MenuItem refreshItem;

	// Should we start the refresh spinner when the refresh action item is ready?
	private boolean refreshPending;

	// Need to refresh the current playlist?
	private boolean needRefresh;

	// The track index waiting for a permission or settings result
	private int pendingTrackIndex = -1;

	// The saved status text
	private String statusText;

	// The stream player
	private PlayerType playerType = PlayerType.STREAM;

	// The handler
	private final Handler handler = new Handler();

	/**
	 * Content of the track info dialog (id 2), inflated once in onCreateDialog, filled in
	 * onPrepareDialog, and read by onSaveInstanceState for its scroll offset while the dialog is
	 * open.
	 */
	private View trackInfoView;

	/**
	 * Reused by showToast, so quick successive shuffle or repeat taps replace the text of a single
	 * toast instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Tint for play, pause, previous, next, the title and both time labels, and for the shuffle or
	 * repeat icon while that mode is on; applyColorTheme replaces it from the toolbar theme or a
	 * supplied primary color.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons while their mode is off; applyColorTheme sets it equal
	 * to activeColor and then derives a separate value only when the toolbar theme attribute
	 * resolves.
	 */
	private int inactiveColor = 0xdfffffff;

	// Track info dialog contents and the task that fetches them
	int trackInfoScrollY;
	/**
	 * These strings are what onPrepareDialog puts into dialog 2; showTrackInfo fills them, and
	 * onSaveInstanceState and onCreate carry them across recreation. A null or empty value hides
	 * that section's heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built in showTrackInfo from stream metadata; set to an empty
	 * string when the metadata is the shared empty instance.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched: set before dialog 3 is shown, cleared by
	 * showTrackInfo, by a cancelled fetch and by onDestroy, and saved in the bundle so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog and onDestroy can call
	 * cancel(true) on it.
	 */
	TrackInfoTask infoTask;

	// The last bad html url we tried
	volatile String lastBadHtml;

	// Are we bound to the service?
	private boolean serviceBound = false;

	// Bind requested flag
	private boolean bindRequested = false;

	// Should we auto-start playing once the playlist is ready?
	private boolean autoPlayPending;

	// Menu features enabled flags
	private boolean ringtoneMenuEnabled = defaultFlag;
	private boolean notificationMenuEnabled = defaultFlag;
	private boolean alarmMenuEnabled = defaultFlag;
	private boolean shareMenuEnabled = defaultFlag;
	/**
	 * shareOptionEnabled controls the toolbar share action in onCreateOptionsMenu, while
	 * shareMenuEnabled controls the per-track share entry in the context menu and its handling.
	 */
	private boolean shareOptionEnabled = defaultFlag;

	// Can this playlist be expanded?
	private boolean playlistExpandable;

	// The color swatch
	private int toolbarSwatch;

	// Display rotation when the activity was created
	private int lastRotation = -1;

	// Flag to do auto-play
	private int autoPlayTrackIndex = -1;

	// Flag for blinking
	private boolean titleBlinkVisible = false;

	// Receiver for ringtone service broadcasts
	private SetRingtoneReceiver ringtoneReceiver;

	// The track list
	protected RecyclerView recyclerView;
	/**
	 * Used both to scroll back to the saved row in restoreListPosition and to read the first fully
	 * visible row in saveListPosition.
	 */
	protected LinearLayoutManager layoutManager;

	// The playlist
	private Playlist playlist;

	// Playlist manager receiver for listening to playlist manager broadcasts
	private PlaylistManagerReceiver playlistReceiver;

	// The local broadcast manager for getting messages from the services
	private LocalBroadcastManager broadcastManager;

	// Audio service references
	private AudioService audioService;
	/**
	 * Null until cacheConnection reports a connection; the download, delete and cancel actions in
	 * onContextItemSelected fall back to intents addressed to AudioCacheService while it is null,
	 * and the rewind action skips the progress reset.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set and cleared by cacheConnection alongside cacheService.
	 */
	private boolean cacheBound;
	private CacheSession playbackBinding;
	/**
	 * Cancelled with cancel(true) and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Pending request code for permissions
	private int pendingRequestCode = -1;

	// Do we need to show the track info dialog after creating it?
	boolean showingTrackInfo;

	// Broadcast receiver for stream player broadcasts
	private AudioServiceReceiver audioStateReceiver;

	// Seek bar stuff
	private SeekBar seekBar;
	/**
	 * The time labels, title view and play/pause buttons are looked up lazily by the helpers that
	 * use them; onStop drops the title and seek bar references so they are looked up again the
	 * next time they are needed.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private android.widget.TextView trackTitleView;
	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;

	/**
	 * Bind callback for AudioService: on connection it refreshes the control bar, reconciles this
	 * playlist with the one the service holds, and carries out any auto-play that the launch
	 * requested.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder exposes the service through serviceRef; the null checks that follow allow
			// for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Run before the playlist reconciliation so the seek bar, buttons and title show the
			// service's state as soon as the connection exists.
			refreshPlaybackUi();
			// A service paused on this playlist makes the current time blink, matching what the
			// Paused broadcast does in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it, and ours is replaced by it only
				// when the two match; a service with no playlist or an empty one is given ours in
				// the else branch.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Adopting the service's instance means the list and the service share one
						// object, so the current index the service moves is what the adapter
						// draws.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					// The service has no tracks yet, so it receives this playlist with auto-start
					// off; playback starts only through the auto-play checks below.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// The launch intent's track index takes priority over the plain auto-play of track
				// 0. Both flags are cleared so the start happens once. This runs only when the
				// playlist already exists; otherwise refreshPlaylistList handles it after loading.
				// As there, playback starts only when the service is stopped or paused on another
				// playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// A launch-requested track index wins over the plain start at track 0; both flags
				// are cleared whether or not playback starts, so neither is tried again on a later
				// connection.
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// Redrawn after the reconciliation so the shuffle and repeat icons reflect whichever
			// playlist is now in use.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared here; audioService keeps its last value and
			// bindRequested stays true, and onStart binds again only when both flags are false.
			serviceBound = false;
		}
	};

	/**
	 * Bind callback for the cache service: it loads the shared "audio_cache.dat" file first and
	 * then hands mergeAndDelete this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71240_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// playbackBinding is dropped together with the cache service reference.
			playbackBinding = null;
		}
	};

	// Timer that blinks the current time while paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current time label between visible and invisible and then flips the
		// flag; with the flag starting false, the first tick hides the label and the next one
		// shows it again. stopTitleBlink forces the label visible when blinking ends.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	// Keeps the seek bar in sync with the playback position
	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service once a second while it plays. It reposts itself only while isPlaying
		// is true, so a pause or stop ends the loop until refreshPlaybackUi posts it again.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the seek bar receives -1, which
					// SeekBar clamps to its minimum, and the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the toolbar menu; share and refresh are removed unless their flags are set, and
	 * refreshItem is recorded so the refresh spinner can be driven later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// needRefresh is set for expandable playlists; if a refresh started before the menu
		// existed, startRefreshSpinner left refreshPending true, and the spinner starts here now
		// that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshSpinner();
		} else
		{
			// Clearing refreshItem makes startRefreshSpinner and stopRefreshSpinner only track
			// refreshPending for a playlist that cannot be refreshed.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71240_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent class names come from a string array resource; isParentReachable below decides
	 * through themeHelper whether one of them can be reached.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Request code 50 is the Modify System Settings screen opened by setSoundWithWriteSettings.
	 * The permission is rechecked with canWriteSystemSettings instead of reading resultCode; if
	 * granted, the stored request continues into the storage permission step, otherwise the
	 * pending request is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSystemSettings())
				{
					// User granted permission
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else
				{
					// User refused permission
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches control bar taps by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist before the play intent, so TRACK_INDEX
					// refers to a position in it; the index is the playlist's current one, or 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", currentIndex);
					// PLAYER_TYPE is sent as 0 on every play intent built in this class.
					playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}  else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }  else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}  else if (id == R.id.prev
                    ) {
				// Previous button
				if(isPlayingThisPlaylist())
                {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}  else if (id == R.id.next
                    ) {
				// Next button
				if(isPlayingThisPlaylist())
                {

                    // Same split as Previous: the service skips ahead when this playlist is
                    // active, otherwise the local index advances with reason MANUAL and the list
                    // is redrawn.
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle button
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off; the
				// toast text comes from the string chosen here.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat button
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, back to
				// OFF, and shows a toast naming the new mode.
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
				}
			}
		}
	}

	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id, the pairing onCreateItemContextMenu sets up; unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// -1 is never a track position, so such items go to super untouched.
		if (position != -1)
		{
			AudioItem audioItem;
			Intent sendIntent = null;
			Intent intent;
			int resid;
			String path;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Groups 1, 2 and 3 are ringtone, notification sound and alarm. Without Modify
				// System Settings the user is first sent to grant it; with it, the flow goes
				// straight to the storage permission step in setSoundWithPermission.
				case 1:
					// Ringtone
					if (ringtoneMenuEnabled)
					{
						if (canWriteSystemSettings())
							setSoundWithPermission(1, position);
						else
							setSoundWithWriteSettings(1, position);
					}
					break;
				case 2:
					// Notification sound
					if (notificationMenuEnabled)
					{
						if (canWriteSystemSettings())
							setSoundWithPermission(2, position);
						else
							setSoundWithWriteSettings(2, position);
					}
					break;
				case 3:
					// Alarm sound
					if (alarmMenuEnabled)
					{
						if (canWriteSystemSettings())
							setSoundWithPermission(3, position);
						else
							setSoundWithWriteSettings(3, position);
					}
					break;
				case 4:
					// Send now playing
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								// The share text names the track with its artist, album and year
								// and, for a remote item, its URI; the empty check falls back to
								// the app name.
								path = describeNowPlaying(audioItem);
								if (path.length() == 0)
									path = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, path);
							} else
							{
								resid = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
							}
						} else
						{
							resid = R.string.error_no_playlist;
							Toast.makeText(this, resid, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
				// Stores the item and shows the progress dialog (3); onPrepareDialog starts the
				// metadata task, and its callback later opens dialog 2 through showTrackInfo.
				case 6:
					// Track info
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 14 and 15 both start the chosen track.
				case 14:
				case 15:
					// Play
					playTrack(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null)
					{
						boolean doIt = playlist.matches(audioService.getPlaylist());
						if (doIt)
						{
							if (!playlist.isCurrentIndex(position))
								doIt = false;
						}
						if (doIt)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Move to beginning
					if (audioService != null && playlist != null)
					{
						boolean needUpdate = false;
						boolean doIt = playlist.matches(audioService.getPlaylist());
						if (doIt)
						{
							if (playlist.isCurrentIndex(position))
							{
								needUpdate = true;
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setProgress2(playlist.getUri(position), 0);
							} else
							{
								doIt = false;
							}
						}
						if (!doIt)
						{
							if (cacheService != null)
							{
								needUpdate = true;
								path = playlist.getUri(position);
								cacheService.setProgress2(path, 0);
							}
						}
						if (needUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null)
					{
						boolean doIt = playlist.matches(audioService.getPlaylist());
						if (doIt)
						{
							if (!playlist.isCurrentIndex(position))
								doIt = false;
						}
						if (doIt)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null)
					{
						audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 12:
					// Download
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						// Live streams and items that are not downloadable are skipped. With the
						// cache service bound the download starts directly; otherwise an intent to
						// AudioCacheService starts it with AUTOPLAY false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadSimple(audioItem.uri);
							} else
							{
								intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								// Do not start playback after the download completes
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);
						// Download and play: a PendingIntent that plays this track is handed to
						// the cache service, which can fire it once the file is ready.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent here gets a fresh request code; with flags 0, an
							// existing PendingIntent with an equal intent and the same request
							// code would be reused instead of a new one being made.
							int requestCode = IdGenerator.next();

							// Create an intent that will start playing the selected track
							Playlist ownerPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playTrackIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
							playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
							playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
							// The playlist id and the manager's action prefix identify the
							// playlist for the play intent's receiver.
							if (ownerPlaylist != null)
								playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", ownerPlaylist.id);
							playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
									Audio71240_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);

							// Intent that loads the playlist before playback starts
							Intent playlistLoadIntent = Audio71240_PlaylistManager.createLoadIntent(this, "Audio71240_playlist.json");
							playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
							// getService can return null; the user then gets an error toast and no
							// download starts.
							if (playTrackPendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, playTrackPendingIntent);
								} else
								{
									intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
									// Flag to start playback after download complete
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
									intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
									startService(intent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 19:
					// Delete
					if (playlist != null)
					{
						// Deletion uses the bound cache service when there is one, otherwise a
						// DELETE intent to AudioCacheService with the item's URI.
						audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.delete(audioItem.uri);
							} else
							{
								intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71240_activity_title);

		// The control bar comes from a stub; if inflation yields no view the stub is hidden.
		ViewStub musicControlsInflater = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsInflater != null) {
			musicControlsInflater.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id instead of replacing it.
			musicControlsInflater.setInflatedId(View.NO_ID);
			View view = musicControlsInflater.inflate();
			if (view == null)
				musicControlsInflater.setVisibility(View.GONE);
		}

		// Set handler for the play button
		if (playButton == null)
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		// Play and pause stay in fields because updatePlayButtons swaps their visibility later;
		// the other buttons only need a click listener.
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Set handler for the pause button
		if (pauseButton == null)
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		android.widget.ImageButton prevButton =
				(android.widget.ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		android.widget.ImageButton nextButton =
				(android.widget.ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		android.widget.ImageButton shuffleButton =
				(android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		android.widget.ImageButton repeatButton =
				(android.widget.ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that its own size does not depend on adapter contents, so row changes
		// do not force it to measure itself again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; describeNowPlaying and the share action use it to name the app.
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// Becomes true when a track info fetch was in progress before recreation; together with
		// showingTrackInfo it makes the load below use a max age of 0 instead of one day.
		boolean refreshOnIntent = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				refreshOnIntent = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status text
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title text back so the control bar does not briefly show an empty
			// title.
			if (statusText != null)
				setTrackTitle(statusText);

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean fromNotification = false;

		if (startIntent != null)
		{
			// The launch extra is honored only on a fresh start; after recreation it is forced to
			// -1 so the same track is not started again.
			autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// A fresh start that did not come from the notification plays track 0 once both the
		// playlist and the service are ready; opening from the notification leaves the service as
		// it is.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist, so no new
		// load starts here; only the flags and the spinner are set.
		if (!Audio71240_PlaylistManager.isLoading(this))
		{
			boolean mediaCheckLoadStarted = false;
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71240_track_types, R.array.Audio71240_track_files);
			// Expandable playlists are loaded through the manager, and the result arrives in
			// PlaylistManagerReceiver. Example: no saved state gives loadPlaylist(86,400,000 ms,
			// one day); a restored info dialog or fetch gives loadPlaylist(0).
			if (playlistExpandable)
			{
				needRefresh = true;

				if (!showingTrackInfo && !refreshOnIntent)
				{
					mediaCheckLoadStarted = true;
				}

				// Load the saved playlist through the playlist manager
				loadPlaylist(mediaCheckLoadStarted ? 24 * 60 * 60 * 1000 : 0L);
			} else
			{
				// Create the static playlist for this activity
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist, giving both paths one playlist identity.
				expander.id = "Audio71240/playlist_496147_504518_71240";
				expander = expander.fromResources(this, R.array.Audio71240_track_files, R.array.Audio71240_track_titles,
						R.array.Audio71240_track_descriptions, R.array.Audio71240_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// Built synchronously, so the list can be filled at once; no manager broadcast
				// will follow for this playlist.
				refreshPlaylistList();
			}
		} else
		{
			// Playlist load already started
			if (savedInstanceState == null)
			{
				// After recreation these flags were restored from the bundle, so they are
				// recomputed only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71240_track_types, R.array.Audio71240_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio71240_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Makes the volume keys adjust music volume while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// Get initial orientation
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Records the display rotation at creation in lastRotation.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyColorTheme take the primary color from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Dialog 2 shows the track details; dialog 3 is an indeterminate progress dialog shown
		// while the details load.
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog supplies its own container for
				// the view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Build the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								// Clearing showingTrackInfo on OK and on cancel stops
								// onSaveInstanceState from recording the dialog as open and stops
								// onPrepareDialog from filling it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDlg = new ProgressDialog(this);
				dialog = progressDlg;
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling aborts the running metadata task and removes dialog 3 so it
						// is built again next time; nothing happens when no task is held.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							// Remove the dialog
							removeDialog(3);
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// Cancel track info task if it is running
		if (infoTask != null)
		{
			// cancel(true) may interrupt the task's thread; the reference and the pending item are
			// dropped so nothing refers to this activity's fetch afterwards.
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		// Stops the blink timer and makes the current time label visible again, provided the label
		// was looked up.
		stopTitleBlink();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle entries act and then report unhandled, so the base class also sees them; the
		// repeat entries report unhandled only when there is no playlist.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.share:
				String description = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// appends the URI for a remote item; without a service track it describes this
				// playlist's current item, and with nothing at all it names the app.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (description.length() > 0)
							description += " ";
						description += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeNowPlaying(playlist.getCurrentItem());
				}
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			case R.id.refresh:
				// The scroll position is saved first so restoreListPosition can return to it when
				// the expanded playlist refills the list.
				saveListPosition();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				// This entry shows the no_current_track toast and does not move the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll row, playback state and current index are written on every pause, so a later
		// creation can restore the scroll row.
		saveListPosition();

		// Reset on every pause and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2 the stored strings fill each section; for dialog 3 the metadata task suited
		// to the item is started.
		if (id == 2)
		{
			// Nothing is filled unless showingTrackInfo is set, which showTrackInfo and restored
			// state do.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				View heading;
				View horizontalLine;
				TextView metaTextView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// The local copy shadows the field, so a missing title shows
					// track_has_no_title without changing the saved value.
					String trackInfoTitle = this.trackInfoTitle;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						trackInfoTitle = getString(R.string.track_has_no_title);
					textView.setText(trackInfoTitle);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (metaTextView != null)
					{
						metaTextView.setText(trackInfoArtist);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (metaTextView != null)
						metaTextView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (metaTextView != null)
					{
						metaTextView.setText(trackInfoAlbum);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (metaTextView != null)
						metaTextView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (metaTextView != null)
					{
						metaTextView.setText(trackInfoYear);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (metaTextView != null)
						metaTextView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (metaTextView != null)
					{
						metaTextView.setText(trackInfoShoutcast);
						metaTextView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (metaTextView != null)
						metaTextView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				metaTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (metaTextView != null)
					{
						metaTextView.setText(trackInfoDescription);
						metaTextView.setVisibility(View.VISIBLE);

						// Scroll the dialog to the saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its content;
							// before layout the scroll view has no content height to scroll
							// through.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (metaTextView != null)
						metaTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3)
		{
			// Dialog 3 starts the fetch. Live streams go to StreamInfoTask only when their URI
			// differs from lastBadHtml; otherwise the info dialog opens at once with empty
			// metadata.
			final AudioItem theItem = trackInfoItem;
			if (theItem != null)
			{
				if (theItem.type.isLiveStream())
				{
					if (isNewHtml(theItem.uri))
					{
						trackInfoItem = theItem;
						StreamInfoTask.TrackListener callback = new Audio71240MetadataListener(this, theItem);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{theItem.uri});
						return;
					}
					showTrackInfo(theItem, TrackMetadata.empty());
					return;
				}
				trackInfoItem = theItem;
				TrackInfoCallback callback = new Audio71240TrackInfoLoadedCallback(this, theItem);
				// Assets are opened as an AssetFileDescriptor, prefixed with the playlist folder
				// when one is set; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
				if (theItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					infoTask = assetTask;
					try
					{
						// Assets may live in the playlist's folder
						String filePath = theItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							filePath = folder + "/" + filePath;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						return;
					} catch (IOException e)
					{
						e.printStackTrace();

						infoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(theItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item is read by FileMetadataTask from its URI.
				FileMetadataTask fileTask = new FileMetadataTask(callback);
				infoTask = fileTask;
				fileTask.execute(new String[]{theItem.uri});
				return;
			}
			// Reached when trackInfoItem was null, for example after onDestroy or a cancelled
			// fetch cleared it while dialog 3 was being shown.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Audio71240.this, "Unable to get item for track info...", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the current shuffle and repeat options in the options menu
		MenuItem smiParent = menu.findItem(R.id.shuffle_mode);
		if (smiParent != null)
		{
			SubMenu subMenu = smiParent.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				int childResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem childItem = subMenu.findItem(childResId);
				if (childItem != null)
				{
					childItem.setChecked(true);
				}
			}
		}
		MenuItem rmiParent = menu.findItem(R.id.repeat_mode);
		if (rmiParent != null)
		{
			SubMenu subMenu = rmiParent.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int childResId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						childResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						childResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem childItem = subMenu.findItem(childResId);
				if (childItem != null)
				{
					childItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean handled = true;
		switch (requestCode)
		{
			// Request codes 1 to 3 match the context menu groups; code 3 (alarm) becomes type 4,
			// the value getSoundTypeName maps to alarm_sound. A denied request sets nothing.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingTrackIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingTrackIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingTrackIndex, 4);
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The pending request is cleared for every request code, handled or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After returning from the background, an EXPANDED status rebuilds the playlist through
		// the manager and a SAVED one reloads the file with a one-day max age; any other status
		// leaves the list as it is.
		if (playlistExpandable)
		{
			AdHelper.reset();

			// Check the playlist file status
			PlaylistStatus playlistStatus = Audio71240_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The fetch item is saved only while a fetch is pending; onCreate treats its presence as a
		// reason to load with max age 0.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored trackInfoScrollY stays as it is and is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save current progress state
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save current status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		// Binds the service and registers three local receivers; each step is guarded, so a
		// repeated onStart without onStop does not bind or register twice.
		super.onStart();
		// Re-read on every start so a player type changed elsewhere applies here.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START intent serves only for binding; with BIND_AUTO_CREATE the service is
			// created if needed, but bindService does not deliver the intent through
			// onStartCommand.
			Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register player state change receiver
		if (audioStateReceiver == null)
		{
			// Service broadcasts handled by AudioServiceReceiver; they arrive through
			// LocalBroadcastManager, so only this process's senders reach it.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null)
			{
				// Register receiver using the local broadcast manager
				broadcastManager.registerReceiver(audioStateReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				// Register receiver using the local broadcast manager
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			// Results of the playlist manager's load, expand and save requests, handled by
			// PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				// Register receiver using the local broadcast manager
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Run with whatever service reference is held; audioConnection runs it again once the bind
		// completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving it
		if (playlistExpandable && !Audio71240_PlaylistManager.isSaving(this))
			savePlaylistFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			// The bind flags reset only if the connection had been made.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioStateReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The title and seek bar references are dropped so they are looked up again when the
		// activity is next shown.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh action view if one is held and clears any deferred spinner start.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
	{
		// -1 means no swatch, which leaves the control bar background as it is; the primary color
		// is applied either way.
		if (swatchColor != -1)
		{
			// Set toolbar swatch color
			toolbarSwatch = swatchColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null)
				llControls.setBackgroundColor(toolbarSwatch);
		}
		applyColorTheme(primaryColor);
	}

	/**
	 * Overridden with an empty body, so leaving the activity runs no base class handling here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/*
	 * Stream list item click
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, so a tap without a valid adapter position starts
		// nothing.
		if (position < 0)
			return;

		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasCellularRadio())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	private String describeNowPlaying(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" with only the parts present, appends the URI for
		// remote items and wraps the result in listening_to. Example: title "T", artist "A", no
		// album, year "Y" gives "T (A, Y)"; with no title the URI alone is used.
		String description = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			description = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			// The local named genre holds the item's year, which is what appears as the last part
			// in parentheses.
			String genre = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasGenre = genre != null && genre.length() > 0;
			if (hasArtist || hasAlbum || hasGenre)
			{
				description += " (";
				if (hasArtist)
				{
					description += artist;
					if (hasAlbum)
						description += ", " + album;
					if (hasGenre)
						description += ", " + genre;
				} else if (hasAlbum)
				{
					description += album;
					if (hasGenre)
						description += ", " + genre;
				} else
				{
					description += genre;
				}
				description += ")";
			}
			if (audioItem.isRemote())
				description = ((description.length() > 0) ? description + " " : description) + audioItem.uri;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
		{
			description = audioItem.uri;
		}
		return getString(R.string.listening_to, description);
	}

	private void setSoundWithPermission(final int requestCode, final int position)
	{
		// The request is stored first because the permission answer arrives asynchronously. The
		// request code also names the sound kind: 1 ringtone, 2 notification, 3 alarm.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		// Make sure we have permission to write external files
		boolean hasPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission)
		{
			// Request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio71240.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else
		{
			// We have permission to set the sound
			switch (requestCode)
			{
				case 1:
					setItemAsSound(position, 1);
					break;
				case 2:
					setItemAsSound(position, 2);
					break;
				case 3:
					setItemAsSound(position, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	void showTrackInfo(final AudioItem audioItem, final TrackMetadata info)
	{
		// Called by the metadata callbacks and by onPrepareDialog. The dialog work is posted to
		// handler, which was created with the activity and so runs on its thread.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcast;
					// Real metadata puts the stream title under the track title, separated by a
					// blank line, and builds a five-line status block; for example, online=1
					// yields the online status line followed by the listener counts, peak and max
					// listeners, and bitrate.
					if (info != null && info != TrackMetadata.empty())
					{
						String newline = System.getProperty("line.separator");
						String title = info.getStreamTitle();
						if (title.length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + title;
						else
							trackInfoTitle = audioItem.title;
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else
					{
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Neither metadata path supplies artist, album or year, so those sections are
					// hidden; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the dialog
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void refreshPlaylistList()
	{
		// Creates the adapter on first use and afterwards swaps in the current playlist, restores
		// the saved scroll position, then runs any pending auto-play once the service is bound as
		// well.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71240));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// Without a bound service the auto-play flags stay set, so audioConnection can act on them
		// when the connection arrives.
		if (playlist != null && audioService != null)
		{
			// Should we play the track requested by the launching intent?
			if (autoPlayTrackIndex >= 0)
			{
				boolean isPreparing = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				boolean isDifferent = !playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist; the launch index is cleared either way.
				if (isPreparing || isPaused && isDifferent)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending)
			{
				boolean isPreparing = audioService.isStopped();
				boolean isPaused = audioService.isPaused();
				boolean isDifferent = !playlist.matches(audioService.getPlaylist());
				if (isPreparing || isPaused && isDifferent)
				{
					// Start playing from the beginning
					playTrack(0);
				}
			} else
			{
				// Nothing was pending, so it returns without touching the flags.
				return;
			}
			autoPlayPending = false;
		}

	}

	private SharedPreferences getActivityPrefs()
	{
		// A named preferences file that shuffle and repeat modes are stored in, separate from the
		// getPreferences file used for the scroll position.
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode currentShuffleMode()
	{
		// A stored preference wins; the playlist, then the service, then SEQUENTIAL are consulted
		// only when savedShuffleMode returns null.
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			// Defaults to SEQUENTIAL when nothing is stored; Enum.valueOf throws
			// IllegalArgumentException if the stored text is not a ShuffleMode name.
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.RepeatMode currentRepeatMode()
	{
		// Same order as currentShuffleMode: stored preference, then playlist, then service, then
		// OFF.
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.RepeatMode savedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			// Defaults to OFF when nothing is stored; valueOf throws for text that is not a
			// RepeatMode name.
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// The row saved by saveListPosition, or 0 when none was saved.
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		// Save list item position
		if (layoutManager != null)
		{
			// When no row is fully visible, NO_POSITION is stored as row 0, the top of the list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Also, save the playlist state
					if (playlist != null)
					{
						// The playlist's playback state and current index are saved with the
						// scroll row; commit writes them synchronously before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		// The seek bar is looked up again if onStop dropped it.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = false;
		// True whenever the service holds a playlist matching ours, whether or not it is actually
		// playing; most UI updates and every service broadcast are gated on it.
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
			isPlaying = true;
		return isPlaying;
	}

	private boolean canWriteSystemSettings()
	{
		boolean allowed = true;
		// Settings.System.canWrite exists from API 23; below that the check returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private void setSoundWithWriteSettings(final int requestCode, final int position)
	{
		// Explains the need, then opens the system Modify System Settings screen for this package
		// with request code 50; onActivityResult resumes the stored request when the user returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Open system settings to grant "Modify System Settings" permission
						Intent systemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's own entry.
						systemSettings.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
						startActivityForResult(systemSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean hasCellularRadio()
	{
		// Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means the device
		// has no voice radio, for example a Wi-Fi-only tablet.
		boolean hasCellularRadio = true;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null)
		{
			int phoneType = phoneManager.getPhoneType();
			hasCellularRadio = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasCellularRadio;
	}

	private boolean isNewHtml(String html)
	{
		// False for a null URI and for the URI recorded in lastBadHtml, true otherwise.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String path)
	{
		// Resolves the cache file name to a path through the cache service and checks it on disk;
		// false when the service is unbound or the name is null or empty.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private static String getEventKey()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void playTrack(int index)
	{
		// The playlist's current index moves first so the list shows the selection even if
		// playback cannot start.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Playback needs both an adapter item at that index and a service reference; without
		// either, only the index change above takes effect.
		if (audioItem != null && audioService != null)
		{
			// Start playing the selected track
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
			startService(playTrackIntent);

			// Cleared so setTrackTitle looks the title view up again.
			trackTitleView = null;
			// The play intent starts the service and, when not bound, is also used to bind it so
			// the control bar can follow the new track.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackUi();
			}
		}
	}

	private String getSoundTypeName(int type)
	{
		int resid;
		// Types are 1, 2 and 4, not the request codes 1 to 3; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case 1:
				resid = R.string.ringtone;
				break;
			case 2:
				resid = R.string.notification_sound;
				break;
			case 4:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	private void setItemAsSound(int position, int type)
	{
		// Needs mounted external storage, a playlist and a valid item; live streams are refused,
		// and ringtones need a phone radio. The work itself is done by SetRingtoneService, given
		// the item, the playlist folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			String type_name = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type_name), Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String msg)
	{
		// Ignores null or empty text.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void applyColorTheme(int newPrimaryColor)
	{
		// -1 reads the primary color from the toolbar theme; if that theme attribute does not
		// resolve (0), activeColor keeps its previous value.
		if (newPrimaryColor == -1)
		{
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
		} else
		{
			activeColor = newPrimaryColor;
		}
		// inactiveColor starts equal to activeColor and is derived from it only when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);

		// Update the main play button
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Update the pause button
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		// Update the previous button
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Update the next button
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Update the shuffle button
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to active when their mode is on.
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Update the repeat button
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			// SHUFFLE keeps the current drawable and only changes the tint to active; SEQUENTIAL
			// resets the drawable and uses the inactive tint.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			// ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain drawable
			// tinted active, and OFF the plain drawable tinted inactive.
			switch (repeatMode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only while playing and while the service is on this playlist; otherwise play
		// shows, so exactly one of the two found buttons is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is not found, so onSaveInstanceState keeps the
		// latest title.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	private void stopTitleBlink()
	{
		// Stops only once the time label has been looked up; the label is then forced visible so
		// blinking never leaves it hidden.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void startRefreshSpinner()
	{
		// Before the menu exists, refreshPending defers the spinner until onCreateOptionsMenu
		// finds the refresh item.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else
		{
			refreshPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshPending = false;
	}

	private void expandPlaylist()
	{
		// The manager gets this playlist's id, modes and owner through a playlist passed to a
		// static setter, and the track resource arrays and output file name through the intent;
		// the result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71240_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71240/playlist_496147_504518_71240";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Pass the playlist to the playlist manager statically
		Audio71240_PlaylistManager.setCurrentPlaylist(expander.build());

		// Set array of local file references
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71240_track_files);

		// Set array of titles for the local files
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71240_track_titles);

		// Set array of descriptions for the local files
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71240_track_descriptions);

		// Set array of track types for the local files
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71240_track_types);

		// Set file name for the output file for this playlist
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71240_playlist.json");

		// Tell the playlist manager to save the playlist after expansion
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAge)
	{
		// maxAge is in milliseconds, for example 24*60*60*1000 = 86,400,000 for one day; the
		// answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.action.LOAD",
				null, this, Audio71240_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71240_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.action.SAVE",
				null, this, Audio71240_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71240_playlist.json");
		// The playlist travels through the static setter because the intent carries only the file
		// name.
		Audio71240_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's playback position over to a newly loaded playlist
	private void mergeWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is a different instance but matches newPlaylist, the current
		// index is carried over; the service's playback state is copied whenever it has a
		// playlist, and the service is always given newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item there is the one being
					// played; otherwise the current item is looked up in the new list, first with
					// indexOf and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves newPlaylist's current index as
					// it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaybackUi()
	{
		// Find view references for time, seek and control views
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view has been found yet, no status
					// is stored, or the status is the no_track placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String currentTimeText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					// Update the total duration text
					int dur = audioService.getDuration();
					String durationText = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
					setTotalTimeText(durationText);

					// Keep the time slider in sync while playing
					if (audioService.isPlaying())
					{
						// Each call posts another updater; every copy stops reposting itself once
						// the service is no longer playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}

				// Set the seek bar touch listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the setProgress calls made by the updater and the
						// broadcasts, so only drags by the user seek the service.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update play/pause button states
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			// Set the current track title to no track
			setTrackTitle(getString(R.string.no_track));

			stopTitleBlink();

			// The list is redrawn so rows drop any playing marker once the service is not on this
			// playlist.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Applied to the service and the playlist, then stored under REPEAT_MODE so
		// currentRepeatMode returns it from now on.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getActivityPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		// Our playlist is reshuffled; the service's playlist is reshuffled only when hasSameOrder
		// says it differs from ours, so a shared instance, as adopted in audioConnection, is not
		// shuffled twice.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
		{
			// The local variable shadows the field, so this.playlist below refers to the
			// activity's playlist.
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
						playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getActivityPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with the service's
	 * playback state; it returns true when anything changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio71240 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Redraws only if the task was not cancelled and the pass reported a change.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Both settings are read once, before the loop, and used for every row.
				boolean canUseCache = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Is the service playing this activity's playlist?
					boolean isActivePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is active, AudioItem.empty() is compared instead, so
					// no row counts as the current one.
					AudioItem currentItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// Checks isCancelled on every row, so cancel from onStop ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							boolean match = audioItem.isSameAs(currentItem);
							if (activity.cacheService.contains(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									// Clear the flag if the cached file is gone
									if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(key, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setDownloaded(key, true);
									else
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item can be downloaded.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadSimple(audioItem.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !match))
								{
									activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; any other state, such as preparing,
							// skips the row.
							if (isActivePlaylist && match)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								} else
								{
									if (!activity.audioService.isPaused())
										continue;
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else
				{
					// Without a service only the on-disk checks run; rows with nothing to change
					// are skipped with continue, so updated is set only for a real change.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;
							if (activity.cacheService.contains(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.cacheService.setDownloaded(key, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (canUseCache && activity.cachedFileExists(cacheItem.fileName))
										activity.cacheService.setDownloaded(key, true);
									else
										activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Keeps the control bar in step with the service's broadcasts; each broadcast is ignored
	 * unless the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Only allow for the playlist managed by this activity
			if (!isPlayingThisPlaylist())
				return;
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				// Player state changed
				String playerState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and shows play; the title is blanked unless it
					// is already the no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					// Paused shows play and starts the time label blinking.
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Refresh the list so the playing icon is updated
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position changed
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's max, which
					// refreshPlaybackUi sets from the service's duration.
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text changed
				String nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; when the service is stopped, other text is
				// blanked unless the title is already the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				// Title shows the error message
				String message = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Receives the playlist manager's answers to load, expand and save requests and installs any
	 * playlist delivered.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the old playlist; a service with no playlist counts as equal.
				boolean playlistsEqual = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Preserve the repeat and shuffle mode
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Get the playlist from the manager
				Playlist newPlaylist = Audio71240_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current index and state into the new playlist before
					// the list is redrawn.
					mergeWithServicePlaylist(playlist);

					refreshPlaylistList();
					updateModeIcons();

					// The updated playlist needs to be saved
					savePlaylistFile();

					// If this playlist is the same as the audioService playlist, set the new playlist on the audioService
					if (playlistsEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built afresh from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsEqual = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Preserve the repeat and shuffle mode
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				// Get the playlist from the manager
				Playlist newPlaylist = Audio71240_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistList();
					updateModeIcons();

					// If this playlist is the same as the audioService playlist, set the new playlist on the audioService
					if (playlistsEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshSpinner();
			} else if (!"com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.Audio71240.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusCode = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
