/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, next and previous requests to a bound AudioService
 * as intents. Expandable playlists are loaded, expanded and saved by Audio71209_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver handles, while
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates.
 * Repeat and shuffle modes are stored in shared preferences and pushed to both the local and the
 * service playlist. Row context menus open a track info dialog, set a track as ringtone,
 * notification or alarm sound after settings and storage permission checks, and drive the download
 * cache service. The receivers are registered in onStart and unregistered in onStop, so broadcasts
 * reach the screen only between those calls.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import java.io.File;
import java.io.IOException;

public class Audio71209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop so that a running cache sync does not keep working after the
	 * activity stops.
	 */
	private Audio71209.CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
	 * fills it, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the dialog description. It is reset to 0 for every newly shown
	 * track and applied again by a posted scrollTo after the text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track info dialog. An empty or null value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is set from the context menu, cleared when a lookup
	 * finishes or is cancelled, and saved so that a recreated activity reopens the track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose status page failed with a bad-HTML or content-type error.
	 * isNewBadHtml uses it to skip another fetch for the same URI.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is waiting
	 * for a settings or permission result. -1 here and in pendingIndex means nothing is pending.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index that goes with pendingType. onActivityResult and onRequestPermissionsResult
	 * read it to resume the request.
	 */
	private int pendingIndex = -1;

	/**
	 * Static and shared by all instances. isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Bundle keys for state written in onSaveInstanceState and read back in onCreate.
	 */
	protected static final String S_LAST_BAD7_HTML = "LastBad7Html";
	protected static final String S_TRACK_TITLE = "TrackInfoTitle";
	protected static final String S_TRACK_ALBUM = "TrackInfoAlbum";
	protected static final String S_TRACK_ARTIST = "TrackInfoArtist";
	protected static final String S_TRACK_YEAR = "TrackInfoYear";
	protected static final String S_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String S_TRACK_DESCRIPTION = "TrackInfoDescription";
	protected static final String S_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String S_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	protected static final String S_GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String S_REFRESH_PENDING = "StartProgressWhenActionReady";
	protected static final String S_NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected static final String S_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String S_STATUS_TEXT = "StatusText";
	/**
	 * Context menu group ids. onContextItemSelected switches on the group and treats the item id
	 * as the playlist index. onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4 using the
	 * literal numbers.
	 */
	protected static final int CONTEXT_MENU_TRACK_INFO = 6;
	protected static final int CONTEXT_MENU_RINGTONE = 1;
	protected static final int CONTEXT_MENU_NOTIFICATION = 2;
	protected static final int CONTEXT_MENU_ALARM = 3;
	protected static final int CONTEXT_MENU_SHARE = 4;
	protected static final int CONTEXT_MENU_STREAM = 11;
	protected static final int CONTEXT_MENU_DOWNLOAD = 12;
	protected static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	protected static final int CONTEXT_MENU_PLAY = 14;
	protected static final int CONTEXT_MENU_PLAY_AUDIO = 15;
	protected static final int CONTEXT_MENU_PAUSE = 16;
	protected static final int CONTEXT_MENU_STOP = 17;
	protected static final int CONTEXT_MENU_RESET = 18;
	protected static final int CONTEXT_MENU_CACHE = 19;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the permission request codes 1 to 3 that setAsSound uses.
	 */
	protected static final int WRITE_SETTINGS = 50;
	/**
	 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed to loadPlaylist
	 * from onCreate and onRestart, except that onCreate passes 0 when the track info dialog was
	 * showing.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	/**
	 * Refreshed from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track to start once both the playlist and the service are available. On a first creation it
	 * comes from the AutoPlayTrack extra, and -1 means none. It is consumed by onServiceConnected
	 * or refreshList, whichever finds both ready first.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Reused by showToast, so each new message replaces the text of the one toast instead of
	 * queueing another.
	 */
	private Toast toast = null;
	/**
	 * Resource id of the app name, looked up once in onCreate. The share actions use it for their
	 * fallback text.
	 */
	int appInfo = -1;
	private int toolbarColor;
	/**
	 * Initial colour until applyThemeColor runs. The indicators use themeColor for active modes
	 * and inactiveColor for off modes.
	 */
	private int themeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Playlist shown in the list. It is replaced by the service's instance when the two match on
	 * connect, and by the manager's result after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Cleared in onStop after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bind while one is already in flight.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. Most actions check it
	 * for null and do nothing without it.
	 */
	private AudioService audioService;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track arrays need expansion by the playlist manager. The playlist is then
	 * loaded, saved and refreshed through that service instead of being built in place.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. Track 0 starts once the
	 * service and the playlist are both available, unless autoPlayIndex names another track.
	 */
	private boolean autoPlayPending;
	protected RecyclerView recyclerView;
	/**
	 * Menu item whose action view shows refresh progress. It is null before the options menu
	 * exists and when the playlist is not expandable.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation that was requested before the menu item existed.
	 * onCreateOptionsMenu replays it, and the value is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept. Only expandable playlists keep it.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Feature switches for the context menu entries and the share action. All of them are true
	 * here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean showingTrackInfo;
	/**
	 * Visibility that the next blink tick applies to the current time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity. Metadata results are posted
	 * through it, so dialog and field updates run on that thread.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Bound in onStart and playTrack with BIND_AUTO_CREATE and unbound in onStop.
	 * Playlist adoption and deferred auto-play run here because neither can happen before the
	 * service object exists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder is cast to ServiceBinder and the service is taken from its serviceRef. If
		// that reference is empty, audioService stays null and the playlist hand-off below is
		// skipped.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio71209.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio71209.this.serviceBound = true;
			Audio71209.this.updatePlaybackUi();
			// A session paused on this playlist starts the blink timer, so the elapsed time
			// flashes right after reconnecting.
			if (Audio71209.this.audioService != null && Audio71209.this.isPlayingCurrentPlaylist() && Audio71209.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio71209.this.blinkTimer != null) {
					Audio71209.this.blinkTimer.start();
				}
			}

			// If the service holds a non-empty playlist that matches ours, its instance replaces
			// ours so both share one current index and state. A non-matching one is left alone,
			// and a missing or empty one is replaced with ours. In each hand-off autoStart is
			// disabled and startIndex is reset to 0.
			if (Audio71209.this.playlist != null && Audio71209.this.audioService != null) {
				Playlist servicePlaylist = Audio71209.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio71209.this.playlist.matches(servicePlaylist)) {
						Audio71209.this.playlist = servicePlaylist;
						Audio71209.this.audioService.startIndex = 0;
						Audio71209.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio71209.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio71209.this.audioService.setPlaylist(Audio71209.this.playlist);
					Audio71209.this.audioService.startIndex = 0;
					Audio71209.this.audioService.setAutoStart(false);
				}

				// Parsed as isStopped() || (isPaused() && !matches). Auto-play therefore starts
				// only from a stopped service or from one paused on another playlist. For example,
				// a service paused on this same playlist gives false, and the user's paused
				// position is kept.
				boolean canAutoPlay = Audio71209.this.audioService.isStopped() || Audio71209.this.audioService.isPaused() && !Audio71209.this.playlist.matches(Audio71209.this.audioService.getPlaylist());
				// An explicit index takes precedence over the generic pending flag. Both are
				// cleared whether or not playback started, so a later reconnect does not start
				// playback again.
				if (Audio71209.this.autoPlayIndex >= 0) {
					if (canAutoPlay) {
						Audio71209.this.playTrack(Audio71209.this.autoPlayIndex);
					}
					Audio71209.this.autoPlayIndex = -1;
					Audio71209.this.autoPlayPending = false;
				} else if (Audio71209.this.autoPlayPending) {
					if (canAutoPlay) {
						Audio71209.this.playTrack(0);
					}
					Audio71209.this.autoPlayPending = false;
				}
			}

			// Runs last so that the indicators reflect the playlist adopted above.
			Audio71209.this.updateShuffleIndicator(Audio71209.this.getShuffleMode());
			Audio71209.this.updateRepeatIndicator(Audio71209.this.getRepeatMode());
		}

		// Only the bound flag is reset here. audioService keeps its last value, and serviceBinding
		// is not cleared.
		public void onServiceDisconnected(ComponentName name) {
			Audio71209.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Loads audio_cache.dat first and then passes this screen's own cache file to
		// mergeAndDelete, so the shared file is read before the per-screen file is handled.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Audio71209.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio71209.this.cacheBound = true;
			Audio71209.this.audioCacheService.load("audio_cache.dat");
			Audio71209.this.audioCacheService.mergeAndDelete("Audio71209_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			Audio71209.this.cacheBound = false;
		}
	};

	// toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick applies blinkVisible and then flips it, so successive runs alternate VISIBLE
		// and INVISIBLE. stopBlinking forces VISIBLE afterwards.
		public void run() {
			if (Audio71209.this.currentTimeView != null) {
				if (Audio71209.this.blinkVisible) {
					Audio71209.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio71209.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio71209.this.blinkVisible = !Audio71209.this.blinkVisible;
			}
		}
	});

	private Runnable positionUpdater = new Runnable() {
		// Posts itself again every 1000 ms while the service reports playing, so it stops on its
		// own after a pause or stop. updatePlaybackUi starts it. A position of -1 means no
		// position, and the label then shows 0:00.
		public void run() {
			if (Audio71209.this.audioService != null) {
				if (Audio71209.this.seekBar != null) {
					int position = Audio71209.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio71209.this.seekBar.setProgress(position);
						Audio71209.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio71209.this.seekBar.setProgress(position);
						Audio71209.this.setCurrentTime("0:00");
					}

					if (Audio71209.this.audioService.isPlaying()) {
						Audio71209.this.seekBar.postDelayed(Audio71209.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * loadRepeatMode falls back to OFF whenever the preferences object exists. The playlist,
	 * service and OFF fallbacks here are therefore reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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

	/**
	 * Mode names are stored with name() in setRepeatMode. valueOf throws IllegalArgumentException
	 * if the stored text is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and preferences, so a
	 * later getRepeatMode reads the same value back. commit writes synchronously. s is an optional
	 * toast text and is skipped when null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (s != null && s.length() > 0) {
			this.showToast(s);
		}

	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the theme colour with different icons. OFF and any other value
	 * use the plain repeat icon in the inactive colour. Nothing happens if the indicator view is
	 * missing.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch(repeatMode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Mirrors getRepeatMode: the SEQUENTIAL fallback in loadShuffleMode means the other branches
	 * run only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if PLAYLIST_MODE holds something other than a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		return shuffleMode;
	}

	/**
	 * Switching to SHUFFLE reorders the local playlist. The service playlist is shuffled as well
	 * only when its order differs from the local one, so a shared instance, as left by
	 * onServiceConnected, is not shuffled twice. With no local playlist the service list is always
	 * reshuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (this.audioService != null) {
			currentPlaylist = this.audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			boolean needShuffle = true;
			if (this.playlist != null) {
				needShuffle = !currentPlaylist.hasSameOrder(this.playlist);
			}

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && needShuffle) {
				currentPlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (s != null && s.length() > 0) {
			this.showToast(s);
		}

	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with the theme colour. The other modes
	 * reset the shuffle drawable and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Used for live-stream results. The task fields are cleared at once, and the dialog work is
	 * posted through the handler so the views change on the handler's thread.
	 */
	void showTrackInfo(AudioItem trackInfoItem, TrackMetadata metadata) {
		this.metadataTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			final AudioItem finalTrackInfoItem = trackInfoItem;
			final Audio71209 activity = this;
			final TrackMetadata finalMetadata = metadata;
			this.handler.post(new Runnable() {
				public void run() {
					Audio71209.this.removeDialog(3);
					// TrackMetadata.empty() is compared by reference, so a null result or that
					// exact instance takes the plain branch, which has no stream status.
					if (finalMetadata != null && finalMetadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						Audio71209.this.trackInfoTitle = finalTrackInfoItem.title;
						if (finalMetadata.getStreamTitle().length() > 0) {
							// For example, item title "Track A" with stream title "Live" becomes
							// "Track A", a blank line and then "Live". An empty stream title
							// leaves the item title alone.
							Audio71209.this.trackInfoTitle = Audio71209.this.trackInfoTitle + newLine + newLine + finalMetadata.getStreamTitle();
						}

						// Any non-zero online value selects the online status string. Status,
						// listeners, peak, maximum and bitrate each take one line, joined with the
						// platform line separator.
						String status = activity.getString(finalMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						Audio71209.this.trackInfoShoutcast = status + newLine + activity.getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newLine + activity.getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newLine + activity.getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newLine + activity.getString(R.string.metadata_bitrate, finalMetadata.bitrate);
					} else {
						Audio71209.this.trackInfoTitle = finalTrackInfoItem.title;
						Audio71209.this.trackInfoShoutcast = "";
					}

					Audio71209.this.trackInfoArtist = "";
					Audio71209.this.trackInfoAlbum = "";
					Audio71209.this.trackInfoYear = "";
					Audio71209.this.trackInfoDescription = finalTrackInfoItem.description;
					Audio71209.this.trackInfoScrollY = 0;
					Audio71209.this.showingTrackInfo = true;
					// removeDialog(3) above closes the progress dialog before dialog 2, the track
					// info view, is shown.
					Audio71209.this.showDialog(2);
					Audio71209.this.isNewBadHtml(finalTrackInfoItem.uri);
				}
			});
		}

	}

	// fills the track info dialog from the item itself and shows it
	private void showBasicTrackInfo(AudioItem audioItem) {
		// Used when no tags could be read. Artist, album, year and stream text are blanked, so
		// onPrepareDialog hides those sections and shows only the title and description.
		this.removeDialog(3);
		this.trackInfoTitle = audioItem.title;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = "";
		this.trackInfoDescription = audioItem.description;
		this.trackInfoScrollY = 0;
		this.showingTrackInfo = true;
		this.showDialog(2);
	}

	/**
	 * The playlist is handed over through the manager's static setter rather than in the intent,
	 * and the manager service is asked to write Audio71209_playlist.json. The answer comes back as
	 * a broadcast to PlaylistManagerReceiver.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.action.SAVE", null, this, Audio71209_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71209_playlist.json");
		Audio71209_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * l is sent as the MAX_AGE_MILLISECS extra. The outcome arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver start a fresh expansion.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.action.LOAD", null, this, Audio71209_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71209_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		this.startService(intent);
	}

	/**
	 * Used by repeat and shuffle mode. This is a different file from
	 * getPreferences, which holds the list position for this activity only.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also stores
	 * the playlist's playback state and current index, in the activity's own preferences rather
	 * than getPrefs.
	 */
	private void savePosition() {
		if (this.layoutManager == null) {
			return;
		}
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls back to the row saved by savePosition. The position defaults to 0 when none was
	 * saved, and nothing happens before the layout manager exists.
	 */
	private void restorePosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Views and the layout manager are set up before saved state is read, saved state is read
	 * before the auto-play decision, and the playlist is built or requested last, so refreshList
	 * finds the recycler ready.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio71209_activity_title);

		// find music controls placeholder in layout and initialize it if necessary
		ViewStub layout = (ViewStub) this.findViewById(R.id.music_controls);
		// With NO_ID the inflated root keeps the id given in music_controls instead of taking one
		// from the stub. If inflation returns nothing, the stub is hidden.
		if (layout != null) {
			layout.setLayoutResource(R.layout.music_controls);
			layout.setInflatedId(View.NO_ID);
			View view = layout.inflate();
			if (view == null) {
				layout.setVisibility(View.GONE);
			}
		}

		// set up button event handlers
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// Looked up once per instance, so a later onCreate on the same object reuses it.
		if (this.appInfo == -1) {
			this.appInfo = AppInfo.getAppNameResId(this);
		}

		boolean wasShowingTrackInfo = false;
		// wasShowingTrackInfo also becomes true when a metadata fetch was under way at save time.
		// The load below then uses a maximum age of 0.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean(S_TRACK_INFO_SHOWING);
			this.showingTrackInfo = wasShowingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(S_LAST_BAD7_HTML);
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(S_GETTING_TRACK_INFO);
			if (this.trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(S_TRACK_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(S_TRACK_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(S_TRACK_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(S_TRACK_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(S_TRACK_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(S_TRACK_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(S_TRACK_INFO_SCROLL_Y, 0);
			this.statusText = savedInstanceState.getString(S_STATUS_TEXT);
			// Restores the title text shown before recreation. setTrackTitle also writes it back
			// into statusText.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean(S_REFRESH_PENDING);
			this.needRefreshAction = savedInstanceState.getBoolean(S_NEED_REFRESH_ACTION);
			this.playlistIsExpandable = savedInstanceState.getBoolean(S_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh start. After recreation autoPlayIndex is
			// forced to -1, so a rotation does not start playback again.
			this.autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch that did not come from the notification plays track 0 later, unless
		// AutoPlayTrack names a track.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is requested from the saved file, with
		// expansion as the fallback, and a plain one is built synchronously from the track arrays
		// and shown at once.
		if (!Audio71209_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio71209_track_types, R.array.Audio71209_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
				// A maximum age of 0 is passed when the track info dialog was showing or being
				// fetched.
				if (this.showingTrackInfo || wasShowingTrackInfo) {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander keyExpander = new Playlist.PlaylistExpander(this);
				keyExpander.id = "Audio71209/playlist_496147_504518_71209";
				// Reads four parallel resource arrays for files, titles, descriptions and track
				// types. The stored shuffle and repeat modes are applied before build.
				Playlist.PlaylistExpander expander = keyExpander.fromResources(this, R.array.Audio71209_track_files, R.array.Audio71209_track_titles, R.array.Audio71209_track_descriptions, R.array.Audio71209_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				expander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				expander.repeatMode = repeatMode;
				expander.ownerClassName = this.getClass().getName();
				this.playlist = expander.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy, the flags are derived again only on a fresh start, and a
			// recreated activity keeps its saved values. The playlist arrives later through
			// PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio71209_track_types, R.array.Audio71209_track_files);
				this.playlistIsExpandable = this.needRefreshAction;
			}

			// Shows refresh progress for an expansion already under way. If the menu does not
			// exist yet, only refreshPending is set.
			if (Audio71209_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to derive the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio71209_activity_title);
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// Uses the shared static checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means derive the colour: take the foreground colour of the toolbar_theme attribute, the
	 * contrast colour of its background. As an ARGB int, -1 is also opaque white, so a white argument is derived
	 * rather than applied. If the attribute is missing, themeColor keeps its previous value.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		// inactiveColor defaults to themeColor and is replaced by getInactiveColor when the
		// toolbar theme attribute resolves.
		this.inactiveColor = this.themeColor;
		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), this.themeColor);
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.themeColor);
		}

		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.themeColor);
		}

		ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive colour here. updateShuffleIndicator and
		// updateRepeatIndicator recolour them for the actual modes once the service connects or a
		// playlist arrives.
		ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.themeColor);
		}

	}

	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A vibrantColor of -1 means no swatch, and the controls background then keeps its colour. The
	 * text colour always goes to applyThemeColor, where -1 makes it derive a colour from the
	 * theme.
	 */
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColor(textColor);
	}

	/**
	 * The share item is pinned to the toolbar with its own icon, or removed when sharing is off.
	 * The refresh item is kept only when needRefreshAction is set. Its reference is stored for
	 * startRefreshAnimation, and a pending animation is replayed now that the item exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				this.startRefreshAnimation();
			}

		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Checks the radio items that match the stored modes each time the menu is shown. Any
	    // shuffle mode other than SEQUENTIAL maps to the "on" item, and any repeat mode outside
	    // ALL_TRACKS and ONE_TRACK maps to "off".
	    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	    if (shuffleMenuItem != null) {
	      SubMenu subMenu = shuffleMenuItem.getSubMenu();
	      if (subMenu != null) {
	        int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	        MenuItem shuffleMode = subMenu.findItem(shuffleModeId);
	        if (shuffleMode != null) {
	          shuffleMode.setChecked(true);
	        }
	      }
	    }

	    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
	    if (repeatMenuItem != null) {
	      SubMenu subMenu = repeatMenuItem.getSubMenu();
	      if (subMenu != null) {
	        Playlist.RepeatMode repeatMode = getRepeatMode();
	        int repeatModeId;

	        switch (repeatMode) {
	          case ALL_TRACKS:
	            repeatModeId = R.id.repeat_mode_all;
	            break;
	          case ONE_TRACK:
	            repeatModeId = R.id.repeat_mode_single;
	            break;
	          case OFF:
	          default:
	            repeatModeId = R.id.repeat_mode_off;
	            break;
	        }

	        MenuItem checkedItem = subMenu.findItem(repeatModeId);
	        if (checkedItem != null) {
	          checkedItem.setChecked(true);
	        }
	      }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items. The shuffle choices leave handled false, so super also
	 * receives them. The repeat choices count as handled only when a playlist exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		String trackName;
		AudioItem currentItem;
		switch(item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the expansion, so refreshList can restore it
				// when the expanded playlist arrives.
				this.savePosition();
				this.expandPlaylist();
				String eventName = eventName();
				String eventDetailName = this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
	            if (playlist != null) {
	              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
	              setRepeatMode(repeatMode, null);
	              handled = true;
	            }
	            break;
			case R.id.repeat_mode_all:
	            if (playlist != null) {
	              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	              setRepeatMode(repeatMode, null);
	              handled = true;
	            }
	            break;
			case R.id.repeat_mode_off:
	            if (playlist != null) {
	              Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	              setRepeatMode(repeatMode, null);
	              handled = true;
	            }
	            break;
			// Only shows a message here. It does not scroll the list.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			// The share text comes from the service's now-playing text plus the URI of a remote
			// item. Otherwise it comes from the playlist's current item, and if it is still empty
			// it says the user is listening to the app.
			case R.id.share:
				trackName = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					// Now-playing text equal to the no_track string is treated as having no title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						trackName = this.getString(R.string.listening_to, nowPlaying);
					}

					currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName = trackName + " ";
						}

						trackName = trackName + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					currentItem = this.playlist.getCurrentItem();
					trackName = this.buildTrackLabel(currentItem);
				}

				if (trackName.length() == 0) {
					trackName = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfo));
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackName);
				this.startActivity(intent);
				handled = true;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * For example, title "A", album "B", no artist and year "1999" give "A (B, 1999)". A remote
	 * item also gets a space and its URI, and with no title the URI alone is used. The result is
	 * always passed through the listening_to string, even for a null item, which gives an empty
	 * name.
	 */
	private String buildTrackLabel(AudioItem currentItem) {
		String name = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name = title + " (";
					if (hasAlbum) {
						name = name + album;
						if (hasArtist) {
							name = name + ", " + artist;
						}

						if (hasYear) {
							name = name + ", " + year;
						}
					} else if (hasArtist) {
						name = name + artist;
						if (hasYear) {
							name = name + ", " + year;
						}
					} else if (hasYear) {
						name = name + year;
					}

					name = name + ")";
				} else {
					name = title;
				}

				if (currentItem.isRemote()) {
					if (name.length() > 0) {
						name = name + " ";
					}

					name = name + currentItem.uri;
				}
			} else {
				String path = currentItem.uri;
				if (path != null && path.length() > 0) {
					name = currentItem.uri;
				}
			}
		}

		name = this.getString(R.string.listening_to, name);
		return name;
	}

	/**
	 * "Audio".toLowerCase() is "audio", so the result is "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The request is recorded first so that onActivityResult can resume it with setAsSound. OK
	 * opens this package's MANAGE_WRITE_SETTINGS screen with request code WRITE_SETTINGS, and any
	 * other outcome clears the pending request.
	 */
	private void requestWriteSettings(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		final Audio71209 activity = this;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirm(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch(which) {
					// Any other button, or a cancel, drops the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
						Audio71209.this.pendingType = -1;
						Audio71209.this.pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
						activity.startActivityForResult(intent, WRITE_SETTINGS);
						break;
					default:
						Audio71209.this.pendingType = -1;
						Audio71209.this.pendingIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audio71209.this.pendingType = -1;
				Audio71209.this.pendingIndex = -1;
			}
		});
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		String eventName = eventName();
		String eventDetailName = this.getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				AudioItem currentItem = this.playlist.getItem(index);
				if (currentItem != null) {
					menu.setHeaderTitle(currentItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneEnabled && this.hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (this.notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (this.alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (this.shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}

		}
	}

	/**
	 * An item id of -1 cannot be a playlist index and goes straight to super. Other ids are used
	 * as indexes into the playlist, and unknown groups fall through to super as well.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem currentItem;
		Intent intent;
		boolean needReset;
		boolean updateList;
		switch(item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null) {
						this.trackInfoItem = currentItem;
						this.showDialog(3);
					}
				}
				break;
			// Ringtone, notification and alarm share one path. With write-settings access, always
			// granted below API 23, the sound is set through setAsSound. Otherwise
			// requestWriteSettings keeps the request and onActivityResult resumes it.
			case CONTEXT_MENU_RINGTONE:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSound(1, itemId);
					} else {
						this.requestWriteSettings(1, itemId);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSound(2, itemId);
					} else {
						this.requestWriteSettings(2, itemId);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSound(3, itemId);
					} else {
						this.requestWriteSettings(3, itemId);
					}
				}
				break;
			// Shares the chosen row's label, and uses the app-name text if the label is empty. A
			// missing playlist or item shows an error toast, and no intent is started.
			case CONTEXT_MENU_SHARE:
				if (this.shareEnabled) {
					intent = null;
					String text;
					if (this.playlist != null) {
						currentItem = this.playlist.getItem(itemId);
						if (currentItem != null) {
							text = this.buildTrackLabel(currentItem);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfo));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Only downloadable, non-live items are handled. A PLAY intent for the service and a
			// playlist reload intent are wrapped in PendingIntents and handed to the cache
			// download with autoplay on. Without a bound cache service, the same request is sent
			// as a DOWNLOAD intent.
			case CONTEXT_MENU_STREAM:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so it is
						// not matched against an earlier one that differs only in its extras.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = currentItem.title;
						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71209_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}

						intent = Audio71209_PlaylistManager.createLoadIntent(this, "Audio71209_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(currentItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(intent);
							}

							eventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without autoplay. It uses the bound cache service when there is one
			// and a DOWNLOAD intent otherwise.
			case CONTEXT_MENU_DOWNLOAD:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadSimple(currentItem.uri);
						} else {
							intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancelling has no intent fallback here, so it needs the bound cache service.
			case CONTEXT_MENU_STOP_DOWNLOAD:
				if (this.playlist != null && this.audioCacheService != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null) {
						this.audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			// Both play groups start the row through playTrack, which binds the service first if
			// needed.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_AUDIO:
				this.playTrack(itemId);
				eventName();
				this.getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				if (this.audioService != null && this.playlist != null) {
					// Pause, stop and reset act on the service only when the row is the current
					// track of the playlist the service holds. Otherwise nothing is sent.
					needReset = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
					if (needReset) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (this.audioService != null && this.playlist != null) {
					needReset = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
					if (needReset) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// For the current track, the service seeks to 0 and the cached progress for that URI
			// is cleared. For other rows only the cached progress is cleared, which needs a bound
			// cache service. Rows are redrawn only when something was changed.
			case CONTEXT_MENU_RESET:
				if (this.audioService != null && this.playlist != null) {
					needReset = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
					updateList = false;
					if (needReset) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
						}
						updateList = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
						updateList = true;
					}

					if (updateList) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached copy of the row. It uses the bound service when present and a
			// DELETE intent otherwise.
			case CONTEXT_MENU_CACHE:
				if (this.playlist != null) {
					currentItem = this.playlist.getItem(itemId);
					if (currentItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.delete(currentItem.uri);
						} else {
							intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", currentItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The view is looked up lazily and cached. Nothing happens if the layout has no total time
	 * view.
	 */
	private void setTotalTime(String result) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(result);
		}

	}

	/**
	 * Sets the playlist's current index before reading the adapter, then gives the service the
	 * whole playlist and a PLAY intent carrying the index. Nothing is sent when the adapter has no
	 * item at that index or the service is not connected.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = (AudioItem)adapter.getItem(index);
		}

		if (currentItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes updatePlaybackUi reload the title from the
			// service.
			this.trackTitleView = null;
			// When not yet bound, the play intent is reused to bind, and the UI refresh then
			// happens in onServiceConnected. Otherwise the UI is refreshed at once.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}

		}
	}

	/**
	 * When the service is on this playlist, the seek bar is enabled and synced to duration and
	 * position, and the position updater is posted while playing. Otherwise everything resets to
	 * 0:00 and no_track, blinking stops and the rows are redrawn. The seek bar is looked up on
	 * every call because onStop clears it.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				String result;
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view is not cached yet, no status is
					// known, or it still shows no_track. An error text shown earlier is therefore
					// kept across later refreshes.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						result = this.audioService.getNowPlayingText();
						this.setTrackTitle(result);
					}

					int currentPosition = this.audioService.getCurrentPosition();
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						result = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						result = "0:00";
					}

					this.setCurrentTime(result);
					int totalTime = this.audioService.getDuration();
					if (totalTime != -1) {
						result = TimeFormatter.format(totalTime);
					} else {
						result = "0:00";
					}

					this.setTotalTime(result);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.positionUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is playing. The time label
				// follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio71209.this.audioService != null) {
							if (Audio71209.this.isPlayingCurrentPlaylist()) {
								Audio71209.this.audioService.seekTo(progress);
							}

							String time = TimeFormatter.format(progress);
							Audio71209.this.setCurrentTime(time);
						}

					}

					public void onStartTrackingTouch(SeekBar arg0) {
					}

					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Pause shows only when playing is true and the service is on this playlist. Every other case
	 * shows play, and exactly one of the two buttons is visible when both exist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean enabled = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (enabled) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (enabled) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Id 2 is the track info dialog, and id 3 is the indeterminate progress dialog shown while
	 * metadata loads. Cancelling the progress dialog cancels the running task and removes the
	 * dialog so it is built again next time.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Audio71209.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Audio71209.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (Audio71209.this.metadataTask != null) {
						Audio71209.this.metadataTask.cancel(true);
						Audio71209.this.metadataTask = null;
						Audio71209.this.trackInfoItem = null;
						Audio71209.this.removeDialog(3);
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
	 * For id 2 each section is filled from the trackInfo fields and hidden when its field is
	 * empty. For id 3 the metadata lookup starts here. Its results remove dialog 3 and show dialog
	 * 2, so the progress dialog stays up until a result arrives.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View artistLine;
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView1 != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView1.setText(this.trackInfoTitle);
					} else {
						textView1.setText(this.getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (descText != null) {
						descText.setText(this.trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the saved offset is applied after the new description
							// has been laid out.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio71209.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.trackInfoItem;
			if (audioItem != null) {
				// Live streams query their status page with StreamInfoTask unless the same URI
				// last failed with bad HTML or a wrong content type. In that case the info is
				// shown at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					if (this.isNewBadHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
							public void onMetadata(final TrackMetadata metadata) {
								Audio71209.this.showTrackInfo(audioItem, metadata);
							}

							public void onError(String uri, int code) {
								// Only these two error codes record the URI, so other failures
								// allow a retry on the next request.
								if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
									Audio71209.this.lastBadHtml = uri;
								}
							}
						});
						this.metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}

					this.showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}

				// Other items read tags: assets through an AssetFileDescriptor, everything else
				// through the URI string. Both report to the same callback.
				this.trackInfoItem = audioItem;
				TrackInfoCallback listener = new TrackInfoCallback() {
					public void onTrackInfo(TrackInfo tags) {
						if (tags != null) {
							// A null tag set counts as a failure, and only the basic title and
							// description are shown.
							onTrackMetadataReceived(tags.artist, tags.album, tags.year);
						} else {
							onTrackMetadataError();
						}
					}

					public void onTrackMetadataReceived(final String artist, final String album, final String year) {
						Audio71209.this.metadataTask = null;
						Audio71209.this.trackInfoItem = null;
						if (Audio71209.this.handler != null) {
							Audio71209.this.handler.post(new Runnable() {
								public void run() {
									Audio71209.this.removeDialog(3);
									Audio71209.this.trackInfoTitle = audioItem.title;
									Audio71209.this.trackInfoArtist = artist != null ? artist : "";
									Audio71209.this.trackInfoAlbum = album != null ? album : "";
									Audio71209.this.trackInfoYear = year != null ? year : "";
									Audio71209.this.trackInfoShoutcast = "";
									Audio71209.this.trackInfoDescription = audioItem.description;
									Audio71209.this.trackInfoScrollY = 0;
									Audio71209.this.showingTrackInfo = true;
									Audio71209.this.showDialog(2);
								}
							});
						}
					}

					public void onTrackMetadataError() {
						Audio71209.this.metadataTask = null;
						Audio71209.this.trackInfoItem = null;
						if (Audio71209.this.handler != null) {
							Audio71209.this.handler.post(new Runnable() {
								public void run() {
									Audio71209.this.showBasicTrackInfo(audioItem);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					this.metadataTask = assetTask;

					try {
						String path = audioItem.uri;
						// Asset paths are relative to the playlist folder when one is set. For
						// example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
						String folder = this.playlist != null ? this.playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.metadataTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								public void run() {
									Audio71209.this.showBasicTrackInfo(audioItem);
								}
							});
						}
						return;
					}
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);
				this.metadataTask = fileTask;
				fileTask.execute(new String[]{audioItem.uri});
				return;
			}

			// With no item to look up, the dialog still opens, with an empty title and the
			// no_track string as its description.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					public void run() {
						Audio71209.this.removeDialog(3);
						Audio71209.this.trackInfoTitle = "";
						Audio71209.this.trackInfoArtist = "";
						Audio71209.this.trackInfoAlbum = "";
						Audio71209.this.trackInfoYear = "";
						Audio71209.this.trackInfoShoutcast = "";
						Audio71209.this.trackInfoDescription = Audio71209.this.getString(R.string.no_track);
						Audio71209.this.trackInfoScrollY = 0;
						Audio71209.this.showingTrackInfo = true;
						Audio71209.this.showDialog(2);
					}
				});
			}
		}

	}

	/**
	 * The text is always recorded in statusText, even when the view cannot be found, so it is
	 * saved and can be compared later.
	 */
	private void setTrackTitle(String result) {
		this.statusText = result;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(result);
		}

	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Builds a playlist from an expander given only id, source, stored modes and owner class, and
	 * hands it over through the manager's static slot. The manager gets the four resource-array
	 * ids, the file name and the save-after-expanding flag, and the refresh animation starts right
	 * away.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71209_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71209/playlist_496147_504518_71209";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
		expander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = this.getRepeatMode();
		expander.repeatMode = repeatMode;
		expander.ownerClassName = this.getClass().getName();
		Playlist expanderList = expander.build();
		Audio71209_PlaylistManager.setCurrentPlaylist(expanderList);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71209_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71209_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71209_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71209_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71209_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps its playlist afterwards, then restores the saved
	 * scroll. If the service is already bound it runs any pending auto-play, and it returns early
	 * when nothing is pending.
	 */
	private void refreshList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71209));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restorePosition();

			boolean isPlayingCurrentPlaylist;
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayIndex >= 0) {
					isPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
					// Same rule as in onServiceConnected: only a stopped service, or one paused on
					// another playlist, is started.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
						this.playTrack(this.autoPlayIndex);
					}

					this.autoPlayIndex = -1;
				} else {
					if (!this.autoPlayPending) {
						return;
					}

					isPlayingCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingCurrentPlaylist) {
						this.playTrack(0);
					}
				}

				this.autoPlayPending = false;
			}

		}
	}

	// hands the playlist to the audio service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist object that still matches the new one, the
		// service's current item is carried over, found by identity first and then by URI. The new
		// list also takes the service's playback state. A service playlist that matches neither
		// leaves the service untouched.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only while it still points at the
					// item the service reports as current. A null current item gives -1, and the
					// index is then left as it is.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Before the menu exists refreshItem is null, so the request is only remembered in
	 * refreshPending.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.refreshPending = false;
		} else {
			this.refreshPending = true;
		}

	}

	/**
	 * Clears refreshPending even when there is no menu item, so a stopped expansion is not
	 * replayed when the menu is built later.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.refreshPending = false;
	}

	/**
	 * Forces the time visible after stopping, so a stop during the hidden half does not leave it
	 * blank. Nothing happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
	 * is written, and onCreate reads 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int scrollY;
		View scrollView;
		if (this.trackInfoItem != null) {
			outState.putParcelable(S_GETTING_TRACK_INFO, this.trackInfoItem);
		}

		outState.putString(S_LAST_BAD7_HTML, this.lastBadHtml);
		outState.putBoolean(S_TRACK_INFO_SHOWING, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				this.trackInfoScrollY = scrollY;
				outState.putInt(S_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		outState.putString(S_TRACK_TITLE, this.trackInfoTitle);
		outState.putString(S_TRACK_ALBUM, this.trackInfoAlbum);
		outState.putString(S_TRACK_ARTIST, this.trackInfoArtist);
		outState.putString(S_TRACK_YEAR, this.trackInfoYear);
		outState.putString(S_TRACK_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(S_TRACK_DESCRIPTION, this.trackInfoDescription);
		outState.putBoolean(S_REFRESH_PENDING, this.refreshPending);
		outState.putBoolean(S_NEED_REFRESH_ACTION, this.needRefreshAction);
		outState.putBoolean(S_PLAYLIST_IS_EXPANDABLE, this.playlistIsExpandable);
		outState.putString(S_STATUS_TEXT, this.statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onUserLeaveHint() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's last status. EXPANDED starts a new expansion, SAVED reloads the file with the
	 * 24-hour limit, and other states do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71209_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
			}
		}

	}

	/**
	 * Binds with a START action and player type 0 unless a bind exists or is in flight, registers
	 * the three local receivers if absent, and then syncs the UI. The null checks keep repeated
	 * starts from registering a receiver twice.
	 */
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		this.updatePlaybackUi();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position each time the activity leaves the foreground, so restorePosition has
	 * a value after a reload.
	 */
	public void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * service is then unbound and the receivers unregistered. The cached seek bar and title views
	 * are dropped, so updatePlaybackUi looks them up again.
	 */
	public void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio71209_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToFile();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata lookup and drops the service reference. The binding itself is released
	 * in onStop.
	 */
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		stopBlinking();

		super.onDestroy();
	}

	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			int viewId = view.getId();
			// Play gives the service the shown playlist and resumes its current index, or 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					String eventName = eventName();
					String eventDetailName = this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Without a service on this playlist, previous and next only move the selection in
				// the local playlist and redraw the rows.
				if (this.isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
				// the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * True whenever the service's playlist matches the shown one, whatever the playback state.
	 * False while either of them is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;

		if (this.audioService != null && this.playlist != null) {
			playing = this.playlist.matches(this.audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Below API 23 there is no runtime check, so access is reported as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Reports true when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}

		return hasTelephony;
	}

	private static boolean hasExternalStorage() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the request, then needs external storage write permission. When a rationale is due,
	 * a confirm dialog asks first, and otherwise the system prompt opens directly. The request
	 * code is the sound type (1 to 3), which onRequestPermissionsResult maps back. With permission
	 * held, the type is mapped to a RingtoneManager constant and the pending request is cleared.
	 */
	private void setAsSound(int soundType, int index) {
		this.pendingType = soundType;
		this.pendingIndex = index;
		// Anything but PERMISSION_GRANTED means storage permission is still missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final Audio71209 activity = this;
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirm(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio71209.this.pendingType = -1;
								Audio71209.this.pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71209.this.pendingType);
								break;
							default:
								Audio71209.this.pendingType = -1;
								Audio71209.this.pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio71209.this.pendingType = -1;
						Audio71209.this.pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
			}
		} else {
			int ringtoneType;
			switch(soundType) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					this.setRingtone(index, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					this.setRingtone(index, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					this.setRingtone(index, ringtoneType);
					break;
				default:
					break;
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}

	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * the ringtone type also needs telephony. The work itself is done by SetRingtoneService, which
	 * gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (hasExternalStorage()) {
			if (this.playlist != null) {
				AudioItem currentItem = null;
				if (this.playlist.isValidIndex(index)) {
					currentItem = this.playlist.getItem(index);
				}

				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						String name = this.getTypeName(ringtoneType);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
					} else if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", currentItem);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = this.getTypeName(ringtoneType);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps RingtoneManager constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and TYPE_ALARM is
	 * 4. Any other value, 3 included, throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int nameId;
		switch(ringtoneType) {
			case 1:
				nameId = R.string.ringtone;
				break;
			case 2:
				nameId = R.string.notification_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case 4:
				nameId = R.string.alarm_sound;
		}

		return this.getString(nameId);
	}

	/**
	 * After the write-settings screen, a granted access resumes the pending setAsSound, which may
	 * then ask for storage permission. A refusal clears the pending request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS:
				if (this.canWriteSettings()) {
					if (this.pendingType != -1 && this.pendingIndex != -1) {
						this.setAsSound(this.pendingType, this.pendingIndex);
					}
				} else {
					this.pendingType = -1;
					this.pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by setAsSound. An empty grantResults counts as
	 * denied. The pending request is cleared in every case, including codes handled by super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	/**
	 * False for null and for the URI recorded by the last bad-HTML or content-type error, so that
	 * stream's page is not fetched again.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created once and updated with
	 * setText.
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
	 * One listener serves both buttons and tells them apart by the which argument. Back or a touch
	 * outside goes to cancelListener.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		/**
		 * Every broadcast is ignored while the service is on another playlist. STATE_CHANGED
		 * carries a PlaybackState name, and valueOf throws if it is missing or unknown. After any
		 * state change the rows are redrawn.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio71209.this.isPlayingCurrentPlaylist()) {
				if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
					intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlaybackState.valueOf(stateString)) {
						// Paused keeps the position and starts the blinking time. Playing resyncs
						// the whole UI and stops the blinking.
						case Paused:
							Audio71209.this.updatePlayButtons(false);
							if (Audio71209.this.blinkTimer != null) {
								Audio71209.this.blinkTimer.start();
							}
							break;
						case Playing:
							Audio71209.this.updatePlaybackUi();
							Audio71209.this.updatePlayButtons(true);
							Audio71209.this.stopBlinking();
							break;
						// Preparing shows the upcoming title and the pause button before any
						// position exists, and resets the time to 0:00.
						case Preparing:
							if (Audio71209.this.audioService != null) {
								String nowPlaying = Audio71209.this.audioService.getNowPlayingText();
								Audio71209.this.setTrackTitle(nowPlaying);
							}
							Audio71209.this.updatePlayButtons(true);
							Audio71209.this.stopBlinking();
							if (Audio71209.this.seekBar != null) {
								Audio71209.this.seekBar.setProgress(0);
							}
							Audio71209.this.setCurrentTime("0:00");
							break;
						// The seek bar is looked up again because onStop may have cleared it. A
						// stop blanks a real title but leaves no_track in place.
						case Stopped:
							if (Audio71209.this.seekBar == null) {
								Audio71209.this.seekBar = (SeekBar)Audio71209.this.findViewById(R.id.seekbar);
							}
							if (Audio71209.this.seekBar != null) {
								Audio71209.this.seekBar.setProgress(0);
							}
							Audio71209.this.setCurrentTime("0:00");
							Audio71209.this.updatePlayButtons(false);
							Audio71209.this.stopBlinking();
							if (Audio71209.this.statusText != null && !Audio71209.this.statusText.equals(Audio71209.this.getString(R.string.no_track))) {
								Audio71209.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio71209.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio71209.this.seekBar != null) {
						int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
						Audio71209.this.seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						Audio71209.this.setCurrentTime(time);
					}
				} else {
					String nowPlaying;
					if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
						// Empty text becomes no_track. While the service is stopped, new non-empty
						// text is blanked if the current title is a real one.
						if (nowPlaying == null || nowPlaying.length() == 0) {
							nowPlaying = Audio71209.this.getString(R.string.no_track);
						} else if (Audio71209.this.audioService != null && Audio71209.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71209.this.statusText != null && !Audio71209.this.statusText.equals(Audio71209.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}

						Audio71209.this.setTrackTitle(nowPlaying);
					} else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
						nowPlaying = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
						if (nowPlaying != null) {
							Audio71209.this.setTrackTitle(nowPlaying);
						}
					}
				}

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		/**
		 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, reconcile
		 * with the service and redraw. needInitPlayback is computed against the old playlist and
		 * is false when the service is missing or holds a non-matching playlist, so that playback
		 * keeps its own playlist.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean needInitPlayback = true;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			if ("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio71209.this.audioService == null || Audio71209.this.audioService.getPlaylist() != null && !Audio71209.this.audioService.getPlaylist().matches(Audio71209.this.playlist)) {
					needInitPlayback = false;
				}
				repeatMode = Audio71209.this.getRepeatMode();
				shuffleMode = Audio71209.this.getShuffleMode();
				newPlaylist = Audio71209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio71209.this.playlist = newPlaylist;
					Audio71209.this.playlist.repeatMode = repeatMode;
					Audio71209.this.playlist.shuffleMode = shuffleMode;
					Audio71209.this.updateServicePlaylist(Audio71209.this.playlist);
					Audio71209.this.refreshList();
					Audio71209.this.updateShuffleIndicator(Audio71209.this.getShuffleMode());
					Audio71209.this.updateRepeatIndicator(Audio71209.this.getRepeatMode());
					// A loaded playlist is written back to the file right away.
					Audio71209.this.savePlaylistToFile();
					if (needInitPlayback) {
						Audio71209.this.audioService.setPlaylist(Audio71209.this.playlist);
						Audio71209.this.audioService.startIndex = 0;
					}

					Audio71209.this.updatePlaybackUi();
					// The blink resumes here because only the adopted playlist may match the
					// service's paused session.
					if (Audio71209.this.audioService != null && Audio71209.this.isPlayingCurrentPlaylist() && Audio71209.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71209.this.blinkTimer != null) {
						Audio71209.this.blinkTimer.start();
					}
				}
				return;
			}

			// When the manager reports no loaded playlist, a full expansion starts instead.
			if ("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio71209.this.expandPlaylist();
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio71209.this.audioService == null || Audio71209.this.audioService.getPlaylist() != null && !Audio71209.this.audioService.getPlaylist().matches(Audio71209.this.playlist)) {
					needInitPlayback = false;
				}
				repeatMode = Audio71209.this.getRepeatMode();
				shuffleMode = Audio71209.this.getShuffleMode();
				newPlaylist = Audio71209_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio71209.this.playlist = newPlaylist;
					Audio71209.this.playlist.repeatMode = repeatMode;
					Audio71209.this.playlist.shuffleMode = shuffleMode;
					Audio71209.this.updateServicePlaylist(Audio71209.this.playlist);
					Audio71209.this.refreshList();
					Audio71209.this.updateShuffleIndicator(Audio71209.this.getShuffleMode());
					Audio71209.this.updateRepeatIndicator(Audio71209.this.getRepeatMode());
					if (needInitPlayback) {
						Audio71209.this.audioService.setPlaylist(Audio71209.this.playlist);
						Audio71209.this.audioService.startIndex = 0;
					}
				}

				// The refresh animation stops even when the manager returned no playlist.
				Audio71209.this.stopRefreshAnimation();
				return;
			}

			// PLAYLIST_SAVED needs no reaction. Of the ERROR statuses only ERROR_EXPANDING stops
			// the refresh animation, and valueOf throws for an unknown status name.
			if (!"com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.pridetia.quranaudiolengkap30juz.Audio71209.PlaylistManager.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
					if (error != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(error);
						switch(status) {
							case ERROR_EXPANDING:
								Audio71209.this.stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Walks the playlist in the background and reconciles each cache entry with the disk and with
	 * playback. Downloaded flags are cleared when the file is gone, a DOWNLOADED state is
	 * confirmed or reset to NONE, stale PLAYING or STREAMING marks become STOPPED, and the current
	 * track is marked PLAYING, STREAMING or PAUSED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio71209 owner;

		CacheSyncTask() {
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (this.owner.playlist != null && this.owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				if (this.owner.audioService != null) {
					boolean playingCurrent = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingCurrent ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = this.owner.playlist.size();

					// isCancelled is checked at every step, so cancel(true) from onStop ends the
					// walk early.
					for(int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackKey = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							CacheItem item;
							CacheItem.CacheState status;
							if (this.owner.audioCacheService.contains(trackKey)) {
								item = this.owner.audioCacheService.getItem(trackKey);
								boolean fileExists;
								if (item.downloaded) {
									// With caching disabled, fileExists stays false, so a
									// downloaded entry is marked not downloaded even if its file
									// is present.
									fileExists = false;
									if (cacheEnabled && this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										fileExists = (new File(this.owner.audioCacheService.getFilePath(item.fileName))).exists();
									}

									if (!fileExists) {
										this.owner.audioCacheService.setDownloaded(trackKey, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (cacheEnabled && this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										fileExists = (new File(this.owner.audioCacheService.getFilePath(item.fileName))).exists();
									}

									if (fileExists) {
										this.owner.audioCacheService.setDownloaded(trackKey, true);
									} else {
										this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								status = item.state;
								// With auto-download on, QUEUED entries that are downloadable and
								// not live are started. Otherwise PLAYING or STREAMING marks on
								// rows that are not current become STOPPED.
								if (autoQueue && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.owner.audioCacheService.downloadSimple(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingCurrent || !isCurrent)) {
									this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is marked again on every pass, so changed is true
							// whenever that track is playing or paused.
							if (playingCurrent) {
								if (isCurrent) {
									if (this.owner.audioService.isPlaying()) {
										if (this.owner.audioService.isStreaming()) {
											this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.STREAMING);
										} else {
											this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PLAYING);
										}

										changed = true;
									} else if (this.owner.audioService.isPaused()) {
										this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the disk checks run, and playback marks
					// are left as they are.
					int n = this.owner.playlist.size();

					for(int i = 0; i < n && !this.isCancelled(); ++i) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackKey = audioItem.uri;
							if (this.owner.audioCacheService.contains(trackKey)) {
								CacheItem item = this.owner.audioCacheService.getItem(trackKey);
								if (item.downloaded) {
									boolean fileExists = false;
									if (cacheEnabled && this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										fileExists = (new File(this.owner.audioCacheService.getFilePath(item.fileName))).exists();
									}

									if (!fileExists) {
										this.owner.audioCacheService.setDownloaded(trackKey, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheEnabled && this.owner.audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
										fileExists = (new File(this.owner.audioCacheService.getFilePath(item.fileName))).exists();
									}

									if (fileExists) {
										this.owner.audioCacheService.setDownloaded(trackKey, true);
									} else {
										this.owner.audioCacheService.setStatus(trackKey, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

	    protected final void onCancelled()
	    {
	    }

		/**
		 * Skips the redraw after cancellation, when nothing changed, or before the recycler
		 * exists.
		 */
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

}
