/*
 * Runs a playlist audio player screen. It builds the track list from resource arrays, or has a
 * playlist manager service load or expand it, and shows it in a RecyclerView. Play, pause, stop,
 * seek and navigation requests go to a bound audio service as start-service intents. onCreate
 * builds or requests the playlist, onStart binds the service and registers three local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. Broadcasts about playback state,
 * position, now-playing text and playlist load or expansion drive the seek bar, time labels, title
 * and play/pause buttons. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local and the service playlist, and a per-row context menu sets sounds, shares,
 * shows track info and manages cached downloads.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so refreshList passes this instance for all three roles.
 */
public class Audio71220 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the showDialog/onCreateDialog/onPrepareDialog flow: 3 is an indeterminate
	 * progress dialog shown while metadata loads, and 2 then shows the collected details.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes 1 to 3 are also stored as pendingRequestCode; handleContextItem maps
	 * context-menu groups 1, 2 and 3 to them, and onRequestPermissionsResult maps them back to
	 * RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE_AUDIO = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_AUDIO = 2;
	private static final int PERMISSION_REQUEST_ALARM_AUDIO = 3;
	/**
	 * Request code for startActivityForResult on the write-settings screen; onActivityResult
	 * recognises the return by it.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private static boolean debugLogging = true;

	/**
	 * -1 means unset; onCreate replaces it with the app name resource, which both share paths use
	 * for fallback text.
	 */
	int fallbackTitleRes = -1;

	/**
	 * Routes transport-control clicks to the audio service by view id. Play, pause and stop do
	 * nothing until onServiceConnected has set audioService. Prev and next go to the service only
	 * when it holds this playlist; otherwise they move the local cursor, so a later Play starts
	 * from the new row.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first so that the TRACK_INDEX extra below refers
					// to this playlist's order; startIndex is reset to 0 whenever this class
					// replaces the service's playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The index is the local cursor, which prev and next move while idle; without
					// a playlist it falls back to 0.
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			// Pause
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}

			// Stop
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}

			// Prev
			else if (id == R.id.prev) {
				// isPlaylistPlaying is true only with a non-null audioService, so the service is
				// present inside this branch.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					// The service holds another playlist or none, so only the local cursor moves,
					// and the rows are redrawn to show the new current position; nothing starts
					// playing.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			// Next
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			// Shuffle
			else if (id == R.id.indicator_shuffle) {
				// getShuffleMode reads the stored preference first, so the toggle follows the
				// saved value; setShuffleMode stores the new mode and shows the toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// If shuffle is off, switch to shuffle
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}

				// Otherwise, switch to off
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}

			// Repeat
			else if (id == R.id.indicator_repeat) {
				// Each press moves one step through OFF, ONE_TRACK and ALL_TRACKS and then back to
				// OFF; setRepeatMode stores the result.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					// If all repeat is off, switch to repeat single
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					// If repeat single, switch to repeat all
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					// If repeat all, switch to repeat off
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds the audio
	 * service and unregisters the three receivers. When bound, serviceStarted is reset along with
	 * serviceBound so the next onStart binds again, and the nulled receivers are re-created there.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio71220_PlaylistManager.isSavingOrExpanding(this)) {
			// A playlist built directly from resources in onCreate leaves playlistExpandable false
			// and is never written back here.
			savePlaylist();
		}

		// Stop the cache task if necessary
		if (cacheTask != null) {
			// cancel(true) lets the loop in doInBackground stop at its next isCancelled check, and
			// a cancelled AsyncTask gets onCancelled instead of onPostExecute.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unhook service
		if (serviceBound) {
			// unbindService does not trigger onServiceDisconnected, so the flags are cleared here
			// by hand.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		// Unhook broadcast receivers
		if (audioReceiver != null) {
			// These receivers were registered with the same LocalBroadcastManager in onStart;
			// after this, state broadcasts no longer touch the views while the screen is stopped.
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

		// Clean up cached views
		titleView = null;
		// refreshPlayerUi and setTrackTitle look these views up again when they are null, so
		// clearing them forces fresh lookups after a restart.
		seekBar = null;

		// Stop any refresh animation
		stopRefreshAnimation();
	}

	/**
	 * From API 23 (M) on, writing system settings needs a grant on a settings screen; earlier
	 * releases need none, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as phone service; only a device reporting PHONE_TYPE_NONE
		// returns false, which hides the ringtone entry and blocks ringtone setting.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Compares the service's current playlist with ours through Playlist.matches. Playback state
	 * plays no part, so a paused or stopped service on this playlist still returns true; before
	 * the service connects it returns false.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.matches(audioService.getPlaylist());
			}
		}

		return false;
	}

	/**
	 * Asks the playlist manager service to rebuild the track list from the four resource arrays.
	 * The playlist skeleton goes through a static setter rather than the intent. The result comes
	 * back as a PLAYLIST_EXPANDED broadcast, where PlaylistManagerReceiver reads it with
	 * getCurrentPlaylist and stops the refresh animation.
	 */
	private void expandPlaylist() {
		// Create expand intent
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71220_PlaylistManager.class);

		// Create playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the list that onCreate builds directly from resources.
		builder.id = "Audio71220/playlist_496147_504518_71220";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// The current modes are copied so the rebuilt list keeps the user's shuffle and repeat
		// choices.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Set before startService so the skeleton is already in place when the manager handles the
		// EXPAND action.
		Audio71220_PlaylistManager.setCurrentPlaylist(builder.build());

		// Add parameters
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71220_track_files);
		// Resource ids, not the arrays, travel in the intent; the manager resolves them.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71220_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71220_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71220_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71220_playlist.json");
		// The file name matches loadPlaylist and savePlaylist, so all three operations refer to
		// one stored playlist.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The expansion runs asynchronously; the refresh animation shows progress until the
		// expanded or error broadcast arrives.
		startService(intent);

		// Start refreshing
		startRefreshAnimation();
	}

	/**
	 * Until onCreateOptionsMenu has found the refresh item, the request is only recorded in
	 * refreshAnimating, which onCreateOptionsMenu replays and onSaveInstanceState keeps across
	 * recreation.
	 */
	private void startRefreshAnimation() {
		boolean needsAnimationStart = true;

		if (refreshItem != null) {
			// Start the animation
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			// The animation already runs, so nothing is left to replay.
			needsAnimationStart = false;
		}

		// Save state for later if necessary
		refreshAnimating = needsAnimationStart;
	}

	/**
	 * Collapses the action view if the item exists and clears the flag in every case, so a later
	 * menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Stop any active refresh animation
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Scrolls to the row stored by saveListPosition; with no stored value the default 0 keeps the
	 * list at the top. getPreferences uses a file private to this activity class.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollTo = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollTo);
			}
		}
	}

	/**
	 * Stores the first fully visible row and, when a playlist exists, its playback state name and
	 * current index. Nothing is stored while layoutManager is null, that is before onCreate has
	 * run.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Remember the current position in the list
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
			// list; it is stored as 0 so restoreListPosition gets a valid row.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Save state of player
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * True while the track-info dialog is up; its OK and cancel handlers clear it, and it is saved
	 * so recreation can restore the dialog's content.
	 */
	boolean showingTrackInfo;
	/**
	 * trackTitle through trackDescription are the texts onPrepareDialog puts into the info dialog;
	 * showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	/**
	 * Multi-line stream status block built by showTrackInfo from server metadata; empty when no
	 * metadata was fetched.
	 */
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured on save and applied again after the description
	 * is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; non-null while the progress dialog is pending, and a
	 * restored value counts as pending track info in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * URI of the last live stream whose status page failed with bad HTML or a wrong content type;
	 * isNewBadHtml compares against it so that stream is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Row index from the AutoPlayTrack extra, -1 for none; consumed once by refreshList or
	 * onServiceConnected, whichever first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh start that did not come from the notification; plays row 0 once, under the
	 * same stopped-or-paused-elsewhere rule as autoPlayTrack.
	 */
	private boolean autoPlayPending;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh menu item; null before the menu exists or after needRefresh removed it.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * The list on screen; onServiceConnected may swap in the service's instance, and
	 * PlaylistManagerReceiver may swap in a loaded one.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a list the manager service must expand; decides
	 * between a background load and a direct build in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Assigned in onCreate; playTrack and the receivers read its adapter without a null check.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * pendingRequestCode and pendingSoundType carry one set-as-sound request across the rationale
	 * dialog, the settings screen and the permission result; -1 means none. pendingSoundType holds
	 * the row index that the context menu passed.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Gate the share context entry and the share toolbar action.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Tints for the player controls; applyThemeColors replaces these starting values with theme or
	 * swatch colours. The inactive tint marks shuffle and repeat indicators in their off state.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound follows the audio service connection; serviceStarted is set as soon as a bind
	 * is requested, so onStart does not bind again while the first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Turn the ringtone, notification and alarm entries on or off, both in the context menu and in
	 * handleContextItem.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Current phase of the blinking time label; flipped on every blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * One reusable toast, so repeated shuffle or repeat taps replace the shown text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Background cache reconciliation task; cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private CacheSession pendingCache;
	/**
	 * cacheService and cacheConnected follow cacheConnection; while cacheService is null, cache
	 * actions fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheConnected;

	/**
	 * On connect, stores the service, refreshes the player, adopts the service's playlist or hands
	 * ours over, runs a pending autoplay once, and sets the shuffle and repeat indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the result of get() is
			// null-checked in the steps below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update UI
			refreshPlayerUi();

			// Connecting while this playlist is paused starts the time-label blinking, as a Paused
			// broadcast would.
			if ((audioService != null) && isPlaylistPlaying() &&
					(audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Retrieve our playlist from the service and use it to replace our existing playlist
			if ((playlist != null) && (audioService != null)) {
				// This block needs a playlist; while a background load has not delivered one yet,
				// the autoplay flags stay set for refreshList to use.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null or empty service playlist goes to the else branch, which hands ours over;
				// a non-empty one that does not match is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Use the service playlist if it is the same as ours
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's instance lets index and state changes made by the
						// service show in the list without copying.
						playlist = servicePlaylist;

						audioService.startIndex = 0;

						// Ensure no auto play...we do our own autoplay
						audioService.setAutoStart(false);

						// Update the recycler view's adapter
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service playlist is empty, so set it to ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Auto play? As in refreshList(), only when the service is stopped, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// Autoplay runs only if the service is stopped, or paused on another playlist.
				// Example: service paused on this playlist and autoPlayTrack 2 means nothing plays
				// and the index is discarded; a stopped service plays track 2. The flags are
				// cleared either way, so autoplay is tried once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Initialize indicators even if we have no service playlist
			updateShuffleIndicator(getShuffleMode());
			// These run even without a playlist, so the indicators match the stored modes as soon
			// as the service connects.
			updateRepeatIndicator(getRepeatMode());
		}

		// The system calls this only when the service's process goes away unexpectedly, not after
		// unbindService; only the bound flag is reset here.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once connected, cache actions call cacheService directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheConnected = true;

			// Load cache and merge legacy cache
			cacheService.load("audio_cache.dat");
			// Runs after load, so the per-screen cache file is merged into the loaded shared data
			// and then deleted.
			cacheService.mergeAndDelete("Audio71220_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// pendingCache is cleared together with the connection.
			cacheConnected = false;
			pendingCache = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time label between visible and invisible; stopBlinking ends
		// the cycle with the label visible. Nothing changes before setCurrentTime has found the
		// view.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling updater for the seek bar and current-time label. It posts itself again
	 * after 1000 ms only while the service reports playing, so pausing or stopping ends the chain
	 * until refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means no known position; the bar still gets -1, which SeekBar clamps to
					// 0, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// When onStop has cleared the seekBar field, the next run stops at the
						// null check and the chain ends.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns the stored preference, else the playlist's field, else the service's mode, else
	 * SEQUENTIAL. loadShuffleModePref yields null only when the preferences object is null, and an
	 * absent key gives SEQUENTIAL, so the later fallbacks apply only in that null case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Try to load from prefs
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			// Get from playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				// Get from audio service
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					// Use default mode
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the final default and as the value for an absent
	 * REPEAT_MODE key.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Try to load from prefs
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			// Get from playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				// Get from audio service
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					// Use default mode
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Named preferences file for the shuffle and repeat modes, separate from the activity-private
	 * file that holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences preferences = getAppPreferences();
		// Enum.valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
		// name.
		return (preferences != null) ? Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences preferences = getAppPreferences();
		return (preferences != null) ? Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Writes the current playlist to Audio71220_playlist.json through the manager service, with
	 * the same static handoff as expandPlaylist; a PLAYLIST_SAVED broadcast causes no UI work.
	 */
	private void savePlaylist() {
		// Add parameters
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.SAVE", null,
				this, Audio71220_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71220_playlist.json");
		// Set before startService so the manager saves this instance; with no playlist the static
		// value becomes null too.
		Audio71220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds the playlist to the RecyclerView, restores the stored scroll position and then tries a
	 * pending autoplay. It returns at once before onCreate has found the list view. The adapter is
	 * created on the first call only; later calls swap its playlist.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}

		// Set adapter if necessary, otherwise refresh from our playlist
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio71220));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restoring after every rebinding brings the list back to the stored row after a load or
		// expansion has replaced the data.
		restoreListPosition();

		// If we know we need an autoplay, try it
		if ((playlist != null) && (audioService != null)) {
			// Autoplay needs both a playlist and a connected service; without the service nothing
			// is cleared, and onServiceConnected later runs the same check. A specific
			// autoPlayTrack index takes precedence over the first-start autoplay.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or if it is paused on a
				// different playlist. A service paused on this same playlist stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					// Example: service stopped and autoPlayTrack 3 plays track 3; a service paused
					// on this same playlist starts nothing, and the index is still dropped below.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}

			// Autoplay on first start
			else {
				// Nothing is pending, so there is nothing to clear.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			}
			// Cleared after either branch, so the first-start autoplay cannot fire later after an
			// explicit index was handled.
			autoPlayPending = false;
		}
	}

	// Whether the cached file exists on disk
	private boolean cachedFileExists(String fileName) {
		// False without a cache service or for a null or empty name; otherwise the service maps
		// the name to a path and the file system decides.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Applies activeColor and inactiveColor to the player controls. A toolbarTheme of -1 means use
	 * the primary colour of the theme behind the toolbar_theme attribute; if that attribute does
	 * not resolve, activeColor keeps its previous value. The inactive tint is derived from the
	 * active one.
	 */
	private void applyThemeColors(int toolbarTheme) {
		// Take the active color from the toolbar theme if none was given
		if (toolbarTheme == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// resolveResourceId gives 0 for an absent attribute, which skips the theme lookup.
			if (toolbarThemeRes != 0) {
				toolbarTheme = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, toolbarThemeRes));
				activeColor = toolbarTheme;
			}
		} else {
			activeColor = toolbarTheme;
		}

		// Assume natural color for our tint
		inactiveColor = activeColor;

		// Get the tint color for the theme if necessary
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeColor);
		}

		// Play, pause, prev, next, title and both times get the active colour; shuffle and repeat
		// start with the inactive one until their update methods recolour them.
		ImageView imageView1 = (ImageView) findViewById(R.id.play);
		if (imageView1 != null) {
			imageView1.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView2 = (ImageView) findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		ImageView imageView3 = (ImageView) findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView4 = (ImageView) findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView1 = (TextView) findViewById(R.id.time_total);
		if (textView1 != null) {
			textView1.setTextColor(activeColor);
		}
	}

	/**
	 * Asks the manager service to read Audio71220_playlist.json; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. Callers pass
	 * an accepted age of 86400000 ms (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.action.LOAD", null,
				this, Audio71220_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71220_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * Looks the label up once and caches it; while the controls are not inflated, the text is
	 * dropped.
	 */
	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	private void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Hands one track to SetRingtoneService to become a ringtone, notification or alarm sound.
	 * Checks run in order: external storage mounted, playlist present, index accepted by
	 * isValidIndex with an item, not a live stream, and phone service for ringtones. Each failure
	 * shows its own toast and stops; an index that isValidIndex rejects ends with the
	 * could-not-get-item toast.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// Get audio item
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					// Don't set for live streams
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Don't set a ringtone without telephony
					if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, the playlist folder and the RingtoneManager type travel as extras
					// to the service.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Moves the local cursor to trackIndex and, when the adapter has an item there and the service
	 * is connected, hands this playlist to the service and sends a play intent for that index.
	 * With no service yet, only the cursor moves. When not yet bound, the play intent is also used
	 * to bind, and the UI refresh then happens in onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get selected item
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		// A null item from the adapter ends the method without sending anything.
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				// Send play request to service
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Autostart is turned off because this explicit play request picks the track.
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Set binding to audio service if we're not bound yet
				titleView = null; // Force regeneration of title view
				// serviceStarted marks the bind as requested so onStart does not issue a second
				// one.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					// Already bound, so the UI is refreshed now; the nulled titleView makes
					// setTrackTitle find the view again.
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	/**
	 * Receives toolbar swatch colours from the base activity. A navigation tint of -1 leaves the
	 * controls bar background unchanged; the ripple colour becomes the active tint, or a theme
	 * lookup when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int navigationBarTint, int defaultRippleColor) {
		if (navigationBarTint != -1) {
			toolbarColor = navigationBarTint;

			LinearLayout lnrLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (lnrLayout != null) {
				lnrLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultRippleColor);
	}

	/**
	 * Ignores null or empty text. One toast is created lazily and reused; setText then show
	 * replaces what it displays.
	 */
	private void showToast(String message) {
		if ((message != null) && !message.isEmpty()) {
			if (toast == null) {
				// Create empty toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio71220_activity_title));
	}

	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, updates the indicator,
	 * stores the mode under PLAYLIST_MODE and toasts the message. Choosing SEQUENTIAL only sets
	 * the mode field; no reorder call is made in this method.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set shuffle mode in playlist and shuffle playlist if necessary
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update service if necessary
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When service and activity share one playlist object, the local shuffle above already
			// changed its order, hasSameOrder is true, and the list is not shuffled twice. With no
			// local playlist, different is true, so SHUFFLE reorders the service list.
			boolean different = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && different) {
				servicePlaylist.shuffle();
			}
		}

		// Update the indicator button to reflect the change
		updateShuffleIndicator(shuffleMode);

		// Save to shared prefs
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		// Show message to user
		if ((message != null) && !message.isEmpty()) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE and toasts the message; both updates run even when the two playlists are
	 * one object.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Update service if necessary
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Update playlist if necessary
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator button to reflect the change
		updateRepeatIndicator(repeatMode);

		// Save to shared prefs
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show message to user
		if ((message != null) && !message.isEmpty()) {
			showToast(message);
		}
	}

	/**
	 * Active tint for SHUFFLE; inactive tint with the shuffle icon for SEQUENTIAL and any other
	 * value. SHUFFLE keeps the drawable the button already has.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
				// If shuffle is off, use the inactive color
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// If shuffle is on, use the active color
				case SHUFFLE: {
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; only ONE_TRACK and
	 * ALL_TRACKS get the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
				// If repeat is off, use the inactive color
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// If repeat single, switch to single
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// If repeat all, change icon to repeat
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// setColorFilter replaces the filter set on the line above, so the active tint
					// is what shows.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void stopBlinking() {
		// Needs both the timer and the label; before the label exists there is nothing to reset.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			// Forcing VISIBLE matters because the timer may have stopped on its invisible phase.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText keeps the last title even when the view is missing; it is saved in
	 * onSaveInstanceState and compared with the no-track placeholder elsewhere.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * holds this playlist, the bar is enabled with duration and position and a seek listener is
	 * attached; otherwise everything returns to the idle state with the no-track title. Without a
	 * seek bar in the layout nothing happens.
	 */
	private void refreshPlayerUi() {
		// Try to get the seekbar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlaylistPlaying()) {
				// Update seek bar
				seekBar.setEnabled(true);

				// Update track title and position if we have a current track
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress values and seekTo use
					// the duration's unit.
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when none is shown yet or it is
					// the placeholder, so a title set by a broadcast, such as an error message,
					// stays.
					if ((titleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 means unknown position; bar and label fall back to 0 and 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					// Kick the UI updater if we're playing
					if (audioService.isPlaying()) {
						// Starts the progressUpdater chain, which keeps posting itself while
						// playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// This playlist but no current track: the bar goes to 0 and the labels are
					// left as they are.
					seekBar.setProgress(0);
				}

				// Hook up seekbar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user moves seek; progress set by code arrives with fromUser false and
					// is ignored.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							// User moved the slider, so update time display
							if (audioService != null) {
								// Send seek request
								if (isPlaylistPlaying()) {
									// The seek is sent only while the service still holds this
									// playlist; the label updates in both cases.
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});

				// Also restore playback buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service or no playlist; reset seek bar and title and playback buttons
				seekBar.setEnabled(false);
				// Idle state: disabled bar at 0, play button shown, both times 0:00, placeholder
				// title, blinking stopped.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Clear any "now playing" notations
				RecyclerView.Adapter adapter = trackList.getAdapter();
				// Rows are redrawn so none still shows a now-playing state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playback runs and the service holds this playlist; when both
		// buttons exist, exactly one is visible. Example: the service playing another screen's
		// playlist leaves the play button visible here.
		boolean playing = (isPlaying && isPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the storage permission answer for a pending set-as-sound request. On a grant,
	 * setAsSound runs with the stored row index and the type that matches the request code; a
	 * denial ends silently. Other codes go to the base class, and the pending values are cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE_AUDIO:
			case PERMISSION_REQUEST_NOTIFICATION_AUDIO:
			case PERMISSION_REQUEST_ALARM_AUDIO: {
				// An empty result array, which Android delivers when the request is interrupted,
				// counts as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					switch (requestCode) {
						case PERMISSION_REQUEST_RINGTONE_AUDIO: {
							setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
							break;
						}

						case PERMISSION_REQUEST_NOTIFICATION_AUDIO: {
							setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
							break;
						}

						case PERMISSION_REQUEST_ALARM_AUDIO: {
							setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
							break;
						}
					}
				}
				break;
			}

			default: {
				// Pass other requests to base class
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Clear pending permission info
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Storage step of setting a sound, reached once settings access is settled. It stores the
	 * request, then asks for WRITE_EXTERNAL_STORAGE, first through the rationale dialog when
	 * Android advises one; the answer arrives in onRequestPermissionsResult. If storage is already
	 * granted, setAsSound runs at once and the pending values are cleared.
	 */
	private void requestStorageForSound(int permissionCode, final int soundType) {
		// Save permission info
		pendingRequestCode = permissionCode;
		pendingSoundType = soundType;

		// We require storage
		if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The same listener serves both buttons of showConfirmDialog, so
								// which tells OK from Cancel.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored request code, so
										// onRequestPermissionsResult maps the answer back to the
										// same sound type.
										ActivityCompat.requestPermissions(Audio71220.this,
												new String[]{WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Clear pending permission info
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									}
									default: {
										// Clear pending permission info
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear pending permission info
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{WRITE_EXTERNAL_STORAGE},
						permissionCode);
			}
		} else {
			// Permission is granted
			switch (permissionCode) {
				// permissionCode is one of the three sound request codes; each maps to its
				// RingtoneManager type.
				case PERMISSION_REQUEST_RINGTONE_AUDIO: {
					setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_NOTIFICATION_AUDIO: {
					setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_ALARM_AUDIO: {
					setAsSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Clear pending permission info
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Explains the need for system-settings access, then opens the write-settings screen for this
	 * package. The pending values survive the trip, and onActivityResult continues with
	 * requestStorageForSound once access is granted; cancel or dismissal clears them.
	 */
	private void requestSettingsForSound(int permissionCode, final int soundType) {
		// Save permission info
		pendingRequestCode = permissionCode;
		pendingSoundType = soundType;

		// Show an explanation to the user
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Launch settings activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the page for this app rather than a
								// general list.
								intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
								// The return arrives in onActivityResult under request code 50.
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// Clear pending permission info
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
							default: {
								// Clear pending permission info
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear pending permission info
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
	}

	/**
	 * After the write-settings screen, granted access with a request still pending starts the
	 * storage step; without access the request is dropped. Every request code still reaches the
	 * base class afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If we returned from the settings screen, try to use the permission
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
					// Request storage permission, which will set sound later
					requestStorageForSound(pendingRequestCode, pendingSoundType);
				}
			} else {
				// Clear pending permission info
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One click listener is attached to both buttons and callers switch on the which argument;
	 * back or outside-tap dismissal reaches cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener negativeHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, negativeHandler)
				.setNegativeButton(android.R.string.cancel, negativeHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and records
	 * refreshItem. A refresh animation requested before the menu existed starts here. The last
	 * call hands inflater and menu to the base class's three-argument variant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If share menu is disabled, remove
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

		// If we don't need to refresh, remove refresh action
		if (needRefresh) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can reach the item later.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			// Clearing the field makes both animation methods skip the removed item.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving in onPause stores the list position and playback index before the activity can be
		// stopped or killed.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that we're retaining this instance
		retainingInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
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
	 * Returning from stopped with an expandable playlist resumes from the manager's last state:
	 * EXPANDED repeats the expansion, SAVED reloads with the 24-hour limit, and any other status
	 * starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			// Continue with the playlist manager's last state
			PlaylistStatus status = Audio71220_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				// Returning here keeps an expansion and a load from starting together.
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the screen. The broadcast manager comes first because onStart, which follows,
	 * registers receivers with it. It then inflates the player controls, wires the buttons, sets
	 * up the list, restores saved state, decides autoplay, and either has the manager load the
	 * playlist or builds it from resources. Ads, display rotation and theme colours come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71220_activity_title);

		// Get music controls view
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// With NO_ID as inflated id, the inflated root keeps the id its own layout declares.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = controlsStub.inflate();
			// A null view hides the stub.
			if (musicControlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Hook up play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Hook up pause button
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

		// Hook up next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Hook up shuffle indicator button
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		// Hook up repeat indicator button
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		// playTrack and the receivers use trackList without a null check, so audio_main has to
		// contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the view itself when the adapter contents
		// change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppInfo.getAppNameResId(this);
		}

		// Restore values from saved state
		boolean trackInfoPending;
		// Keys mirror onSaveInstanceState; an absent key gives false, null or 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means a fetch was running, which counts as pending track
			// info.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is applied at once, so it shows before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			// On recreation playlistExpandable comes from saved state; the busy-manager branch
			// below recomputes it only on a fresh start.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Did we get an auto play index?
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so recreation, for example after
			// rotation, does not repeat it.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			// Example: a fresh launch without fromNotification sets autoPlayPending, so row 0
			// plays once the service is found stopped; a launch with fromNotification true plays
			// nothing by itself.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh start that didn't come from the notification
		autoPlayPending = ((savedInstanceState == null) && !fromNotification);

		// The manager is already loading or expanding, so no new request is made; its broadcast
		// delivers the playlist to PlaylistManagerReceiver.
		if (Audio71220_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71220_track_types,
						R.array.Audio71220_track_files);
				// The refresh action appears only for expandable playlists.
				needRefresh = playlistExpandable;
			}

			// Restore animation if necessary
			if (Audio71220_PlaylistManager.isExpanding(this)) {
				// Restarts the refresh animation for an expansion still running, for example after
				// rotation.
				startRefreshAnimation();
			}
		} else {
			// Manager not busy: expandability picks the path. Expandable lists are loaded in the
			// background, accepting a stored copy up to 86400000 ms (24 hours) old unless track
			// info was showing or pending, in which case 0 is passed. Otherwise the playlist is
			// built here from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71220_track_types,
					R.array.Audio71220_track_files);

			// If expandable, load playlist
			if (playlistExpandable) {
				// Start showing refresh
				needRefresh = true;

				// Accept a day-old playlist unless track info is being shown
				boolean reload = (!showingTrackInfo && !trackInfoPending);

				// Ask service to load in background
				loadPlaylist(reload ? 86400000L : 0L);
			} else {
				// Create track list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio71220/playlist_496147_504518_71220";
				// fromResources returns the builder used from here on; source, modes and owner are
				// set on that returned object.
				Playlist.PlaylistExpander builder = expander.fromResources(this,
						R.array.Audio71220_track_files,
						R.array.Audio71220_track_titles,
						R.array.Audio71220_track_descriptions,
						R.array.Audio71220_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// The list appears synchronously; autoplay inside refreshList waits until the
				// service is connected.
				refreshList();
			}
		}

		// Switch volume keys to control music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad loads into the same contentAdLayout container again.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// Holds a Surface.ROTATION_* value, read once here.
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take the active colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two track-info dialogs. DIALOG_TRACK_INFO inflates the info layout once into
	 * trackInfoView, which onPrepareDialog fills each time; OK or cancel clears showingTrackInfo.
	 * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the running
	 * metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Acts only while a task exists; removeDialog discards the cached dialog,
						// so the next showDialog creates a new one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			// Any other id goes to the base class.
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Builds "title (album, artist, year)" with absent parts and their commas left out, adds the
	 * URI for remote items, and formats the result into the listening_to string. Example: title T,
	 * no album, artist A, year Y and remote URI U give "T (A, Y) U". Without a title the URI alone
	 * is used, and with neither the empty string is formatted.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Do we have suffix items?
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;

						if (haveArtist) {
							title += ", " + artist;
						}

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;

						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// Append the URI if we have one
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Shared by all instances; isParentReachable passes it this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * The three receivers exist from onStart to onStop; null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate before onStart registers any receiver.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cached title view; nulled after onStop and before each play request to force a new lookup.
	 */
	private TextView titleView;

	// Brings the service playlist in line with a newly loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a playlist that does not match the new one, the service is left
		// untouched. Otherwise the new playlist takes the service's current
		// track and playback state, then replaces the service's playlist. With no service playlist
		// at all, the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			// With no service playlist, all matching below is skipped and the new list goes
			// straight to the service.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before any comparison with the service playlist.
				Playlist.prepare();

				// Index syncing runs only when the service holds another instance than the new
				// one.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Synchronize current item
					int index = servicePlaylist.getCurrentIndex();
					// Keeps the service's index when the item there is the one the service is
					// playing; otherwise searches the new list. Example: service at index 3
					// playing that same item sets the new list to 3; index -1 while the current
					// item sits at position 7 of the new list gives 7 through indexOf.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							// indexOf found nothing, so the URI search accepts any entry for the
							// same file or stream.
							if (index == -1) {
								// Try to find any instance of the URI
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index still -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Synchronize playback state
				newPlaylist.playbackState = audioService.getState();
			}

			// Replace service playlist with the new playlist
			audioService.setPlaylist(newPlaylist);
			// startIndex is reset every time the service's playlist is replaced.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reacts to playlist manager broadcasts. LOADED and EXPANDED both replace the shown playlist
	 * with the manager's result, carry over the current shuffle and repeat modes, sync with the
	 * service and redraw; LOADED also saves and refreshes the player, and EXPANDED stops the
	 * refresh animation. NOT_LOADED falls back to expansion, and ERROR stops the animation only
	 * when expanding failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Remember if our playlist is the one showing in the service
				boolean showingOurPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// These and showingOurPlaylist are computed before the playlist is replaced: the
				// flag compares the service with the old list, and the mode getters can fall back
				// to the old list's fields.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Overwrite existing playlist
				Playlist expandedPlaylist = Audio71220_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing first gives the new instance the service's index and state before
					// the list redraws.
					syncServicePlaylist(playlist);

					// Refresh UI
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save updated playlist
					savePlaylist();

					// If necessary, update service
					if (showingOurPlaylist) {
						// showingOurPlaylist is also true when the service had no playlist; if
						// syncServicePlaylist already handed this list over, the same instance is
						// set again.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Make sure UI matches loaded state
					refreshPlayerUi();

					// Paused on this playlist after the load: the time label blinks as a Paused
					// broadcast would make it.
					if ((audioService != null) && isPlaylistPlaying() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Ask for playlist expansion
				expandPlaylist();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Remember if our playlist is the one showing in the service
				boolean showingOurPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Overwrite existing playlist
				Playlist expandedPlaylist = Audio71220_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh UI
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If necessary, update service
					if (showingOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved; no need to update UI
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the status and stop refresh if necessary
				String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						// Only an expansion error ends the refresh animation; other error statuses
						// change nothing.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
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
	 * Applies audio service broadcasts to the player. State changes switch buttons, seek bar, time
	 * label, blinking and title; position, now-playing text and error broadcasts each update one
	 * view. Everything is ignored while the service holds another screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// Ignore events if our playlist isn't the one playing
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(intentAction)) {
				// The STATE extra has to hold an AudioService.PlaybackState name for the switch
				// below.
				String value = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already counts as playing for the buttons, so pause shows
						// before audio starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							// Set to beginning
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					// Update UI to show we are stopped
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							// Set to beginning
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// Stopped clears a real title to empty but keeps the no-track placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// refreshPlayerUi restarts the progress updater, which stops posting on
						// its own once playback ends.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						// progressUpdater ends at its next tick because isPlaying is false; the
						// blinking marks the paused position.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					default: {
						break;
					}
				}

				// Update state for any rows that may be changing as a result of this state change
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// Moves bar and label to the reported position without waiting for the next
					// updater tick.
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingInfo = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. Non-empty text becomes empty when the
				// service is stopped and a real title is shown. Example: service Stopped, title
				// "Track A" shown, new text arrives, so the title is set to "".
				if ((nowPlayingInfo == null) || (nowPlayingInfo.length() == 0)) {
					nowPlayingInfo = getString(R.string.no_track);
				} else {
					// Clear the text only if stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
						nowPlayingInfo = "";
					}
				}
				setTrackTitle(nowPlayingInfo);
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// Nothing to do on a track change
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(intentAction)) {
				// The error message replaces the title; a null message leaves it.
				String errorText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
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
	 * Background pass that reconciles cache records with files on disk and with playback. activity
	 * has to be assigned before execute, since doInBackground reads everything through it. With a
	 * connected audio service it also downloads queued items, clears stale playing marks and marks
	 * the current track; without one it only validates downloaded entries. The Boolean result
	 * tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio71220 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updated = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both settings are read once per run, so a change during the loop applies on the
				// next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, and isSameAs is false for every row.
					boolean playingFromPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingFromPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked per row, so cancel(true) from onStop ends the loop
					// between items.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Downloaded entries lose their downloaded mark when caching is off
								// or the file is gone.
								if (cacheItem.downloaded) {
									// Example: a downloaded entry while caching is off gives
									// validState false, so the downloaded mark is cleared and the
									// list is redrawn.
									boolean validState = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (!validState) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Other DOWNLOADED entries are marked downloaded again if
									// caching is on and the file exists, or reset to NONE. Either
									// way the list is redrawn.
									boolean validState = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (validState) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState curState = cacheItem.state;
								// Queued entries are downloaded only with auto-download on, and
								// only for downloadable, non-live items.
								if (queueEnabled && (curState == CacheItem.CacheState.QUEUED)) {
									// Download queued items
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadSimple(item.uri);
									}
								} else if (((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING))
										&& (!playingFromPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current track of this playlist becomes STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Make sure current track is marked
							if (playingFromPlaylist && isCurrentTrack) {
								// The current track is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; a stopped service leaves its mark as it
								// is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Validate cache for all items in the list
					int count = activity.playlist.size();
					// Without an audio service only the downloaded and DOWNLOADED checks of the
					// first branch run.
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean validState = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (!validState) {
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validState = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

									if (validState) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return (updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled run does not redraw, and a run that changed nothing skips the redraw.
			if (!isCancelled() && updated && (activity.trackList != null)) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles options-menu actions and reports whether each was consumed. Repeat items act only
	 * with a playlist. Shuffle items apply the mode but return false, so onOptionsItemSelected
	 * also passes them to the base class. Unknown ids return false.
	 */
	private boolean handleOptionItem(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// Repeat mode all
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			// Repeat mode single
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			// Repeat mode off
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}

			// Shuffle mode on
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			// Shuffle mode off
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			// Expand playlist
			case R.id.refresh: {
				// Store current position
				saveListPosition();

				// The list position was saved just before, so refreshList restores it when the
				// expanded list arrives.
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Shows the no-current-track toast and reports the item as consumed.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Share current track
			case R.id.share: {
				// Share text precedence: the service's now-playing title plus remote URI when the
				// service has a track, then the playlist's current item, then fallback text built
				// from the app name.
				String unescaped = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							!title.equals(getString(R.string.no_track))) {
						// The no-track placeholder is never shared as a title.
						unescaped = getString(R.string.listening_to, title);
					}

					// If we have a real URI, append it to the title text
					AudioItem currentItem = audioService.getCurrentItem();
					// Only remote items add a URI; local files share the title alone.
					if ((currentItem != null) && currentItem.isRemote()) {
						if (unescaped.length() > 0) {
							unescaped += " ";
						}

						unescaped += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					unescaped = getShareText(playlist.getCurrentItem());
				}

				// If we have no text to share, use fallback text
				if (unescaped.length() == 0) {
					unescaped = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, unescaped);
				startActivity(intent);
				handled = true;
				break;
			}

			// Stop player
			case R.id.stop: {
				// Stop reaches the service only while connected but is reported as handled either
				// way.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default: {
				handled = false;
			}
		}

		return (handled);
	}

	/**
	 * Runs the context action chosen by group id on the row index passed as sound. Groups 1 to 3
	 * set a sound, 6 shows track info, 4 shares, 11 to 13 download or cancel, 14 to 18 control
	 * playback and 19 removes a cached file. Every listed group returns true even when its checks
	 * stop it; other groups go to the base class.
	 */
	private boolean handleContextItem(final MenuItem item, int sound) {
		switch (item.getGroupId()) {
			// Ringtone
			case 1: {
				if (ringtoneEnabled) {
					// Settings access comes first; without it, requestSettingsForSound opens the
					// settings screen and the storage step follows afterwards.
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_REQUEST_RINGTONE_AUDIO, sound);
					} else {
						// Request settings access in order to set ringtone
						requestSettingsForSound(PERMISSION_REQUEST_RINGTONE_AUDIO, sound);
					}
				}
				break;
			}

			// Notification sound
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_REQUEST_NOTIFICATION_AUDIO, sound);
					} else {
						requestSettingsForSound(PERMISSION_REQUEST_NOTIFICATION_AUDIO, sound);
					}
				}
				break;
			}

			// Alarm sound
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageForSound(PERMISSION_REQUEST_ALARM_AUDIO, sound);
					} else {
						requestSettingsForSound(PERMISSION_REQUEST_ALARM_AUDIO, sound);
					}
				}
				break;
			}

			// Show track info
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(sound);

					// If we have an item, display its track info
					if (audioItem != null) {
						pendingItem = audioItem;
						// onPrepareDialog for the progress dialog starts the actual fetch for
						// pendingItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Share
			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(sound);

						if (audioItem != null) {
							// getShareText formats the row's title, details and remote URI.
							String unescaped = getShareText(audioItem);

							// If we have no text to share, use fallback text
							if (unescaped.length() == 0) {
								unescaped = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, unescaped);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Launch share activity if we made an intent
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(sound);

					// Don't download live items
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Extras do not count when PendingIntents are compared, so a fresh request
						// code keeps each download's play intent, with its own TRACK_INDEX, from
						// replacing another's.
						int requestCode = IdGenerator.next();

						Playlist timeoutPlaylist = playlist;
						String timedOutItemTitle = audioItem.title;

						// Play intent invoked once the cached file is ready for playback
						Intent playTimeoutIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
								this, AudioService.class);
						playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", sound);
						playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

						if (timeoutPlaylist != null) {
							playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", timeoutPlaylist.id);
						}
						playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
								Audio71220_PlaylistManager.getActionPrefix());

						if ((timedOutItemTitle != null) && !timedOutItemTitle.isEmpty()) {
							playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", timedOutItemTitle);
						}

						// Add a load playlist intent in case the activity is gone when the pending intent is invoked
						Intent loadPlaylistIntent = Audio71220_PlaylistManager.
								createLoadIntent(this, "Audio71220_playlist.json");
						playTimeoutIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTimeoutIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service the download is requested directly;
							// otherwise an intent carries the same URI and the pending play intent
							// to AudioCacheService.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							// PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(sound);

					// Don't download live items
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							// A plain download with no autoplay; the intent path states AUTOPLAY
							// false.
							cacheService.downloadSimple(audioItem.uri);
						}
					}
				}
				break;
			}

			// Cancel download
			case 13: {
				// Cancelling needs the bound cache service; without it the request is dropped.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(sound);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Play
			case 14:
			case 15: {
				// Both play groups use playTrack, the same path as a row tap.
				playTrack(sound);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause
			case 16: {
				// Pause is sent only when the service holds this playlist and the row index is
				// valid; the intent names no track, so whatever the service is playing pauses.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(sound)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;
			}

			// Stop
			case 17: {
				// Same conditions as pause; the stop intent names no track either.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(sound)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
			}

			// Reset position
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					boolean refresh = false;
					// On this playlist the service seeks its current track to 0 and the row's
					// stored progress is reset; on another playlist only the stored progress is
					// reset, which needs the cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isValidIndex(sound)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						// seekTo acts on the service's current track, which need not be the row in
						// sound.
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(sound), 0);
						}

						refresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(sound), 0);
						refresh = true;
					}

					// Update the list display if necessary
					if (refresh) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete from cache
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(sound);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							// With the service bound the cached file is deleted directly;
							// otherwise the DELETE intent above carries the URI.
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Falls back to the base class when handleOptionItem does not consume the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = handleOptionItem(item);

		// If we didn't handle, pass up to superclass
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes before the menu
	 * shows; ONE_TRACK selects single, ALL_TRACKS selects all, and any other mode keeps off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Fix up shuffle mode checkbox
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu = (shuffleItem != null) ? shuffleItem.getSubMenu() : null;
		if (submenu != null) {
			MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
			if (item != null) {
				item.setChecked(true);
			}
		}

		// Fix up repeat mode indicator
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatSubmenu = (repeatItem != null) ? repeatItem.getSubMenu() : null;
		if (repeatSubmenu != null) {
			// Default to repeat "off"
			int itemId = R.id.repeat_mode_off;

			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case ONE_TRACK: {
					itemId = R.id.repeat_mode_single;
					break;
				}

				case ALL_TRACKS: {
					itemId = R.id.repeat_mode_all;
					break;
				}

				default: {
					break;
				}
			}

			// Select appropriate item
			MenuItem item = repeatSubmenu.findItem(itemId);
			if (item != null) {
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Context items carry the row position as their item id, so the id is passed on as the row
	 * index; -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return (super.onContextItemSelected(item));
		}

		return handleContextItem(item, index);
	}

	/**
	 * Builds a row's context menu with the position as every item's id and the action as its
	 * group. The track-info entry is added only for an existing item, and the ringtone entry only
	 * with phone service. An invalid position adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			// Display the name of the track in the title area
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		// Start playback using this track index
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	TrackInfoTask metadataTask;

	/**
	 * True for a non-null URI that differs from the last failing one. Example: after URI X fails
	 * with bad HTML, isNewBadHtml(X) is false and the dialog opens without a new fetch.
	 */
	private boolean isNewBadHtml(String html) {
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Last step of a metadata fetch, called from the task callbacks. It clears the pending fetch,
	 * then, on the handler's thread, closes the progress dialog, builds the title and stream
	 * status texts and opens the info dialog, whose onPrepareDialog fills the views.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		// Nothing is loading
		metadataTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String br = System.getProperty("line.separator");

					// Stream metadata adds the stream title after a blank line, plus a status
					// block with online state, listener counts and bitrate; without metadata only
					// the item title is used.
					if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
						trackTitle = (trackMetadata.getStreamTitle().length() > 0) ?
								item.title + br + br + trackMetadata.getStreamTitle() :
								item.title;
						trackShoutcast = getString((trackMetadata.online != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						trackShoutcast += br + getString(R.string.metadata_current_listeners,
								trackMetadata.currentListeners, trackMetadata.uniqueListeners);
						trackShoutcast += br + getString(R.string.metadata_peak_listeners,
								trackMetadata.peakListeners);
						trackShoutcast += br + getString(R.string.metadata_max_listeners,
								trackMetadata.maxListeners);
						trackShoutcast += br + getString(R.string.metadata_bitrate,
								trackMetadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}

					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// Ensure we're starting at top
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					// showingTrackInfo is set first because onPrepareDialog fills the dialog only
					// while it is true.
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Reads the player type, binds the audio service once, registers the three receivers that
	 * onStop removed, and shows the idle player until the connection callback refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get player type for audio
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if we haven't yet
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast audioReceiver
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register for ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71220.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the service connects, isPlaylistPlaying is false, so this shows the idle state.
		refreshPlayerUi();
	}

	/**
	 * Fills dialogs before they show. For track info, each of the five sections appears only when
	 * its text is non-empty. For the progress dialog, it starts the fetch that fits the pending
	 * item: a stream status request for live streams not known to fail, an asset reader for
	 * bundled files, and a file reader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				// Fill UI with track info
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the no-title text.
					titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
							getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posting waits until the new text is laid out, so the saved offset can be
						// reached.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Try to get stream info unless this stream already failed
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.TrackListener() {
							@Override
							public void onMetadata(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onError(String uri, int code) {
								// A connection error clears the remembered URI so the stream can
								// be tried again; bad HTML or a wrong content type remembers it,
								// and later requests skip the fetch.
								if (code == StreamInfoTask.ERROR_CONNECTION) {
									lastBadHtml = null;
								} else if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_CONTENT_TYPE)) {
									lastBadHtml = uri;
								}
							}
						});
						// Stored so cancelling the progress dialog or onDestroy can cancel the
						// fetch.
						metadataTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
						return;
					}

					// Give nothing for track metadata
					showTrackInfo(item, TrackMetadata.empty());
					// A stream known to fail gets the info dialog with title and description only.
					return;
				}

				pendingItem = item;
				// The callback is built with this activity and the item, for both the asset and
				// the file reader.
				TrackInfoCallback listener = new Audio71220TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try {
						String track = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and uri "track1.mp3" give "audio/track1.mp3"; a
						// null or empty folder leaves the uri unchanged.
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + track : track;

						// openFd throws IOException for missing assets and for compressed ones,
						// both landing in the catch.
						AssetFileDescriptor fd = getAssets().openFd(path);
						assetTask.execute(fd);
						return;
					} catch (IOException e) {
						// On failure the progress dialog is dismissed on the handler's thread, and
						// no info dialog follows.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									dismissDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				FileMetadataTask fileTask = new FileMetadataTask(listener);
				metadataTask = fileTask;
				// Anything neither a live stream nor an asset is read as a file from its uri.
				fileTask.execute(item.uri);
				return;
			}

			// Nothing to get info for
			if (handler != null) {
				// No pending item: the progress dialog is closed right away.
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Cancels any metadata fetch, drops the pending item and the service reference, and leaves the
	 * time label visible before the base class finishes.
	 */
	@Override
	public void onDestroy() {
		// Stop waiting for track info if necessary
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		stopBlinking();

		super.onDestroy();
	}

	/**
	 * Saves the fields that onCreate restores under the same keys; the scroll offset is captured
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If there is a pending track info object, add it to the bundle
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Store current state of track info
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read from the live view so the restored dialog opens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing.
	 */
	private String statusText;

}
