/*
 * An Android screen that lists the tracks of one playlist and controls their playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by the Audio71267_PlaylistManager service. The manager's answers arrive as
 * local broadcasts, and the audio service reports state, position and now-playing text the same
 * way. Both feed a dock of seek bar, time labels and transport, shuffle and repeat buttons.
 * Long-pressing a row offers track info, sharing, downloading and setting the file as ringtone,
 * notification or alarm sound, the last three behind write-settings and storage permission steps.
 * Repeat and shuffle modes are kept in shared preferences and copied onto both the local and the
 * service playlist.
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
 * The activity binds to AudioService and registers its three receivers in onStart, and releases
 * them all in onStop, so broadcasts and service calls are handled only while it is started. Its
 * own playlist field and the service's playlist are separate references kept in step by
 * setPlaylist calls. Most controls first check through isPlayingPlaylist whether the two still
 * match before sending commands to the service.
 */
public class Audio71267 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen is reachable for
	 * the "material" theme.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lower-cases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background pass over the playlist that brings each track's cache record in line with the
	 * files on disk and, when the audio service is bound, with what it is playing. The Boolean
	 * result says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Captured once in the constructor from the enclosing activity, so every field read in
		 * doInBackground goes through that same instance.
		 */
		Audio71267 activity;

		CacheSyncTask() {
			activity = Audio71267.this;
		}

		/**
		 * Runs off the main thread and reads the activity's playlist and services directly. It
		 * returns false without touching anything when either the playlist or the cache service is
		 * missing; otherwise it returns the dirty flag gathered over all tracks.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = this.activity.playlist;
			boolean isCacheEnabled = false;
			if ((playlist == null) || (this.activity.cacheService == null)) {
				if (this.activity.playlist != null) {
					AudioCacheService audioCacheService = this.activity.cacheService;
				}
				return Boolean.valueOf(isCacheEnabled);
			}
			// When caching is disabled, no file counts as existing. Downloaded entries are then marked
			// not downloaded, and DOWNLOADED entries fall back to NONE.
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			boolean isDirty = false;
			AudioItem current;
			int	i;
			CacheItem	item;
			CacheItem.CacheState state;
			boolean sameTrack;
			// With a bound audio service the loop also copies playback state onto the records;
			// without one only the file checks run.
			if (this.activity.audioService != null) {
				// True when the service is working on this playlist. When false, the check before
				// the playback-state step skips every track, so no record of this list is given a
				// playing or paused state.
				boolean isCurrentPlaylist = this.activity.playlist
						.matches(this.activity.audioService.getPlaylist());
				current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem
						.empty();
				int count = this.activity.playlist.size();
				i = 0;
				// isCancelled is checked before each track, so cancel(true) from onStop ends the
				// pass at the next track instead of finishing the whole list.
				while ((i < count) && (!isCancelled())) {
					AudioItem track = this.activity.playlist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						sameTrack = track
								.isSameAs(current);
						// Tracks with no cache record skip the file checks but can still pick up a
						// playback state further down.
						if (this.activity.cacheService.contains(uri)) {
							item = this.activity.cacheService.getItem(uri);
							// A record flagged as downloaded keeps the flag only if caching is on,
							// it names a file, and that file exists under the cache service's
							// path. Example: with caching turned off, exists stays false, so the
							// flag is cleared and the pass is marked dirty.
							if (item.downloaded) {
								boolean exists = false;
								if ((cacheEnabled)
										&& (this.activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												this.activity.cacheService
														.getFilePath(item.fileName))
												.exists())) {
									exists = true;
								}
								if (!exists) {
									this.activity.cacheService.setDownloaded(uri, false);
									isDirty = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if ((cacheEnabled)
										&& (this.activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												this.activity.cacheService
														.getFilePath(item.fileName))
												.exists())) {
									exists = true;
								}
								if (exists) {
									this.activity.cacheService
											.setDownloaded(uri, true);
								} else {
									this.activity.cacheService
											.setStatus(uri, CacheItem.CacheState.NONE);
								}
								isDirty = true;
							}
							// Read from the record fetched before the updates above, so a change
							// made earlier in this pass is not seen here.
							state = item.state;
							// With auto-download on, a queued remote track that is not a live
							// stream is handed to the cache service; local and live entries stay
							// queued.
							if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
								if ((track.isRemote())
										&& (!track.type.isLiveStream())) {
									this.activity.cacheService.downloadSimple(track.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (((!isCurrentPlaylist)) || (!sameTrack))) {
								this.activity.cacheService
										.setStatus(uri, CacheItem.CacheState.STOPPED);
								isDirty = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; in any other state its record is left as it is.
						if ((isCurrentPlaylist) && (sameTrack)) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STREAMING);
								} else {
									this.activity.cacheService
											.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								isDirty = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService
										.setStatus(uri, CacheItem.CacheState.PAUSED);
								isDirty = true;
							}
						}
					}
					i++;
				}
			} else {
				// Same file checks as the branch above, without the playback-state steps that need
				// the audio service.
				int count = this.activity.playlist.size();
				i = 0;
				while ((i < count) && (!isCancelled())) {
					AudioItem track = this.activity.playlist.getItem(i);
					if (track != null) {
						String uri = track.uri;
						if (this.activity.cacheService.contains(uri)) {
							item = this.activity.cacheService
									.getItem(uri);
							if (item.downloaded) {
								boolean exists = false;
								if ((cacheEnabled)
										&& (this.activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												this.activity.cacheService
														.getFilePath(item.fileName))
												.exists())) {
									exists = true;
								}
								if (!exists) {
									this.activity.cacheService.setDownloaded(uri, false);
									isDirty = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if ((cacheEnabled)
										&& (this.activity.cacheService != null)
										&& (item.fileName != null)
										&& (item.fileName.length() > 0)
										&& (new File(
												this.activity.cacheService
														.getFilePath(item.fileName))
												.exists())) {
									exists = true;
								}
								if (exists) {
									this.activity.cacheService
											.setDownloaded(uri, true);
								} else {
									this.activity.cacheService
											.setStatus(uri, CacheItem.CacheState.NONE);
								}
								isDirty = true;
							}
						}
					}
					i++;
				}
			}
			return Boolean.valueOf(isDirty);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for an uncancelled pass that changed something; a false result or
		 * a missing list view leaves the screen alone.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if ((!isCancelled()) && (result.booleanValue()) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Handles the audio service's local broadcasts registered in onStart. Every broadcast is
	 * dropped unless the service's playlist matches this screen's playlist, so a service busy with
	 * another playlist cannot change this dock.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio71267.this.isPlayingPlaylist()) {
				return;
			}
			String text;
			RecyclerView.Adapter adapter;
			// The state name travels as a string and is turned back into a PlaybackState;
			// Enum.valueOf throws if the extra is missing or names no constant.
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra(
						"com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
				switch (state) {
				// A new track is starting: show its text, reset the seek bar and current time to
				// zero and stop any blinking left over from a pause.
				case Preparing:
					if (Audio71267.this.audioService != null) {
						Audio71267.this.setTitleText(Audio71267.this.audioService
								.getNowPlayingText());
					}
					Audio71267.this.updatePlayPauseButtons(true);
					Audio71267.this.resetBlink();
					if (Audio71267.this.seekBar != null) {
						Audio71267.this.seekBar.setProgress(0);
					}
					Audio71267.this.setCurrentTimeText("0:00");
					break;
				case Playing:
					Audio71267.this.updatePlayerUi();
					Audio71267.this.updatePlayPauseButtons(true);
					Audio71267.this.resetBlink();
					break;
				// Paused shows the play button and starts the blink timer that toggles the
				// current-time label.
				case Paused:
					Audio71267.this.updatePlayPauseButtons(false);
					if (Audio71267.this.blinkTimer != null) {
						Audio71267.this.blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset.
					if (Audio71267.this.seekBar == null) {
						Audio71267.this.seekBar = (SeekBar) Audio71267.this
								.findViewById(R.id.seekbar);
					}
					if (Audio71267.this.seekBar != null) {
						Audio71267.this.seekBar.setProgress(0);
					}
					Audio71267.this.setCurrentTimeText("0:00");
					Audio71267.this.updatePlayPauseButtons(false);
					Audio71267.this.resetBlink();
					// The title is blanked on stop only while it shows something other than the
					// no-track text; an existing no-track message stays.
					text = "";
					if ((Audio71267.this.statusText != null)
							&& (!Audio71267.this.statusText
									.equals(Audio71267.this
											.getString(R.string.no_track)))) {
						Audio71267.this.setTitleText(text);
					}
					break;
				default:
					break;
				}
				// Every state change, including ones without a case above, redraws the rows so
				// their state icons follow the service.
				adapter = Audio71267.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent; the same value moves the bar and
				// is formatted for the time label.
				if (Audio71267.this.seekBar != null) {
					int pos = intent.getIntExtra(
							"com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					Audio71267.this.seekBar.setProgress(pos);
					Audio71267.this.setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				text = intent
						.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// An empty or missing text means no track, so the no-track string is shown. A real
				// text arriving while the service is stopped becomes blank unless the title
				// already reads no-track.
				if ((text == null) || (text.length() == 0)) {
					text = Audio71267.this
							.getString(R.string.no_track);
				} else if (Audio71267.this.audioService != null) {
					AudioService.PlaybackState state = Audio71267.this.audioService
							.getState();
					if ((state == AudioService.PlaybackState.Stopped)
							&& (Audio71267.this.statusText != null)
							&& (!Audio71267.this.statusText
									.equals(Audio71267.this
											.getString(R.string.no_track)))) {
						text = "";
					}
				}
				Audio71267.this.setTitleText(text);
			} else if ((!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
					&& ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))) {
				text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (text != null) {
					Audio71267.this.setTitleText(text);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces this
	 * screen's playlist and is handed on to the audio service, a missing saved file starts an
	 * expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Gives the audio service the new playlist while keeping its place. If the service holds a
		 * playlist that differs from this screen's but matches the new one, the current index is
		 * carried over; if it matches neither, the method returns without handing anything over.
		 */
		private void alignPlaylist(Playlist playlist) {
			Playlist service;
			if ((Audio71267.this.audioService == null) || (playlist == null)) {
				return;
			}
			service = Audio71267.this.audioService
					.getPlaylist();
			if (service != null) {
				Playlist.prepare();
				if (!service
						.isEqualTo(Audio71267.this.playlist)) {
					if (!service.matches(playlist)) {
						return;
					}
					// The service playlist's own index is trusted only if it points at the item
					// the service reports as current. Otherwise that item is looked up in the new
					// playlist, first as the same item and then by uri; a -1 result, or any index
					// outside the list, leaves the new playlist's index unchanged.
					int index = service.getCurrentIndex();
					if ((index == -1)
							|| (!AudioItem.areSame(
									service.getItem(index),
									Audio71267.this.audioService
											.getCurrentItem()))) {
						AudioItem currentItem = Audio71267.this.audioService
								.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state, which saveListPosition
				// later stores.
				playlist.playbackState = Audio71267.this.audioService
						.getState();
			}
			// Also reached when the service has no playlist yet, so it receives this one directly.
			Audio71267.this.audioService
					.setPlaylist(playlist);
			Audio71267.this.audioService.startIndex = 0;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loaded;
			boolean matches;
			Playlist.RepeatMode mode;
			Playlist.ShuffleMode shuffleMode;
		    String action = intent.getAction();
			// matches is computed before this.playlist is replaced, so it tells whether the
			// service was idle or on the old playlist. Example: the service plays another screen's
			// list, matches is false, and the service keeps that list instead of being switched
			// below.
			if ("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				matches = !((Audio71267.this.audioService == null)
						|| ((Audio71267.this.audioService.getPlaylist() != null)
								&& (!Audio71267.this.audioService.getPlaylist().matches(Audio71267.this.playlist))));
				// Modes are read before the swap. getRepeatMode and getShuffleMode prefer the
				// stored preference, so the user's choice is stamped onto the loaded playlist
				// rather than the modes it was saved with.
				mode = Audio71267.this.getRepeatMode();
				shuffleMode = Audio71267.this.getShuffleMode();
				loaded = Audio71267_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					Audio71267.this.playlist = loaded;
					Audio71267.this.playlist.repeatMode = mode;
					Audio71267.this.playlist.shuffleMode = shuffleMode;
					alignPlaylist(Audio71267.this.playlist);
					Audio71267.this.refreshList();
					Audio71267.this.updateShuffleIndicator(Audio71267
							.this.getShuffleMode());
					Audio71267.this.updateRepeatIndicator(Audio71267
							.this.getRepeatMode());
					// A loaded playlist is written straight back; the expanded case below skips
					// this because its request already asked the manager to save after expanding.
					Audio71267.this.savePlaylist();
					if (matches)
					{
						Audio71267.this.audioService.setPlaylist(Audio71267
								.this.playlist);
						Audio71267.this.audioService.startIndex = 0;
					}
					Audio71267.this.updatePlayerUi();
					// If the service sits paused on this playlist, the current-time label starts
					// blinking as it does after a pause broadcast.
					if ((Audio71267.this.audioService != null) && (Audio71267
							.this.isPlayingPlaylist()) && (Audio71267
							.this.audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (Audio71267.this.blinkTimer != null) {
							Audio71267.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved file could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				Audio71267.this.expandPlaylist();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				matches = !((Audio71267.this.audioService == null)
						|| ((Audio71267.this.audioService.getPlaylist() != null)
								&& (!Audio71267.this.audioService.getPlaylist().matches(Audio71267.this.playlist))));
				mode = Audio71267.this.getRepeatMode();
				shuffleMode = Audio71267.this.getShuffleMode();
				loaded = Audio71267_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					Audio71267.this.playlist = loaded;
					Audio71267.this.playlist.repeatMode = mode;
					Audio71267.this.playlist.shuffleMode = shuffleMode;
					alignPlaylist(Audio71267.this.playlist);
					Audio71267.this.refreshList();
					Audio71267.this.updateShuffleIndicator(Audio71267
							.this.getShuffleMode());
					Audio71267.this.updateRepeatIndicator(Audio71267
							.this.getRepeatMode());
					if (matches)
					{
						Audio71267.this.audioService.setPlaylist(Audio71267
								.this.playlist);
						Audio71267.this.audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not an expanded playlist was available.
				Audio71267.this.stopRefreshAnimation();
			}
			else if (!"com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				if ("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusText = intent
							.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
					if (statusText != null) {
						PlaylistStatus status = PlaylistStatus
								.valueOf(statusText);
						switch (status) {
						case ERROR_EXPANDING:
							Audio71267.this.stopRefreshAnimation();
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
			if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Resource id of the app name used by share messages; -1 until onCreate resolves it.
	 */
	private int appNameKey = -1;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and carried
	 * across recreation in the instance state.
	 */
	private boolean needRefreshAction;
	String trackAlbum;
	/**
	 * Item whose details are being fetched for the track-info progress dialog. It is saved as a
	 * parcelable, so after recreation onCreate knows a fetch was under way; it is cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Menu group and row position of a set-as request waiting for a permission; -1 in both means
	 * none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;
	private ImageButton pauseButton;
	/**
	 * Tint for the main controls; replaced by applyThemeColors, which runs from onCreate and
	 * onToolbarSwatchReady.
	 */
	private int highlightColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off; derived from highlightColor in
	 * applyThemeColors.
	 */
	private int iconColor = -536870913;
	private ImageButton playButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private TextView totalTimeView;
	/**
	 * Track index asked for by the launching intent; -1 means none. It is read only on a fresh
	 * start and reset after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch not opened from the notification; track 0 may then start once, after
	 * which the flag is cleared.
	 */
	private boolean autoPlayOnStart;
	private Playlist playlist;
	private CacheSession cacheSession;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between onServiceConnected and either onStop's unbind or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Whether the playlist comes through the playlist manager's load and expand services instead
	 * of being built at once from resources.
	 */
	private boolean playlistExpandable;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, applied again when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The track strings hold the text shown by the track-info dialog and survive recreation
	 * through the instance state.
	 */
	String trackTitle;
	/**
	 * True while the track-info dialog is meant to be on screen; its button and cancel listeners
	 * clear it.
	 */
	boolean showingTrackInfo;
	String trackShoutcast;
	String trackArtist;
	String trackYear;
	String trackDescription;
	/**
	 * These flags decide which context-menu entries are offered and whether the share action is
	 * shown.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Phase of the blink timer: each tick sets the label to this visibility and then flips the
	 * flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Uri checked by hasNewHtml; a live-stream info request for this uri shows empty metadata
	 * instead of starting a fetch. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	private AudioServiceReceiver audioReceiver;
	private int toolbarColor;

	/**
	 * Builds the long-press menu for one row. The group id names the action and the item id
	 * carries the row position, which onContextItemSelected reads back. Track info is offered only
	 * for a real item, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
			return;
		}
		AudioItem audioItem = this.playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationMenuEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio71267_activity_title);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the one requestWriteSettingsPermission uses for the system write-settings screen.
	 * If writing settings is now allowed, the stored request continues; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingTrack != -1)) {
					applySetAsWithPermission(this.pendingRequestCode,
							this.pendingTrack);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the dock buttons. Play, pause and stop need a bound audio service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (this.audioService != null) {
				// The service gets this screen's playlist before the play intent, so it plays this
				// list even if it held another; the track index is the playlist's current index,
				// or 0 with no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				int index = this.playlist != null ? this.playlist
						.getCurrentIndex() : 0;
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When the service is on this playlist it moves to the previous track itself;
			// otherwise only the local playlist's cursor moves and the rows are redrawn, without
			// starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
				startService(intent);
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
			// Same split as for previous, using a manual advance on the local playlist.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
				startService(intent);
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
			// Any mode other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is the row position set when the menu was built, and the group id picks the
	 * action. An id of -1 or an unknown group goes to the superclass; every handled group returns
	 * true even when its checks made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the metadata
		// fetch for it.
		case 6:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Pauses only when the row is the service's current track on this playlist; other rows are
		// ignored.
		case 16:
			if ((this.audioService != null) && (this.playlist != null)
					&& (this.playlist.matches(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(position))) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if ((this.audioService != null) && (this.playlist != null)
					&& (this.playlist.matches(this.audioService.getPlaylist()))
					&& (this.playlist.isCurrentIndex(position))) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				Intent stopIntent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Resets the track's saved progress to 0. For the service's current track the player also
		// seeks to the start; otherwise only the cache record changes, and without a cache service
		// nothing happens.
		case 18:
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean reset = false;
				if ((this.playlist.matches(this.audioService.getPlaylist()))
						&& (this.playlist.isCurrentIndex(position))) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress2(this.playlist.getUri(position), 0);
					}
					reset = true;
				} else if (this.cacheService != null) {
					this.cacheService.setProgress2(this.playlist.getUri(position), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Downloads a remote, non-live track and plays it when done. A play intent for the service
		// is wrapped in a PendingIntent and given to the download; it also carries a PendingIntent
		// that reloads this screen's playlist file. Each PendingIntent gets its own IdGenerator
		// request code so one does not replace the other.
		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent service = new Intent(
							"com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this,
							AudioService.class);
					service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
					service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					service.putExtra(
							"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio71267_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						service.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
					}
					Intent intent = Audio71267_PlaylistManager
							.createLoadIntent(this,
									"Audio71267_playlist.json");
					PendingIntent pendingIntent = PendingIntent.getService(this,
							IdGenerator.next(), intent, 0);
					service.putExtra(
							"com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
							pendingIntent);
					PendingIntent pendingPlayIntent = PendingIntent.getService(this,
							requestCode, service, 0);
					if (pendingPlayIntent != null) {
						// With a bound cache service the download is started directly; otherwise
						// the same request goes to AudioCacheService as a started-service intent.
						if (this.cacheService != null) {
							this.cacheService.download(audioItem.uri,
									false, true, pendingPlayIntent);
						} else {
							Intent downloadService = new Intent(
									"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadService.putExtra(
									"com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
									audioItem.uri);
							downloadService.putExtra(
									"com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
							downloadService
									.putExtra(
											"com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
											pendingPlayIntent);
							startService(downloadService);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download without autoplay, again only for remote tracks that are not live streams.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if ((audioItem != null) && (audioItem.isRemote())
						&& (!audioItem.type.isLiveStream())) {
					if (this.cacheService != null) {
						this.cacheService
								.downloadSimple(audioItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								audioItem.uri);
						serviceIntent.putExtra(
								"com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; unlike download and delete there is no intent
		// path.
		case 13:
			if ((this.playlist != null) && (this.cacheService != null)) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					this.cacheService
							.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Deletes the cached copy, through the bound cache service when there is one, otherwise by
		// an intent.
		case 19:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(position);
				if (audioItem != null) {
					if (this.cacheService != null) {
						this.cacheService.delete(audioItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								"com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								audioItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		// Groups 3, 1 and 2 (alarm, ringtone, notification) first need the write-settings
		// permission; when it is missing the user is sent toward the system screen and the request
		// waits in pendingRequestCode and pendingTrack.
		case 3:
			if (this.alarmMenuEnabled) {
				if (canWriteSettings()) {
					applySetAsWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 1:
			if (this.ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					applySetAsWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (this.notificationMenuEnabled) {
				if (canWriteSettings()) {
					applySetAsWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		// Shares the row's label; a null playlist or item shows an error toast and no chooser.
		case 4:
			if (this.shareMenuEnabled) {
			    Intent intent = null;
			    int errorRes;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						String message = buildTrackLabel(audioItem);
						if (message.length() == 0) {
							message = getString(
									R.string.listening_to,
									AppInfo.getAppName(this,
											this.appNameKey));
						}
						intent = new Intent(
								"android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", message);
					} else {
						errorRes = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				} else {
					errorRes = R.string.error_no_playlist;
					Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Plays the row, as a tap on it does.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters here: the dock is inflated and wired before any state is restored, the list
	 * view exists before refreshList can run, and only then is the playlist built, loaded or
	 * awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71267_activity_title);

		// The dock layout is swapped into the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub dockStub = (ViewStub) findViewById(R.id.music_controls);
		if (dockStub != null) {
			dockStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID makes the inflated layout keep its own id.
			dockStub.setInflatedId(View.NO_ID);
			View dockView = dockStub.inflate();
			if (dockView == null) {
				dockStub.setVisibility(View.GONE);
			}
		}

		// Buttons already found are kept; others are looked up now that the dock is inflated.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Resolved once per instance.
		if (this.appNameKey == -1) {
			this.appNameKey = AppInfo.getAppNameResId(this);
		}

		// True when recreation finds a track-info fetch that was under way.
		boolean trackInfoChanging = false;
		// Restores the track-info dialog text, the title and the refresh state saved in
		// onSaveInstanceState; the saved title is shown at once.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoChanging = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState
					.getString("StatusText");
			if (this.statusText != null) {
				setTitleText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
			// activity does not restart the track.
			this.autoPlayTrack = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification",
					false);
		}
		this.autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

		// When the playlist manager is not already loading, the source is chosen: an expandable
		// playlist is loaded from its saved JSON file with a maximum age of 86,400,000 ms, or 0
		// when a track-info dialog is open or being fetched; a fixed one is built from the
		// resource arrays and shown at once.
		if (!Audio71267_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio71267_track_types,
					R.array.Audio71267_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 86400000L;
				if ((this.showingTrackInfo) || (trackInfoChanging)) {
					maxAge = 0L;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				// Same id, source, modes and owner as the seed built in expandPlaylist.
				expander.id = "Audio71267/playlist_496147_504518_71267";
				expander = expander
						.fromResources(this, R.array.Audio71267_track_files,
								R.array.Audio71267_track_titles,
								R.array.Audio71267_track_descriptions,
								R.array.Audio71267_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		} else {
			// A load is already running, for example after recreation, and its result arrives
			// through PlaylistManagerReceiver. The expandable flag is recomputed only on a fresh
			// start, since otherwise it was restored from the saved state.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio71267_track_types,
						R.array.Audio71267_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio71267_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control media volume on this
		// screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Rotation is read once from the default display.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks for colors from the toolbar theme; onToolbarSwatchReady may call it again with a
		// real color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track metadata is fetched; cancelling it
	 * cancels the task and drops the pending item. Dialog 2 shows the fetched details, and either
	 * dismissal clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Audio71267.this.infoTask != null) {
						Audio71267.this.infoTask.cancel(true);
						Audio71267.this.infoTask = null;
						Audio71267.this.pendingItem = null;
						Audio71267.this.removeDialog(3);
					}
				}
			});
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Audio71267.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audio71267.this.showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			break;
		}
		// Unknown ids fall back to the superclass.
		return dialog == null ? super.onCreateDialog(id) : dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean	handled;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either shown as a toolbar action with its icon or removed.
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spinner asked for before
		// this point starts now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload also receives the inflater.
		handled = super.onCreateOptionsMenu(menuInflater, menu, false);
		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any metadata fetch and drops the service reference and the blinking before the
		// superclass tears down.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		resetBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Share text in order of preference: the service's now-playing text plus the uri of a
		// remote current item; otherwise the label of the local playlist's current track;
		// otherwise a listening-to message with the app name.
		case R.id.share: {
			String message;
			Intent intent;
			String trackTitle = "";
			if ((this.audioService != null) && (this.audioService.hasTrack())) {
				String title = this.audioService.getNowPlayingText();
				// The no-track placeholder is not shared as a title.
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					trackTitle = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = this.audioService.getCurrentItem();
				if ((audioItem != null) && (audioItem.isRemote())) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + audioItem.uri;
				}
			} else if ((this.playlist != null)
					&& (this.playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = this.playlist.getCurrentItem();
				trackTitle = buildTrackLabel(audioItem);
			}
			message = trackTitle;
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppInfo.getAppName(this, this.appNameKey));
			}
			intent = new Intent(
					"android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			startActivity(intent);
			handled = true;
			break;
		}
		// Shows the no-current-track toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// The repeat entries apply a mode only when a playlist exists, without a toast; with
			// no playlist the superclass gets the item.
			if (this.playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			handled = false;
			break;
		}
		// The scroll position is saved before expanding so refreshList can restore it when the new
		// playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			handled = false;
			break;
		}
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Fills dialogs each time they are shown. For dialog 2 each field with text is shown with its
	 * heading and divider, while an empty or null field hides all three; an empty title shows a
	 * placeholder. For dialog 3 the metadata fetch for pendingItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleTextView = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView
							.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle
									: getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackArtist);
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
				View albumHeading = this.trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackAlbum);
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
				View yearHeading = this.trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackYear);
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
				View shoutcastHeading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackShoutcast);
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
				View descriptionHeading = this.trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved offset is applied from a posted runnable, so it runs after the
						// current dialog preparation has finished.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											Audio71267.this.trackInfoScrollY);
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
		} else if (id == 3) {
			// Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which case
			// empty metadata is shown at once. Other items read their tags from the asset or file,
			// and the callback swaps the progress dialog for the info dialog.
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						this.pendingItem = audioItem;
						StreamInfoTask.TrackListener result = new Audio71267MetadataListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(result);
						this.infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = audioItem;
					// Runs when the asset or file task finishes: clears the pending state, closes
					// the progress dialog and fills the fields, using empty strings where the
					// metadata or one of its values is null.
					TrackInfoCallback result = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							Audio71267.this.infoTask = null;
							Audio71267.this.pendingItem = null;
							Audio71267.this.removeDialog(3);
							Audio71267.this.trackTitle = audioItem.title;
							Audio71267.this.trackArtist = "";
							Audio71267.this.trackAlbum = "";
							Audio71267.this.trackYear = "";
							if (metadata != null) {
								if (metadata.artist != null) {
									Audio71267.this.trackArtist = metadata.artist;
								}
								if (metadata.album != null) {
									Audio71267.this.trackAlbum = metadata.album;
								}
								if (metadata.year != null) {
									Audio71267.this.trackYear = metadata.year;
								}
							}
							Audio71267.this.trackShoutcast = "";
							Audio71267.this.trackDescription = audioItem.description;
							Audio71267.this.trackInfoScrollY = 0;
							Audio71267.this.showingTrackInfo = true;
							Audio71267.this.showDialog(2);
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(result);
						this.infoTask = assetInfoTask;
						try {
							// The asset path is the playlist folder joined to the item uri with a
							// slash, or the uri alone when there is no folder.
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								folder = folder + "/" + audioItem.uri;
							} else
								folder = audioItem.uri;

							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(folder) });
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio71267.this.removeDialog(3);
									}
								});
							}
						}
					} else {
						FileMetadataTask fileInfoTask = new FileMetadataTask(
								result);
						this.infoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio71267.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; repeat modes other than ALL_TRACKS and ONE_TRACK check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int submenuChecked;
		int selectedRes;
		MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleRoot != null) {
			SubMenu sm = shuffleRoot.getSubMenu();
			if (sm != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					submenuChecked = R.id.shuffle_mode_off;
				} else {
					submenuChecked = R.id.shuffle_mode_on;
				}
				MenuItem shuffleModeItem = sm.findItem(submenuChecked);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
		if (repeatRoot != null) {
			SubMenu repeatSm = repeatRoot.getSubMenu();
			if (repeatSm != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					selectedRes = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					selectedRes = R.id.repeat_mode_single;
					break;
				default:
					selectedRes = R.id.repeat_mode_off;
				}
				MenuItem repeatModeItem = repeatSm.findItem(selectedRes);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu groups 1, 2 and 3. Group 3 (alarm) maps to ringtone type 4.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(this.pendingTrack, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(this.pendingTrack, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(this.pendingTrack, 4);
			}
			break;
		default: 
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared after every result, granted or not.
		this.pendingRequestCode = -1;
		this.pendingTrack = -1;
	}

	/**
	 * When an expandable screen comes back from the stopped state it follows the manager's last
	 * status: EXPANDED triggers a new expansion, SAVED a load with the 86,400,000 ms maximum age;
	 * any other status leaves the current playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71267_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylistWithMaxAge(maxAge);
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
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		View scrollView;
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Runs on each start: reads the player type, binds to AudioService unless it is bound or a
	 * bind is pending, and registers the three receivers. The null checks keep a receiver from
	 * being registered twice; onStop clears them so the next start registers fresh ones.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBindRequested stops a second bind while the first is still waiting for
		// onServiceConnected.
		if ((!this.serviceBound) && (!this.serviceBindRequested)) {
			this.serviceBindRequested = true;
			Intent intent = new Intent(
					"com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			// onServiceConnected then sets serviceBound and adopts or supplies the playlist.
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver,
						intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						intentFilter);
			}
		}
		// Brings the dock up to date before the service connects; onServiceConnected repeats it.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds, unregisters all receivers and drops cached views so they are looked
	 * up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if ((this.playlistExpandable)
				&& (!Audio71267_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 means no toolbar color was found; the dock background changes only for a real color, and
	 * the foreground color drives the control tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int normalColor, int foregroundColor) {
		if (normalColor != -1) {
			this.toolbarColor = normalColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Set when a bind is started; cleared in onStop after unbinding.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Last text passed to setTitleText; compared with the no-track string to decide whether
	 * service text may replace it, and saved across recreation.
	 */
	private String statusText;
	/**
	 * One toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * Connection to AudioService that fills audioService and lines up the two playlists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds a reference to the service instance, whose methods the activity
			// then calls directly.
			Audio71267.this.audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
			Audio71267.this.serviceBound = true;
			Audio71267.this.updatePlayerUi();
			if ((Audio71267.this.audioService != null) && (Audio71267.this.isPlayingPlaylist()) && (Audio71267.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (Audio71267.this.blinkTimer != null) {
					Audio71267.this.blinkTimer.start();
				}
			}
			// If the service holds a non-empty playlist that matches this one, the screen adopts
			// the service's object so the rows show its index and state; if it has no playlist or
			// an empty one, it gets this screen's playlist. A non-matching one is left alone.
			if ((Audio71267.this.playlist != null) && (Audio71267.this.audioService != null))
			{
				Playlist servicePlaylist = Audio71267.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (Audio71267.this.playlist.matches(servicePlaylist))
					{
						Audio71267.this.playlist = servicePlaylist;
						Audio71267.this.audioService.startIndex = 0;
						Audio71267.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio71267.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Audio71267.this.audioService.setPlaylist(Audio71267.this.playlist);
					Audio71267.this.audioService.startIndex = 0;
					Audio71267.this.audioService.setAutoStart(false);
				}
				// An explicit AutoPlayTrack wins over auto-play on start. Both are consumed after
				// one use. As in refreshList, playback starts only if the service is stopped, or
				// paused on a different playlist.
				boolean isSame = Audio71267.this.playlist.matches(Audio71267.this.audioService.getPlaylist());
				// Example: a service paused on this same playlist gives mayPlay false, so the
				// paused track is not replaced by the auto-play track.
				boolean mayPlay = (Audio71267.this.audioService.isStopped()) || ((Audio71267.this.audioService.isPaused()) && (!isSame));
				if (Audio71267.this.autoPlayTrack >= 0)
				{
					if (mayPlay) {
						Audio71267.this.playTrack(Audio71267.this.autoPlayTrack);
					}
					Audio71267.this.autoPlayTrack = -1;
					Audio71267.this.autoPlayOnStart = false;
				}
				else if (Audio71267.this.autoPlayOnStart)
				{
					if (mayPlay) {
						Audio71267.this.playTrack(0);
					}
					Audio71267.this.autoPlayOnStart = false;
				}
			}
			Audio71267.this.updateShuffleIndicator(Audio71267.this.getShuffleMode());
			Audio71267.this.updateRepeatIndicator(Audio71267.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio71267.this.serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService; on connect it loads the shared cache file and then merges
	 * this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			Audio71267.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
			Audio71267.this.cacheBound = true;
			Audio71267.this.cacheService.load("audio_cache.dat");
			Audio71267.this.cacheService.mergeAndDelete("Audio71267_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio71267.this.cacheBound = false;
			Audio71267.this.cacheSession = null;
		}
	};
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	// Toggles the current-time label to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio71267.this.currentTimeView != null)
			{
				Audio71267.this.currentTimeView.setVisibility(Audio71267.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio71267.this.blinkVisible = (!Audio71267.this.blinkVisible);
			}
		}
	});
	/**
	 * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
	 * while the service is playing; it stops once playback stops, the service is gone or the seek
	 * bar is null. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio71267.this.audioService == null) {
				return;
			}
			int pos;
			if (Audio71267.this.seekBar != null)
			{
				pos = Audio71267.this.audioService.getCurrentPosition();
				if (pos != -1)
				{
					Audio71267.this.seekBar.setProgress(pos);
					Audio71267.this.setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					Audio71267.this.seekBar.setProgress(pos);
					Audio71267.this.setCurrentTimeText("0:00");
				}
				if (Audio71267.this.audioService.isPlaying()) {
					Audio71267.this.seekBar.postDelayed(Audio71267.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title, any of album, artist and year in parentheses,
	 * comma-separated in that order, and the uri for remote items, all placed into the
	 * listening-to string. Example: title "Intro", album "Live", year "1999", local file gives
	 * "Intro (Live, 1999)". Without a title only the uri is used; a null item gives an empty text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String message = "";
		if (item != null) {
			String s = item.title;
			if ((s != null) && (s.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					String messageWithAddons = s + " (";
					if (hasAlbum) {
						messageWithAddons = messageWithAddons + album;
						if (hasArtist) {
							messageWithAddons = messageWithAddons + ", "
									+ artist;
						}
						if (hasYear) {
							messageWithAddons = messageWithAddons + ", "
									+ year;
						}
					} else if (hasArtist) {
						messageWithAddons = messageWithAddons + artist;
						if (hasYear) {
							messageWithAddons = messageWithAddons + ", "
									+ year;
						}
					} else if (hasYear) {
						messageWithAddons = messageWithAddons + year;
					}
					s = messageWithAddons + ")";
				}
				if (item.isRemote()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + item.uri;
				}
				message = s;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Redraws the dock from the service. The seek bar is looked up on each call; without it
	 * nothing happens. If the service is missing or on another playlist, everything resets to zero
	 * and the no-track title. Otherwise the bar's maximum is the track duration, position and
	 * times come from the service, and the once-per-second updater starts while playing.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null)
			return;

		if ((this.audioService == null) || (!isPlayingPlaylist())) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			this.seekBar.setEnabled(true);
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// Service text replaces the title only when no title view is cached yet or the
				// title still reads no-track, so an error or status message stays visible.
				boolean setTitleText = false;
				if (this.titleView == null) {
					setTitleText = true;
				} else if ((this.statusText == null)
						|| (this.statusText
								.equals(getString(R.string.no_track)))) {
					setTitleText = true;
				}
				if (setTitleText) {
					setTitleText(this.audioService.getNowPlayingText());
				}
				String timeText = null;
				int pos = this.audioService.getCurrentPosition();
				if (pos != -1) {
					this.seekBar.setProgress(pos);
					timeText = TimeFormatter.format(pos);
				} else {
					this.seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				int duration = this.audioService.getDuration();
				if (duration != -1)
					setTotalTimeText(TimeFormatter.format(duration));
				else {
					setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			// A new listener is set on each call; only user drags seek, and only while the service
			// is on this playlist, but the time label follows the drag in either case.
			this.seekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if ((fromUser) && (Audio71267.this.audioService != null)) {
								if (Audio71267.this.isPlayingPlaylist()) {
									Audio71267.this.audioService.seekTo(progress);
								}
								String timeText = TimeFormatter
										.format(progress);
								Audio71267.this.setCurrentTimeText(timeText);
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
		}
	}

	/**
	 * Only checks that the service's playlist matches this one; the service may be stopped, paused
	 * or playing.
	 */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.matches(this.audioService.getPlaylist()));
	}

	/**
	 * Pause is shown only while playing this playlist and play in every other case, so at most one
	 * of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean	isPlayingPlaylist = (isPlaying) && (isPlayingPlaylist());
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlayingPlaylist)
				this.playButton.setVisibility(View.GONE);
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlayingPlaylist)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * statusText is stored before the view lookup, so it is kept even while the view is missing.
	 */
	private void setTitleText(String text) {
		this.statusText = text;

		if (this.titleView == null) {
			this.titleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.titleView != null)
			this.titleView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * Stops blinking and makes the current-time label visible, since the timer may have left it
	 * hidden. It needs currentTimeView; if the label was never looked up, the timer is not stopped
	 * here.
	 */
	private void resetBlink() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Taps with a negative position are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor first, so the row is marked even when nothing can play. Playback
	 * needs an item from the adapter and a service reference; then the service gets this playlist
	 * and a play intent for the position. titleView is cleared so the next title update finds the
	 * view again. If the connection was lost, the same intent binds again and the dock update
	 * waits for onServiceConnected.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if ((audioItem == null) || (this.audioService == null)) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.startIndex = 0;
		this.audioService.setAutoStart(false);

		Intent intent = new Intent(this.audioService.getPlayAction(),
				null, this, this.audioService.getClass());

		intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
		startService(intent);
		this.titleView = null;
		if (!this.serviceBound) {
			this.serviceBindRequested = true;
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlayerUi();
	}

	/**
	 * Starts a full rebuild by the playlist manager. A seed playlist carrying identity and modes
	 * is published first with setCurrentPlaylist; the resource ids of the track arrays and the
	 * file name follow as extras, and the manager is asked to save after expanding. The result
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio71267_PlaylistManager.class);

		// The seed playlist has the same id, owner and modes but no track arrays. The arrays travel
		// as extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.id = "Audio71267/playlist_496147_504518_71267";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist initialPlaylist = expander.build();
		Audio71267_PlaylistManager.setCurrentPlaylist(initialPlaylist);

		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71267_track_files);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71267_track_titles);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71267_track_descriptions);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71267_track_types);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71267_playlist.json");
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than the intent; only the
	 * file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.action.SAVE",
				null, this, Audio71267_PlaylistManager.class);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71267_playlist.json");
		Audio71267_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent(
				"com.pridetia.quranaudiolengkap30juz.Audio71267.PlaylistManager.action.LOAD",
				null, this,
				Audio71267_PlaylistManager.class);
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				"Audio71267_playlist.json");
		intent.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Accepts the ringtone type codes 1, 2 and 4 used by startSetRingtone and throws
	 * IllegalArgumentException for others; menu group 3 is converted to type 4 before it arrives
	 * here.
	 */
	private String getRingtoneTypeName(int type) {
		int ringtoneNameRes;
		switch (type) {
		case 1:
			ringtoneNameRes = R.string.ringtone;
			break;
		case 2:
			ringtoneNameRes = R.string.notification_sound;
			break;
		case 4:
			ringtoneNameRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(ringtoneNameRes);
	}

	/**
	 * Creates the adapter on first use and afterwards only gives it the current playlist, then
	 * restores the scroll position. With a playlist and a bound service it also handles one-time
	 * auto-play: an AutoPlayTrack index first, otherwise track 0 while autoPlayOnStart is set;
	 * both flags end up cleared.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter audioAdapter = new PlaylistAdapter(this, this,
					this, this.playlist, R.layout.audio_list_row_audio71267);
			this.recyclerView.setAdapter(audioAdapter);
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(this.playlist);
			}
		}

		restoreListPosition();
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean	isSame = this.playlist.matches(this.audioService.getPlaylist());
				// Auto-play runs only if the service is stopped, or paused on a different playlist.
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSame))) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayOnStart) {
					return;
				}
				boolean	isSame = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isSame))) {
					playTrack(0);
				}
			}
			this.autoPlayOnStart = false;
		}
	}

	/**
	 * -1 takes the highlight from the toolbar theme's primary color and keeps the previous value
	 * if no theme is set; any other value is used as is. The icon color is the theme's inactive
	 * variant of the highlight, or the highlight itself without a theme. Transport buttons, title
	 * and times get the highlight, shuffle and repeat the icon color.
	 */
	private void applyThemeColors(int customColor) {
		if (customColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						themeResId));
			}
		} else {
			this.highlightColor = customColor;
		}

		this.iconColor = this.highlightColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
					themeResId), this.highlightColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.highlightColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.highlightColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(this.highlightColor);
	}

	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the stored preference. Because the read supplies OFF as its default, the playlist,
	 * service and OFF fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text names no RepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String	repeatMode = prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatMode);
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleMode = prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		return null;
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
	 * playlist. The service playlist is shuffled only when its order differs from the local one;
	 * when both are the same object, as after onServiceConnected adopts it, the single shuffle
	 * already done is kept. The mode is written with commit and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = false;

				if (this.playlist == null) {
					shuffleNeeded = true;
				} else if (!servicePlaylist.hasSameOrder(this.playlist)) {
					shuffleNeeded = true;
				}

				if (shuffleNeeded)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * SHUFFLE only recolours the current icon with the highlight; sequential and any other mode
	 * reset the shuffle icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		switch (mode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			button.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, the local playlist and the indicator, stores it under
	 * REPEAT_MODE and shows the message if given; a null message, as from the options menu, shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * OFF uses the plain repeat icon in the inactive color; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the highlight color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button == null)
			return;
		switch (mode) {
		case OFF:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			button.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			button.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			int colorPrimary = ThemeUtils.resolveColor(this,
					R.attr.colorPrimary);
			button.setColorFilter(colorPrimary);
			button.setColorFilter(this.highlightColor,
					PorterDuff.Mode.SRC_IN);
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			button.setColorFilter(this.iconColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A single toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0))
			return;
		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Second permission step for set-as: storage write access. The request is stored first so the
	 * result callback can find it. Without the permission the system request is made directly or
	 * after a rationale, using the menu group as request code, and onRequestPermissionsResult
	 * continues. With the permission, group 3 becomes type 4 and the request is cleared at once.
	 */
	private void applySetAsWithPermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrack = position;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's positive button requests the permission. Any other
			// button or a cancel drops the pending request.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int buttonId) {
								switch (buttonId) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio71267.this,
													new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													Audio71267.this.pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio71267.this.pendingRequestCode = -1;
									Audio71267.this.pendingTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								Audio71267.this.pendingRequestCode = -1;
								Audio71267.this.pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
								ringtoneType);
				// The pending request stays stored until onRequestPermissionsResult reads and
				// clears it.
				return;
			}
		} else {
			switch (ringtoneType) {
			case 1:
				startSetRingtone(position, 1);
				break;
			case 2:
				startSetRingtone(position, 2);
				break;
			case 3:
				startSetRingtone(position, 4);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrack = -1;
		}
	}

	/**
	 * The same listener serves OK and cancel and tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows live-stream details for an item. It clears the pending fetch and posts the rest to the
	 * handler, so the dialogs are handled on the main thread whichever thread calls it. The
	 * progress dialog is removed, the fields are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackMetadata trackInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null)
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio71267.this.removeDialog(3);
					String info = "";
					// Compared by identity with the shared empty value. Real metadata adds the
					// stream title below the item title and a block of status, listener and
					// bitrate lines; example: online 1 with 5 current and 3 unique listeners gives
					// the online line and a current-listeners line formatted with 5 and 3.
					if ((trackInfo != null) && (trackInfo != TrackMetadata.empty())) {
						String lineSeperator = System
								.getProperty("line.separator");

						if (trackInfo.getStreamTitle().length() > 0) {
							Audio71267.this.trackTitle = (item.title + lineSeperator
									+ lineSeperator + trackInfo.getStreamTitle());
						} else {
							Audio71267.this.trackTitle = item.title;
						}

						info = Audio71267.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeperator
								+ Audio71267.this.getString(
										R.string.metadata_current_listeners,
												Integer.valueOf(trackInfo.currentListeners),
												Integer.valueOf(trackInfo.uniqueListeners))
								+ lineSeperator
								+ Audio71267.this.getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(trackInfo.peakListeners))
								+ lineSeperator
								+ Audio71267.this.getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(trackInfo.maxListeners))
								+ lineSeperator
								+ Audio71267.this.getString(
										R.string.metadata_bitrate,
										Integer.valueOf(trackInfo.bitrate));
					} else {
						Audio71267.this.trackTitle = item.title;
					}
					Audio71267.this.trackShoutcast = info;
					Audio71267.this.trackArtist = "";
					Audio71267.this.trackAlbum = "";
					Audio71267.this.trackYear = "";
					Audio71267.this.trackDescription = item.description;
					Audio71267.this.trackInfoScrollY = 0;
					Audio71267.this.showingTrackInfo = true;
					Audio71267.this.showDialog(2);
					Audio71267.this.hasNewHtml(item.uri);
				}
			});
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri gives false.
	 */
	private boolean hasNewHtml(String uri) {
		return (uri != null) && (!uri.equals(this.lastBadHtml));
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
	 * with the playlist's playback state name and current index when a playlist exists. commit
	 * writes before returning.
	 */
	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}
		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * Scrolls to the stored row, or to 0 if none was saved.
	 */
	private void restoreListPosition() {
		int position;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * First permission step for set-as: system write-settings access. OK opens the system screen
	 * for this package with request code 50, answered in onActivityResult; cancel, any other
	 * button or dismissing the dialog drops the stored request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		this.pendingRequestCode = ringtoneType;
		this.pendingTrack = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int buttonId) {
						switch (buttonId) {
						default:
							Audio71267.this.pendingRequestCode = -1;
							Audio71267.this.pendingTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.pridetia.quranaudiolengkap30juz"));
							Audio71267.this.startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							Audio71267.this.pendingRequestCode = -1;
							Audio71267.this.pendingTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio71267.this.pendingRequestCode = -1;
						Audio71267.this.pendingTrack = -1;
					}
				});
	}

	/**
	 * Below API level M the check passes without asking; from M on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		boolean writeSettingsOk = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			writeSettingsOk = true;
		} else if (Settings.System.canWrite(this)) {
			writeSettingsOk = true;
		}
		return writeSettingsOk;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony when the type is ringtone (1); each failure shows a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		Intent ringtoneIntent = null;
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(position)) {
				audioItem = this.playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if ((!hasTelephony()) && (ringtoneType == 1)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					ringtoneIntent = new Intent(this,
							SetRingtoneService.class);
					ringtoneIntent
							.putExtra(
									"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
									audioItem);
					ringtoneIntent
							.putExtra(
									"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
					ringtoneIntent
							.putExtra(
									"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
					startService(ringtoneIntent);
				}
			} else {
				String message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Compares with the "mounted" state text, the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady;

		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		this.startProgressWhenReady = startWhenReady;
	}

	/**
	 * Collapses the action view if the item exists and clears any remembered request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

}
