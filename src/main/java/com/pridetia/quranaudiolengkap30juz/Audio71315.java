/*
 * Runs a playlist screen with play, pause, previous, next, shuffle, repeat and seek controls, and
 * drives AudioService through intents started with startService while bound to it between onStart
 * and onStop. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio71315_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns the service's state, position
 * and now-playing broadcasts into updates of the control bar and the list adapter, but only while
 * the service plays this activity's playlist. Long-pressing a row offers track info, share and
 * ringtone, notification or alarm sound; the sound actions pass through write-settings and storage
 * permission checks before SetRingtoneService starts. Track info is read by background metadata
 * tasks and shown through two managed dialogs, and shuffle and repeat choices persist in
 * SharedPreferences.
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
import com.pridetia.quranaudiolengkap30juz.CacheItem.CacheState;
import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Passed as both the row click listener and the row context menu listener when
 * refreshPlaylistAdapter creates the PlaylistAdapter, so row taps reach onItemClick and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio71315 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Keys for data we persist across restarts.
	private static final String		LAST_BAD_7_HTML_KEY							= "LastBad7Html";
	/**
	 * onSaveInstanceState stores the AudioItem whose info is being fetched under this key only
	 * when one exists; onCreate reads it back, and a non-null value also makes onCreate ask for a
	 * fresh playlist load with a max age of zero.
	 */
	private static final String		GETTING_TRACK_INFO_KEY						=	"GettingTrackInfo";
	private static final String		SHOWING_TRACK_INFO_KEY						= "ShowingTrackInfo";
	private static final String		TRACK_INFO_TITLE_KEY						= "TrackInfoTitle";
	private static final String		TRACK_INFO_ALBUM_KEY						= "TrackInfoAlbum";
	private static final String		TRACK_INFO_ARTIST_KEY						= "TrackInfoArtist";
	private static final String		TRACK_INFO_YEAR_KEY							= "TrackInfoYear";
	private static final String		TRACK_INFO_SHOUTCAST_KEY					= "TrackInfoShoutcast";
	private static final String		TRACK_INFO_DESCRIPTION_KEY					= "TrackInfoDescription";
	/**
	 * Holds the track info dialog's scroll offset, read live from its ScrollView at save time;
	 * onPrepareDialog posts a scrollTo with the restored value so the description reopens at the
	 * same place.
	 */
	private static final String		TRACK_INFO_SCROLL_Y_KEY						= "TrackInfoScrollY";
	/**
	 * These three keys go to the activity's own preferences file through saveListScroll, not into
	 * the instance Bundle; restoreListScroll reads back only the list index.
	 */
	private static final String		SAVED_LIST_INDEX_KEY						= "listIndex";
	private static final String		SAVED_PLAYER_STATE_KEY						= "playerState";
	private static final String		SAVED_CURRENT_TRACK_KEY						= "currentTrack";
	/**
	 * Lower-cased once at class load; getEventName appends "_event" to it.
	 */
	private static final String		PLAYLIST_TYPE								= "Audio".toLowerCase();
	/**
	 * Used as the id of every playlist this activity builds, both the one built directly from
	 * resources and the empty one handed to the manager before expanding.
	 */
	private static final String		PLAYLIST_FOLDER								= "Audio71315/playlist_496147_504518_71315";
	/**
	 * The same file name is passed to the manager for load, save and expand, and inside the reload
	 * PendingIntent attached to a download-and-play request.
	 */
	private static final String		PLAYLIST_FILENAME							= "Audio71315_playlist.json";
	/**
	 * When the cache service connects, this shared file is loaded first and the activity-specific
	 * file below is then given to mergeAndDelete.
	 */
	private static final String		SHARED_CACHE_FILENAME						= "audio_cache.dat";
	private static final String		CACHE_FILENAME								= "Audio71315_cache.dat";
	private static final String		STATUS_TEXT_KEY								= "StatusText";
	/**
	 * Saved so that a refresh spinner requested before the options menu existed is still started
	 * when onCreateOptionsMenu runs after a restart.
	 */
	private static final String		START_PROGRESS_WHEN_READY_KEY				= "StartProgressWhenActionReady";
	private static final String		NEED_REFRESH_ACTION_KEY						= "NeedRefreshAction";
	private static final String		PLAYLIST_IS_EXPANDABLE_KEY					= "PlaylistIsExpandable";

	/**
	 * These three codes double as the runtime permission request codes and as the switch keys in
	 * setAudioWithPermission and onRequestPermissionsResult, so each must stay distinct from
	 * REQUEST_WRITE_SETTINGS.
	 */
	private static final int		RINGTONE_REQUEST							= 1;
	private static final int		NOTIFICATION_REQUEST						= 2;
	private static final int		ALARM_REQUEST								= 3;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
	 * the progress dialog is what starts a metadata task.
	 */
	private static final int		DIALOG_TRACK_INFO							= 2;
	private static final int		DIALOG_GETTING_TRACK_INFO					= 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request only for this code.
	 */
	private static final int		REQUEST_WRITE_SETTINGS						= 50;
	
	/**
	 * Extra carrying the list position of the track the service should play; the play button sends
	 * the playlist's current index, row actions send the row position.
	 */
	private static final String		EXTRA_TRACK_INDEX							= "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
	private static final String		EXTRA_PLAYER_TYPE							= "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";

	private static boolean			enabled										= true;
	
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker	parentChecker				= new AndromoActivity.ParentChecker();
	
	int								appNameResId									= -1;
	private int						toolbarColor;

	/**
	 * Both fields hold -1 when no sound request is pending. setAudioWithPermission and
	 * requestWriteSettings fill them in, and every result path, including a refusal or a cancelled
	 * dialog, resets them to -1.
	 */
	private int						permissionRequestCode						= -1;
	private int						pendingItemIndex							= -1;

	private PlayerType				playerType									= PlayerType.STREAM;

	private Toast					toast										= null;

	/**
	 * Starting tints; applyThemeColors replaces both from the toolbar theme or the swatch colour
	 * before the controls are drawn with them.
	 */
	private int						activeTint									= 0xDFFFFFFF;
	private int						inactiveTint								= 0xDFFFFFFF;
	
	/**
	 * serviceBound is set by onServiceConnected, bindRequested when a bind call is issued; onStart
	 * binds only when both are false, so a pending bind is not issued twice.
	 */
	private boolean					serviceBound								= false;
	private boolean					bindRequested								= false;
	
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;
	private MenuItem				refreshItem;
	/**
	 * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
	 * can expand the item as soon as it is created.
	 */
	private boolean					startProgressWhenReady;
	private boolean					needRefreshAction;

	private Playlist				playlist;
	private boolean					ringtoneEnabled								= true;
	private boolean					notificationEnabled							= true;
	private boolean					alarmEnabled								= true;
	private boolean					shareEnabled								= true;
	private boolean					showShareAction								= true;

	/**
	 * True when the track resources can be expanded by the playlist manager; it decides whether
	 * onCreate loads a saved file or builds the list directly, and whether onStop and onRestart
	 * save or reload it.
	 */
	private boolean					playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; whichever of
	 * onServiceConnected and refreshPlaylistAdapter sees both first clears it.
	 */
	private boolean					autoPlayPending;
	private boolean					configRetained;
	/**
	 * Next visibility the blinker applies to the current time text; toggled on every blink tick.
	 */
	private boolean					titleVisible								= false;
	
	private LocalBroadcastManager	broadcastManager;

	private TextView				currentTimeText;
	private TextView				totalTimeText;
	private SeekBar					seekBar;
	private TextView				trackTitleText;
	private ImageButton				playButton;
	private ImageButton				pauseButton;

	// Toggles the visibility of the current time text while playback is paused.
	private BlinkTimer				titleBlinker								= new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the text when titleVisible is set and hides it otherwise, then flips
			// the flag, so ticks alternate. Nothing happens until setCurrentTimeText has cached
			// the view.
			if (currentTimeText != null) {
				if (titleVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted by showTrackInfo and
	 * onPrepareDialog run there even when the metadata callbacks arrive from elsewhere.
	 */
	private final Handler			handler										= new Handler();
	
	/**
	 * Fields shown by the track info dialog; fillTrackInfo writes them and onSaveInstanceState
	 * keeps them, so the dialog can be rebuilt after a configuration change.
	 */
	String							trackInfoTitle;
	String							trackInfoAlbum;
	String							trackInfoArtist;
	String							trackInfoYear;
	String							trackInfoShoutcast;
	String							trackInfoDescription;
	int								trackInfoScrollY;
	/**
	 * Non-null while the info for this item is being fetched; showTrackInfo, a cancelled progress
	 * dialog, an asset open failure and onDestroy clear it.
	 */
	AudioItem						gettingTrackItem;
	boolean							showingTrackInfo;
	private View					trackInfoView;
	
	private String					statusText;

	private CacheSession			serviceState;
	
	private int						displayRotation								= -1;

	/**
	 * Position of a track to start from the launch intent's "AutoPlayTrack" extra, or -1 for none;
	 * it is read only on a fresh start and takes priority over autoPlayPending.
	 */
	private int						autoPlayTrack								= -1;

	// The service that plays the track.
	private AudioService			audioService;

	// Listen for broadcast signals from the service.
	private AudioServiceReceiver	audioReceiver;

	// Connection to the service that plays the track.
	private ServiceConnection		audioConnection	= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The checks below allow for audioService being null after this cast, so no path here
			// calls into a missing service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Drawn first so the seek bar, times and buttons reflect the service before the
			// playlist hand-over below changes anything.
			updatePlayerUi();
			
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
				// Make sure the track title blinks so that the user knows they
				// have to resume the playback.
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				// A missing or empty service playlist means a new service instance, while a
				// non-empty one that matches ours means the service is already on this list; a
				// non-empty playlist that does not match is left on the service untouched.
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					// If this is a new service instance, feed it what we have
					// without playing any tracks yet.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					// If this is an existing service instance, get the
					// playlist the service is running and pass it to the
					// activity's adapter.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A specific track from the launch intent takes priority over first-track auto
				// play. Both are cleared so that refreshPlaylistAdapter does not start playback a
				// second time. As there, playback only starts if the service is stopped, or is
				// paused on a different playlist.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				// Example: a service paused on another playlist gives isPaused true and
				// playlistsMatch false, so canAutoPlay is true and our track replaces it; paused
				// on this same playlist gives false, so the user's paused track is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start playing the first track on the current playlist if
					// we have been asked to do that.
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			
			// The modes prefer the saved preferences but can fall back to the service's values,
			// which only become reachable once it is bound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Listen for broadcast signals from the ringtone service.
	private SetRingtoneReceiver		ringtoneReceiver;

	// Receive and handle broadcasts from the playlist manager.
	private PlaylistManagerReceiver	playlistReceiver;
	
	// The service that manages the cache.
	private AudioCacheService		audioCacheService;

	// Connection to the service that manages the cache.
	private ServiceConnection		cacheConnection	= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Set from the connection callback; nothing is downloaded or deleted through
			// audioCacheService until this runs, and the menu handlers fall back to starting
			// AudioCacheService with an intent meanwhile.
			cacheBound = true;
			
			audioCacheService.load(SHARED_CACHE_FILENAME);
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			serviceState = null;
		}
	};
	private boolean					cacheBound;

	/**
	 * Cancelled and dropped in onStop so a running sync does not touch the list after the activity
	 * stops.
	 */
	private CacheSyncTask						cacheSyncTask;

	/**
	 * Last stream URL that gave no usable metadata; volatile so a write from a background metadata
	 * callback is seen on the main thread. It is also kept across restarts in the instance Bundle.
	 */
	volatile String 				lastBadHtml;

	/**
	 * The running metadata task, if any; the progress dialog's cancel handler and onDestroy cancel
	 * it, and showTrackInfo forgets it once a result arrives.
	 */
	TrackInfoTask					metadataTask;

	// Updates the seek bar and the current time while playing.
	private Runnable				progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so pausing or
			// stopping ends the loop after one last update; updatePlayerUi and the Playing
			// broadcast start it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					String timeString;
					// A position of -1 means the service has no position to report, so the text
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71315_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return Audio71315.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the user returns from the system write-settings screen; if writing is now
		// allowed and a request is still pending, the same request code and row position go back
		// into setAudioWithPermission, otherwise the pending request is dropped. The superclass
		// sees every result as well.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (Audio71315.this.canWriteSettings(Audio71315.this)) {
				if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
					setAudioWithPermission(permissionRequestCode, pendingItemIndex);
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The activity's playlist is always given to the service first, so pressing
					// play switches the service away from any other playlist; the index sent is
					// the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio71315.this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list the move goes through the service so the audio
				// changes; otherwise only the local current index moves and the list is redrawn,
				// and nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio71315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio71315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle sets SEQUENTIAL for
				// it.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode each time.
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					// Repeat current song (OFF -> ONE).
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Repeat playlist (ONE -> ALL).
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Don't repeat (ALL -> OFF).
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id chooses the action and the item id carries the row's list position, as
		// onCreateItemContextMenu adds them; an item id of -1 and any unknown group go to the
		// superclass.
		int id = item.getItemId();
		boolean handled = true;
		if (id != -1) {
			switch (item.getGroupId()) {
			case 1: // Set ringtone handling.
				if (ringtoneEnabled) {
					// When system settings can already be written the storage permission step runs
					// at once; otherwise the user is first sent to the write-settings screen and
					// onActivityResult resumes from there with the saved request code and
					// position.
					if (canWriteSettings(Audio71315.this)) {
						setAudioWithPermission(RINGTONE_REQUEST, id);
					} else {
						requestWriteSettings(RINGTONE_REQUEST, id);
					}
				}
				break;
			case 2: // Set notification sound handling.
				if (notificationEnabled) {
					if (canWriteSettings(Audio71315.this)) {
						setAudioWithPermission(NOTIFICATION_REQUEST, id);
					} else {
						requestWriteSettings(NOTIFICATION_REQUEST, id);
					}
				}
				break;
			case 3: // Set alarm sound handling.
				if (alarmEnabled) {
					if (canWriteSettings(Audio71315.this)) {
						setAudioWithPermission(ALARM_REQUEST, id);
					} else {
						requestWriteSettings(ALARM_REQUEST, id);
					}
				}
				break;
			case 4: // Share handling.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							// Sent as a plain-text ACTION_SEND so the user picks the app that
							// receives the message.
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
					}
				}
				break;
			case 6: // Get track info handling.
				if (playlist != null) {
					// Remember that we are working on this item and show the
					// status dialog, which starts getting the track info.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Must be set before showDialog, because onPrepareDialog reads it to
						// choose and start the matching metadata task.
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11: { // Download and play track handling.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					// Live streams and items that are not downloadable are skipped without
					// feedback.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int reqCode = IdGenerator.next();
						String title = audioItem.title;

						PendingIntent pi = null;

						// The play intent carries the track index, playlist id, manager action
						// prefix, the title when non-empty, and a PendingIntent that reloads the
						// playlist file, so the service can start this track after the download
						// even if the activity has gone.
						final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, Audio71315.this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, id);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						
						if (playlist != null) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71315_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}
						Intent bcIntent = Audio71315_PlaylistManager.buildLoadIntent(Audio71315.this, PLAYLIST_FILENAME);
						// Each PendingIntent gets a fresh IdGenerator request code, so an earlier
						// one built from an equal intent is not reused with stale extras.
						PendingIntent pBcIntent = PendingIntent.getService(Audio71315.this, IdGenerator.next(), bcIntent, 0);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", pBcIntent);
						pi = PendingIntent.getService(Audio71315.this, reqCode, playIntent, 0);
						if (pi != null) {
							// With the cache service connected the download is requested directly;
							// otherwise the same request goes to AudioCacheService as a DOWNLOAD
							// intent with the autoplay flag and the PendingIntent in extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pi);
							} else {
								final Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, Audio71315.this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio71315.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;

			case 12: { // Download track handling.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Same as download-and-play but with autoplay false and no play intent, so
						// the file is only cached.
						if (audioCacheService == null) {
							final Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, Audio71315.this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadSimple(audioItem.uri);
						}
					}
				}
			} break;
			case 13: // Cancel download.
				if (playlist != null) {
					// Cancelling needs the connected cache service; without it the item is left as
					// it is.
					if (audioCacheService != null) {
						// Cancel the download if it is running.
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14: { // Play track handling.
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
			} break;

			case 15: { // Start playback handling.
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
			} break;

			case 16: { // Pause handling.
				// Pause and stop act only when the service is on this playlist and the row is its
				// current track, so a long press on another row does not affect what is playing.
				if ((audioService != null) && (playlist != null) &&
				        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				}
			} break;
			case 17: { // Stop handling.
				if ((audioService != null) && (playlist != null) &&
				        (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio71315.this, audioService.getClass());
					startService(intent);
				}
			} break;
			case 18: { // Clear resume position handling.
				// For the track the service is on it seeks to 0 and, with the cache service
				// present, resets the stored progress too; for any other row only the stored
				// progress is reset, which needs the cache service. The list redraws only when
				// something changed.
				boolean changed = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(id), 0);
						changed = true;
					}
					
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			case 19: // Un-cache handling.
				// Removes the cached copy of the row's file, directly through the service or by
				// starting AudioCacheService with a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							final Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, Audio71315.this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers and onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71315_activity_title);
		// The controls layout lives in a ViewStub and is inflated here, before the buttons below
		// are looked up; if inflation gives nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root's own id in place. onToolbarSwatchReady
			// looks the controls up by R.id.music_controls.
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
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
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; playTrackAt, updatePlayerUi and the receivers
		// call getAdapter on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		// Only restores values; the playlist itself is rebuilt or reloaded below, and the dialogs
		// are restored by the managed dialog mechanism.
		if (savedInstanceState != null) {
			// If we are restoring after rotation or some other re-configuration,
			// get the saved state.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Determine whether to start playing a track automatically.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
		}
		boolean fromNotification = (intent != null && intent.getBooleanExtra("fromNotification", false));
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent and the result
		// arrives later through PlaylistManagerReceiver; only the refresh spinner is shown while
		// it expands.
		if (!Audio71315_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist is not being read or loaded, re-create it from scratch.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71315_track_types, R.array.Audio71315_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is zero while track info is shown or being fetched, otherwise
				// 86400000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || (gettingTrackItem != null)) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A list that is not expandable is built synchronously from the four resource
				// arrays, so the adapter can be filled right away in this same call.
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.id = PLAYLIST_FOLDER;
				PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio71315_track_files, R.array.Audio71315_track_titles, R.array.Audio71315_track_descriptions, R.array.Audio71315_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Playlist is being read or loaded.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71315_track_types, R.array.Audio71315_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71315_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme; onToolbarSwatchReady
		// later passes the swatch colour instead.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(Audio71315.this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// The handler does nothing when no task is running. Removing the dialog rather than
			// dismissing it makes the next showDialog build it again, so onPrepareDialog starts a
			// new task.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog can fill its text views and onSaveInstanceState
			// can read its scroll offset.
			trackInfoView = LayoutInflater.from(Audio71315.this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio71315.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
			        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared on OK and on cancel so a closed dialog is not saved as showing and
					// reopened after a restart.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; if a refresh began before the
		// menu existed, startProgressWhenReady makes it expand now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Try loading banner ads again.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata task and drops the service reference and the blink before
		// the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		stopTitleBlink();
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshPlaylistAdapter can return the list to
			// it after the expanded playlist arrives.
			saveListScroll();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			// Build a message to share.
			String messageText = "";
			// Prefers the service's now-playing text unless it is empty or equals the no-track
			// string, appending the URI for a remote item; otherwise it uses the list's current
			// item, and with neither it falls back to the app-name message.
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
					messageText = getString(R.string.listening_to, title);
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if ((playingItem != null) && playingItem.isRemote()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += playingItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				messageText = buildNowPlayingText(currentItem);
			}
			if (messageText.length() == 0) {
				messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
		} break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio71315.this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row, plus the playlist's state and index, are written on every
		// pause so a later start can scroll back to the same row.
		saveListScroll();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each of the five sections is shown only when its text is non-empty; otherwise its
			// heading, divider and text become GONE so an empty field leaves no gap. A missing
			// title shows track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
						if (scrollView != null) {
							// Posting delays the scroll until the dialog has been laid out, when
							// the restored offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Start the task that gets the track info.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				// For a live stream, a URL equal to lastBadHtml skips the network fetch and shows
				// empty metadata at once; any other URL runs a StreamInfoTask.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						gettingTrackItem = trackItem;
						StreamInfoTask.TrackListener callback = new Audio71315MetadataListener(this, trackItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						metadataTask = task;
						task.execute(trackItem.uri);
					} else {
						// No-metadata case so that the user knows that it was
						// checked but nothing could be found.
						Audio71315.this.showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = trackItem;
					TrackInfoCallback callback = new Audio71315TrackInfoLoadedCallback(this, trackItem);
					// Assets are opened by name inside the playlist folder when one is set; for
					// example folder "tracks" and uri "a.mp3" open "tracks/a.mp3". Other items are
					// read by path with FileMetadataTask.
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;

						AssetFileDescriptor afd = null;
						String trackName = trackItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;

						try {
							if ((folder != null) && !"".equals(folder)) {
								trackName = folder + "/" + trackName;
							}
							afd = getAssets().openFd(trackName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Fill in the metadata dialog in the background.
						FileMetadataTask task = new FileMetadataTask(callback);
						metadataTask = task;
						task.execute(trackItem.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				// Decide which one to check.
				MenuItem shuffleModeItem = shuffleModeSubMenu.
				        findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				// Decide which one to check.
				int id = R.id.repeat_mode_off;
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatModeItem = repeatModeSubMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each grant starts the matching sound type for the saved row position; a refusal or an
		// empty result starts nothing. Either way the pending request is cleared after the switch.
		switch (requestCode) {
		case RINGTONE_REQUEST: {
			// If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
			    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;

		case NOTIFICATION_REQUEST: {
			// If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
			    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;

		case ALARM_REQUEST: {
			// If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) &&
			    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// After a restart an expanded status triggers a fresh expansion and a saved status
		// triggers a load allowing data up to 24 hours old; other statuses leave the current list
		// as it is.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71315_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// gettingTrackItem is stored only when non-null, while the string fields are stored even
		// when null, since Bundle accepts null strings.
		if (gettingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
		}

		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The offset is read from the live dialog only while it is showing; otherwise the last
		// known value stays in the field.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
		// fills audioService. The START action and player type go with the bind intent.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, Audio71315.this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so there is never more than one registration of each.
		if (audioReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Before the bind completes audioService can be null here, in which case the controls show
		// the no-track state until onServiceConnected redraws them.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only for expandable playlists and only when the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio71315_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding and resetting both flags lets the next onStart bind again.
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

		// Dropped so the next use looks the views up again instead of reusing these references.
		trackTitleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
		// -1 means the swatch gave no vibrant colour, so the controls keep their background; the
		// accent tint is still applied.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(lightVibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position starts that track through
		// playTrackAt.
		if (position < 0) {
			return;
		}
		final int trackNumber = position;
		playTrackAt(trackNumber);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The row position becomes the item id of every entry, and the group id names the action
		// for onContextItemSelected. The ringtone entry appears only on devices with telephony.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && Audio71315.this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache state of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, since doInBackground and onPostExecute read the playlist,
		 * services and list through it.
		 */
		Audio71315	activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean onWifi = CacheSettings.isCacheEnabled();
				boolean isConnected = CacheSettings.isAutoDownloadEnabled();
				String uri;
				// With the player present, each item's downloaded mark is checked against its
				// cached file, queued items start downloading when isConnected is true, items
				// other than the current one lose a PLAYING or STREAMING status, and the current
				// item gets its live state. Without the player only the downloaded marks are
				// checked.
				if (activity.audioService != null) {
					boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// The current item is the service's only when it plays this playlist;
					// otherwise AudioItem.empty() is what each row is compared with.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						uri = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								// Keep the downloaded mark only on WiFi with an existing cached file.
								if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
								changed = true;
							}

							CacheState state = cacheItem.state;

							if (isConnected && (state == CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadSimple(item.uri);
								}
							} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
								// Only the current item may be marked as playing or streaming.
								activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// Playing maps to STREAMING or PLAYING by whether the service is
						// streaming, and paused to PAUSED; any other state skips the item without
						// counting it as a change.
						if (isPlayingCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				} else {
					final int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						uri = item.uri;
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.downloaded) {
								// Keep the downloaded mark only on WiFi with an existing cached file.
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only when the task was not cancelled and at least one item's
			// cache state changed.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getEventName() {
		// With PLAYLIST_TYPE lower-cased, this returns "audio_event".
		return PLAYLIST_TYPE + "_event";
	}

	private void applyThemeColors(int accentColor) {
		// -1 means no accent was supplied, so the toolbar style's primary colour is used; if the
		// style can't be resolved the previous activeTint stays. The inactive tint is then derived
		// from the active one.
		if (accentColor == -1) {
			// Not supplied, extract it from the toolbar style.
			int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
				activeTint = accentColor;
			}
		} else {
			activeTint = accentColor;
		}

		inactiveTint = activeTint;
		int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), activeTint);
		}

		// Play, pause, previous, next, title and both times use the active tint; shuffle and
		// repeat start inactive until updateShuffleIcon and updateRepeatIcon apply the current
		// modes.
		ImageView imageView =  (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView =  (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView =  (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView =  (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView =  (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView =  (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	// Whether the URL differs from the last one that returned bad HTML.
	private boolean isNewBadHtml(String url) {
		// A null URL gives false. With lastBadHtml null any non-null URL gives true, so a stream
		// is fetched until a URL is recorded here.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// False for a null or empty path or when no cache service is connected; otherwise the
		// service maps the stored name to a path that must exist on disk.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Fill in the track info fields shown by the track info dialog.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		// The check compares against TrackMetadata.empty() by identity, so only that exact
		// instance counts as no metadata.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// With a non-empty stream title the dialog title becomes the item title, two line
			// separators and the stream title. The stream block lists online or offline status,
			// current and unique listeners, peak, maximum and bitrate, one per line.
			trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			shoutcastText = getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always emptied, so those dialog sections are hidden; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The task state is cleared at once, but all dialog work is posted to the handler so it
		// runs on the main thread even when a metadata callback calls this from elsewhere.
		metadataTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the fields are filled, and the scroll
					// offset reset to the top, so the new dialog opens at its start.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Handle the context menu item to set the ringtone, notification, or alarm sound.
	private void setAudioWithPermission(int requestCode, int itemIndex) {
		// Set these for the permission handler and system settings handler.
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// The sound services need WRITE_EXTERNAL_STORAGE; without it the user is asked, with an
		// explanation first when the platform suggests one, and onRequestPermissionsResult
		// continues.
		if (ContextCompat.checkSelfPermission(Audio71315.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio71315.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String explanation = getString(R.string.file_save_permission_request);
				showPermissionDialog(explanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask for the permission.
										ActivityCompat.requestPermissions(Audio71315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Just bail - don't ask again.
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Just bail - don't ask again.
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio71315.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}

		} else {
			// With the permission already granted the sound is set at once and the pending request
			// is cleared, since no callback will follow.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	// Ask the user to allow this app to modify the system settings.
	private void requestWriteSettings(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Opens the system write-settings screen for this app's package;
								// the result returns to onActivityResult under
								// REQUEST_WRITE_SETTINGS.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							} break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void loadPlaylist(long maxAge) {
		// The max age is in milliseconds and goes to the manager with the file name; the outcome
		// arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		final Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.action.LOAD", null, Audio71315.this, Audio71315_PlaylistManager.class);
		loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private SharedPreferences getPrefs() {
		// One preferences file holds both REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode
		// and setShuffleMode.
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = null;
		if (prefs != null) {
    		String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // RepeatMode constant.
            repeatMode = RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = null;
		if (prefs != null) {
    		String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private ShuffleMode getShuffleMode() {

		// The saved preference is used when present; the playlist's mode, then the service's, then
		// SEQUENTIAL apply only when none was loaded.
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getRepeatMode() {

		// Same order as getShuffleMode: saved preference first, then playlist, service and finally
		// OFF.
		RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// This method must be called from a UI thread.
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only when the service plays this activity's playlist does the bar show its progress;
			// in every other case the bar is disabled and reset to the no-track state.
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true); // Enable while connected.
				
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service only when no title view is cached,
					// nothing is shown yet, or the no-track text is showing, so a fuller message
					// already up is not overwritten.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						// Initialize the track name, but only if we haven't yet
						// completed putting up a fully formed message.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					String positionText = "0:00";
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						// Set the progress and update the seekbar.
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						// 0 progress.
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					// A duration of -1 shows 0:00 as the total time.
					duration = audioService.getDuration();
					positionText = "0:00";
					if (duration != -1) {
						positionText = TimeFormatter.format(duration);
					}
					setTotalTimeText(positionText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaced on each call. A drag seeks the service only while it plays this
				// playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									// Notify the MediaPlayer of the user's request to seek.
									audioService.seekTo(progress);
								}
								// Update the current time position feedback.
								String timeString = TimeFormatter.format(progress);
								setCurrentTimeText(timeString);
							}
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Start a service that sets the sound of the specified item as the
	// ringtone, notification or alarm sound.
	private void startSetSound(int itemIndex, int ringtoneType) {
		// The item must be on mounted external storage, have a valid row, not be a live stream,
		// and for a ringtone the device needs telephony; each failed check shows its own toast
		// instead of starting the service.
		boolean mounted = Audio71315.isExternalStorageMounted();

		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio71315.this,
								getString(R.string.unable_to_set_live_stream, Audio71315.this.getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!Audio71315.this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio71315.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(Audio71315.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(Audio71315.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio71315.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio71315.this,
					getString(R.string.unable_to_set_no_external_storage, Audio71315.this.getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	// Keep the service's playlist in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing without a service or a loaded list. The service always ends up with the
		// loaded list unless it holds a different playlist that matches neither the activity's nor
		// the loaded one.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service list differs from the activity's, the loaded list's current
				// index is moved to the service's item: the service list's own index if it still
				// points at that item, else a search by item, then by URI. Example: the service's
				// item is at its index 5 and at 3 in the loaded list, so the loaded index becomes
				// 3.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.matches(loadedPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so the adapter can show the service's playback state on the newly loaded
				// list.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it tells whether the
				// service was empty or on the old list.
				boolean changedList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				// Read before the swap so the loaded list takes the user's saved modes rather than
				// those stored in its file.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlayList = Audio71315_PlaylistManager.getCurrentPlaylist();
				if (loadedPlayList != null) {
					playlist = loadedPlayList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Writes the loaded list back through the manager so its modes and current
					// index are kept in the file.
					savePlaylist();
					
					if (changedList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
						// Make sure the track title blinks so that the user knows they
						// have to resume the playback.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the track resources and
				// saved after expanding.
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Change what is playing only if we are currently playing the list we expanded.
				boolean changedList = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlayList = Audio71315_PlaylistManager.getCurrentPlaylist();
				if (loadedPlayList != null) {
					playlist = loadedPlayList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (changedList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Hidden even when no playlist arrived, so the spinner stops once the expand
				// broadcast comes in.
				hideRefreshAction();

			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING stops the spinner.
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
	
	/**
	 * Does nothing before the recycler view exists. The first call creates the adapter, later
	 * calls swap its playlist, and the saved scroll position is then restored.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
	
		// specify an adapter
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(Audio71315.this, this, this, playlist, R.layout.audio_list_row_audio71315);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();

		if ((playlist != null) && (audioService != null)) {
			// A requested track or first-track auto play only starts if the service is stopped, or
			// is paused on a different playlist. Both pending flags are cleared whenever the
			// service is present, whether or not playback started. Without a service they stay set
			// for onServiceConnected.
			if (autoPlayTrack >= 0) {
				// Example: with the service stopped and autoPlayTrack 4, track 4 starts and both
				// flags clear; with the service playing, nothing starts but both flags still
				// clear, so onServiceConnected won't try again.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void expandPlaylist() {
		// Ask the playlist manager to build the playlist from the track
		// resources and save it afterwards.
		final Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71315_PlaylistManager.class);
		// The manager is first given an empty list carrying this id, owner and the current modes,
		// then the four resource ids to expand into it; SAVE_AFTER_EXPANDING makes it write the
		// file afterwards.
		PlaylistExpander builder = new PlaylistExpander(Audio71315.this);
		builder.id = PLAYLIST_FOLDER;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio71315_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71315_track_files);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71315_track_titles);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71315_track_descriptions);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71315_track_types);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner shows now if the menu exists; otherwise startProgressWhenReady shows it when
		// the menu is created.
		showRefreshAction();
	}

	private void savePlaylist() {
		// Rewrite the playlist file.
		final Intent saveIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71315.PlaylistManager.action.SAVE", null, Audio71315.this, Audio71315_PlaylistManager.class);
		saveIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The intent carries only the file name, so the list itself is handed to the manager
		// through its static setter before the service starts.
		Audio71315_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, such as an empty list, is saved as 0.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edtr = prefs.edit();
				if (edtr != null) {
					edtr.putInt(SAVED_LIST_INDEX_KEY, firstVisible);
					if (playlist != null) {
						String playerState_S = playlist.playbackState.name();
						edtr.putString(SAVED_PLAYER_STATE_KEY, playerState_S);
						edtr.putInt(SAVED_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the pause
					// finishes.
					edtr.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt(SAVED_LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				// Runs on each adapter refresh, so a newly loaded or expanded list reopens at the
				// row saved in onPause or before a refresh.
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored while the service is on another playlist, so this screen
			// never shows another list's progress or title.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String translatedState = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(translatedState);

				switch (state) {
				case Preparing: {
					// Preparing already shows the pause button and a zero position, so the screen
					// reacts before audio starts.
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				} break;
				case Playing: {
					// updatePlayerUi also restarts the once-a-second progress updater.
					updatePlayerUi();
					updatePlayPauseButtons(true);
					
					stopTitleBlink();
				} break;
				case Paused: {
					updatePlayPauseButtons(false);
					
					// Make sure the track title blinks so that the user knows they
					// have to resume the playback.
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				} break;
				case Stopped: {
					// The seek bar is looked up again here because onStop drops the cached
					// reference.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();

					// A real title is blanked on stop, while the no-track text is left in place.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						// Clear the track name.
						setTrackTitleText("");
					}
				} break;
				default:
					break;
				}
				
				// Every state change redraws the rows so each can show its play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTimeText(timeString);
				}
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. A real text arriving after a stop is
				// blanked instead, so a stopped track's title is not shown again.
				if ((status == null) || (status.length() == 0)) {
					status = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) && (statusText != null) &&
					        !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitleText(status);
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title as it is.
				String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitleText(status);
				}
				return;
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Example: playing true on another playlist
		// still shows play, because pause appears only while this playlist is playing.
		boolean playingThis = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}	
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False when either side is missing; otherwise matches decides whether the service's list
		// is this one.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings(Context context) {
		// Before Android M writing system settings needs no grant, so this returns true there.
		boolean canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(context) : true;
		return canWrite;
	}

	private boolean hasTelephony() {
		// Check if this device can be a ringtone player.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is counted as having telephony, so the ringtone entry stays
		// available.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Only the fully mounted state counts; read-only or absent storage gives false.
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}

	private void showRefreshAction() {
		// Without the menu item yet, only the flag is set and onCreateOptionsMenu expands the item
		// later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updateShuffleIcon(ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tint;
			// SEQUENTIAL shows the plain icon in the inactive tint and SHUFFLE the active tint;
			// any other mode gets the plain icon and inactive tint.
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
			// icon, told apart by the inactive and active tints.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Set the shuffle mode, optionally showing a toast with the feedback.
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		// The local list is reshuffled on each switch to SHUFFLE. The service's list gets the mode
		// too and is reshuffled only when there is no local list or the two orders differ.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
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
			if ((mode == ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The choice is committed so getShuffleMode finds it on the next start.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	// Set the repeat mode, optionally showing a toast with the feedback.
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// The service, the local list, the icon and the stored preference are all updated, so the
		// next getRepeatMode reads this mode back.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused, so each new message replaces the text of the previous one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopTitleBlink() {
		// The text is forced visible so a blink stopped mid-cycle never leaves the time hidden.
		if ((titleBlinker != null) && (currentTimeText != null)) {
			titleBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void playTrackAt(int index) {
		// The local index moves even when nothing can start below, so the list shows the chosen
		// row.
		if (playlist != null) {
			// Start with what we know to be true (we are initiating the
			// change from here).
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Nothing is sent without a row item from the adapter and a service; the service then gets
		// this playlist and the play action for the index.
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio71315.this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);

			// Undo any blinking.
			trackTitleText = null;

			// If not yet bound, the same intent is used to bind and the method returns early;
			// onServiceConnected redraws the controls once the connection exists.
			if (!serviceBound) {
				bindRequested = true;
				// Bind to the service now that it is sure to exist.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Example: title "A", artist "B" and year "C" give "A (B, C)"; a remote item adds a space and
	 * its URI; an item without a title uses its URI alone. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemDetail = item.year;
				boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
				boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean hasDetail = (itemDetail != null) && (itemDetail.length() > 0);
				if (hasArtist || hasAlbum || hasDetail) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasDetail) {
							itemTitle += ", " + itemDetail;
						}
					} else {
						if (hasAlbum) {
							itemTitle += itemAlbum;
							if (hasDetail) {
								itemTitle += ", " + itemDetail;
							}
						} else if (hasDetail) {
							itemTitle += itemDetail;
						}
					}
					itemTitle += ")";
				}
				text = itemTitle;
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String itemUri = item.uri;
				if ((itemUri != null) && itemUri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	
	private void setCurrentTimeText(CharSequence text) {
		// Looked up once and cached; progressUpdater, the blinker and the receivers use this
		// cached reference.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(CharSequence text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setTrackTitleText(String status) {
		// statusText records the latest text even when the view is missing, and is saved in the
		// instance Bundle and restored in onCreate.
		statusText = status;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(status);
		}
	}
	
	private String getSoundTypeName(int soundType)
	{
		int stringId = 0;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}
	
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// The same click listener serves both buttons and tells them apart by the which argument;
		// dismissing without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(explanation).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();

	}

}
