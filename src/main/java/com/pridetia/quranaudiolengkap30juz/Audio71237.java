/*
 * Runs an Android screen that lists one audio playlist in a RecyclerView and drives playback of it
 * through a bound AudioService, with play, pause, stop, previous, next, shuffle, repeat and a seek
 * bar. The playlist is either built at once from four parallel resource arrays or, when those
 * arrays call for expansion, loaded from a saved JSON file or expanded by
 * Audio71237_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters, so every field tied to the service or receivers can
 * be null outside that span. Per-track context menus set ringtones after a two-step permission
 * flow, share a track, fetch track info into a managed dialog and control caching, while shuffle
 * and repeat modes persist in SharedPreferences.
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
 * Receives its own button clicks and, once refreshAdapter hands it to PlaylistAdapter, row taps
 * through onItemClick and context-menu creation through onCreateItemContextMenu.
 */
public class Audio71237
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Reconciles each playlist item's record in the audio cache with the files on disk, the cache
	 * and preload settings and, when the audio service runs, the service's play state. The Boolean
	 * result tells onPostExecute whether any record changed and the list must be redrawn. All of
	 * owner's fields are read from the background thread.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be assigned before execute: doInBackground and onPostExecute dereference it with no
		 * null check.
		 */
		Audio71237 owner;
		
		/**
		 * Nothing needs undoing here: a cancelled AsyncTask skips onPostExecute, and both loops
		 * poll isCancelled so onStop's cancel(true) stops them between items.
		 */
		@Override
		protected void onCancelled()
		{
		}
		
	    /**
	     * Returns true only when at least one cache record was changed; with no playlist or no
	     * cache service it touches nothing and returns false.
	     */
	    @Override
	    protected Boolean doInBackground (Void... params)
	    {
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// Both settings are read once per run, so every item is judged against the same
				// values even if they change mid-loop.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
				boolean modified = false;

				// Two passes follow: this one also writes the playing, streaming or paused state
				// of the service's current item, while the else pass only syncs the download
				// records, since no track can be current without the service.
				if (owner.audioService != null)
				{
					// The audio service is running, so we're either playing or paused.

					final boolean currentPlaylistIsPlaying =
						owner.playlist.matches (owner.audioService.getPlaylist());
					// When the service plays another playlist the empty item is compared instead,
					// so no row of this playlist counts as current.
					final AudioItem currentAudioItem =
						(currentPlaylistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());

					final int count = owner.playlist.size();
					// The bound is read once; isCancelled is rechecked before each item.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem (i);
						// Null slots are skipped rather than ending the pass.
						if (item != null)
						{
							final String itemUri = item.uri;
							final boolean isCurrentItem =
								item.isSameAs (currentAudioItem);

							// Items with no cache record skip the reconciliation and only get the
							// playing-state update further down.
							if (owner.audioCacheService.contains (itemUri))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem (itemUri);

								// Two cache stages are kept apart: downloaded marks a file the
								// player will use, while state DOWNLOADED marks a finished
								// download not yet adopted. For example, an item in state
								// DOWNLOADED whose file exists with caching on is adopted below,
								// and on the next run takes this branch, staying adopted until
								// caching is turned off or the file disappears.
								if (cacheItem.downloaded)
								{
									// This is a tracked local file.

									if (!cacheEnabled || !owner.isFileCached (cacheItem.fileName))
									{
										// Caching is disabled or this file has been removed from the cache,
										// so reset the tracked local file details.
										owner.audioCacheService.setDownloaded (itemUri, false);
										// Each reset counts as a change so onPostExecute redraws
										// the list.
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// isFileCached also returns false when the owner's cache
									// service is null or the file name is empty, so such an item
									// falls to the else branch and is marked NONE.
									if (cacheEnabled && owner.isFileCached (cacheItem.fileName))
									{
										// Caching is enabled and the file has been downloaded, so we should
										// set it as a tracked local file (so it will be played).
										owner.audioCacheService.setDownloaded (itemUri, true);
									}
									else
									{
										// Caching is disabled or the downloaded file has been removed from the cache,
										// so mark this track as not cached.
										owner.audioCacheService.setStatus (itemUri, CacheItem.CacheState.NONE);
									}
									// Both outcomes change the record, so this branch always
									// reports a change.
									modified = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// The queued and playing tests read the state of the record
								// fetched above. Handing a queued item to the cache does not set
								// modified, so on its own it causes no redraw.
								if (preloadEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									// Files queued for preloading are handed to the audio cache now.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// Live streams and items that are not downloadable stay
										// queued.
										owner.audioCacheService.downloadSimple (item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!currentPlaylistIsPlaying || !isCurrentItem))
								{
									// Items that are no longer the current one
									// but were playing or streaming are set back to stopped.
									owner.audioCacheService.setStatus (itemUri, CacheItem.CacheState.STOPPED);
									// Example: if track 2 was PLAYING and the user moved on to
									// track 3, track 2 fails the current-item test and is set back
									// to STOPPED here, while track 3 gets its new state below.
									modified = true;
								}
							}

							// Runs for the current item whether or not it has a cache record.
							if (currentPlaylistIsPlaying && isCurrentItem)
							{
								// This is the playlist (and item) currently being played
								// and for which the playback service is running.

								if (owner.audioService.isPlaying())
								{
									final CacheItem.CacheState state;

									// isStreaming picks STREAMING over PLAYING. When the service
									// is neither playing nor paused, neither branch runs and the
									// record keeps its state.
									if (owner.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}

									// The status is written and modified set on every run while
									// playing, even when the state is unchanged, so each run
									// during playback redraws the list.
									owner.audioCacheService.setStatus (itemUri, state);
									modified = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setStatus (itemUri,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// The audio service is not running, so there cannot be a current item playing or paused.

					final int count = owner.playlist.size();
					// Same download reconciliation as the pass above, without the playing-state
					// steps.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem (i);
						if (item != null)
						{
							final String itemUri = item.uri;

							if (owner.audioCacheService.contains (itemUri))
							{
								final CacheItem cacheItem = owner.audioCacheService.getItem (itemUri);

								if (cacheItem.downloaded)
								{
									// This is a tracked local file.
									if (!cacheEnabled || !owner.isFileCached (cacheItem.fileName))
									{
										// Caching is disabled or this file has been removed from the cache,
										// so reset the tracked local file details.
										owner.audioCacheService.setDownloaded (itemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.isFileCached (cacheItem.fileName))
									{
										// Caching is enabled and the file has been downloaded, so we should
										// set it as a tracked local file (so it will be played).
										owner.audioCacheService.setDownloaded (itemUri, true);
									}
									else
									{
										// Caching is disabled or the downloaded file has been removed from the cache,
										// so mark this track as not cached.
										owner.audioCacheService.setStatus (itemUri, CacheItem.CacheState.NONE);
									}
									// As above, both outcomes count as a change.
									modified = true;
								}
							}
						}
					}
				}

				return (modified);
			}
			else if (owner.playlist != null)
			{
				// Reached only when one of the two is null; with a playlist present the cache
				// service must be the null one, so this also yields false.
				return (owner.audioCacheService != null);
			}

			return (false);
		}

	    @Override
	    protected void onPostExecute (Boolean modified)
	    {
			// Skipped when cancelled, when nothing changed, or before onCreate has set the
			// RecyclerView; the whole list is rebound because the pass does not record which rows
			// changed.
			if (!isCancelled() && modified && (owner.recyclerView != null))
			{
				final RecyclerView.Adapter adapter =
					owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
	    }
	}
	
	// For handling result of permissions requests
	private int pendingPermissionType = -1;
	/**
	 * Track index paired with pendingPermissionType; -1 means no request is outstanding. Both
	 * survive the trip through the confirm dialog, the system permission prompt or the settings
	 * screen, and are reset to -1 once the request ends, whatever its outcome.
	 */
	private int pendingTrackIndex = -1;

	// Context menu groups
	private static final int RINGTONE = 1;
	/**
	 * Each context-menu entry uses one of these constants as its group id and the track index as
	 * its item id, so onContextItemSelected recovers both from one MenuItem. RINGTONE,
	 * NOTIFICATION_SOUND and ALARM_SOUND are also passed as permission request codes, so
	 * onRequestPermissionsResult can switch on the same values.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int CACHE_TRACK_PLAY = 11;
	private static final int CACHE_TRACK = 12;
	private static final int CACHE_TRACK_STOP = 13;
	private static final int AUDIO_PLAY = 14;
	private static final int AUDIO_PLAY_PREPARING = 15;
	private static final int AUDIO_PAUSE = 16;
	private static final int AUDIO_STOP = 17;
	private static final int AUDIO_RESET = 18;
	private static final int UNCACHE_TRACK = 19;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
	 * share numbers with the menu groups, but dialog ids form a separate space.
	 */
	private static final int DIALOG_FETCH_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_SETTINGS = 50;

	private static String getEventKey()
	{
		// Gives "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	public void onClick (View view)
	{
		if (view != null)
		{
			// Each branch returns after acting, so one click triggers at most one action; clicks
			// on any other view id fall through and do nothing.
			final int id = view.getId();

			if (id == R.id.play)
			{
				// Play does nothing until onServiceConnected has set audioService.
				if (audioService != null)
				{
					// The whole activity playlist is handed to the service on every press, before
					// the play intent is sent.
					audioService.setPlaylist (playlist);
					audioService.startIndex = 0;

					Intent intent =
						new Intent (audioService.getPlayAction(), null,
							Audio71237.this, audioService.getClass());
					// The track index comes from the playlist's current index, or 0 with no
					// playlist; a current index of -1 is passed on as is.
					intent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
						0);
					// Playback commands reach the service as startService intents built from its
					// own action strings and class, even while it is bound.
					startService (intent);

					// Analytics event key and label; the values are not used further.
					getEventKey();
					getActivityTitleForAnalytics();
				}
				return;
			}

			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent (audioService.getPauseAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				return;
			}

			// Stop, like pause, needs a connected service; otherwise the click is ignored.
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent (audioService.getStopAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				return;
			}

			// Previous and next act on the service only while it plays this playlist; otherwise
			// they move the local cursor and redraw the list, so the highlighted row changes
			// without starting playback.
			if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent =
						new Intent (audioService.getPreviousAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					// recyclerView is set in onCreate before any click can arrive.
					final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// Shown only when no playlist has been built or loaded yet.
					Toast.makeText (Audio71237.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}

			if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent =
						new Intent (audioService.getNextAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				else if (playlist != null)
				{
					playlist.advance (Playlist.AdvanceReason.MANUAL);

					final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText (Audio71237.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}

			// Shuffle is a two-way toggle: any mode other than SEQUENTIAL, including an unexpected
			// one through default, turns shuffle off, and SEQUENTIAL turns it on. The toast text
			// names the new state.
			if (id == R.id.indicator_shuffle)
			{
				final Playlist.ShuffleMode currentMode = getShuffleMode();

				switch (currentMode)
				{
					default:
					case SHUFFLE:
					{
						setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
						break;
					}

					case SEQUENTIAL:
					{
						setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
						break;
					}
				}

				return;
			}

			if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value is
				// left unchanged with no toast.
				final Playlist.RepeatMode currentMode = getRepeatMode();

				switch (currentMode)
				{
					case OFF:
					{
						setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}

				return;
			}
		}
	}

	@Override
	public void onItemClick (final int index)
	{
		// Negative positions are dropped; RecyclerView reports -1 as NO_POSITION, for example for
		// a row that is being removed.
		if (index >= 0)
		{
			playTrackAt (index);

			// Analytics event key and label; the values are not used further.
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu (final ContextMenu menu, final int index)
	{
		// With no playlist or an out-of-range index no header and no entries are added.
		if ((playlist != null) && playlist.isValidIndex (index))
		{
			final AudioItem item = playlist.getItem (index);

			if (item != null)
			{
				// Track info is offered only when the item exists; the other entries need only a
				// valid index.
				menu.setHeaderTitle (item.title);
				menu.add (TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle (R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony; notification and alarm sounds do not.
			if (ringtoneEnabled && hasPhone())
			{
				menu.add (RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add (NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add (ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add (SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Gives the service p while keeping the track it is playing: if the service's playlist is a
	 * version of p, p's cursor is moved onto that track before the swap; if the service plays an
	 * unrelated playlist, nothing changes.
	 */
	private void applyPlaylist (final Playlist p)
	{
		// Without a connected service or a playlist nothing happens; onServiceConnected deals with
		// the service once it is bound.
		if ((audioService != null) && (p != null))
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();

				// Both callers pass the playlist field itself, so this asks whether the service
				// already holds this very playlist; if so the cursor is left alone and only the
				// state is copied.
				if (!currentPlaylist.isEqualTo (playlist))
				{
					// matches decides whether the two are versions of the same playlist; when they
					// are not, the method returns without handing p over, so the other playlist
					// keeps playing.
					if (!currentPlaylist.matches (p))
					{
						// The service is playing some other playlist,
						// so leave it alone.
						return;
					}

					// Try to find the track the service is playing
					// in the incoming playlist so playback is uninterrupted.

					int targetTrack = currentPlaylist.getCurrentIndex();
					// The service's own cursor is trusted only if the item there is what the
					// service is playing; otherwise p is searched by item, then by URI. Example: a
					// service cursor of 3 pointing at a track other than the playing one, with the
					// playing track found at index 5 of p, sets p's cursor to 5.
					if ((targetTrack == -1) ||
						!AudioItem.areSame (currentPlaylist.getItem (targetTrack), audioService.getCurrentItem()))
					{
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							targetTrack = p.indexOf (playingItem);

							if (targetTrack == -1)
							{
								// If that doesn't work then try looking up the URI.
								targetTrack = p.indexOfUri (playingItem.uri);
							}
						}
						else
						{
							// No playing item means nothing to follow; -1 fails the validity check
							// below.
							targetTrack = -1;
						}
					}

					// A track missing from p leaves p's cursor where it was.
					if (p.isValidIndex (targetTrack))
					{
						p.setCurrentIndex (targetTrack);
					}
				}

				// Copying the state lets the list show the row as playing or paused after the
				// swap.
				p.playbackState = audioService.getState();
			}

			// Reached also when the service had no playlist yet.
			audioService.setPlaylist (p);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to the activity playlist and to the service's playlist, updates the icon,
	 * stores the mode and shows the text if any. The two fields may hold the same object or
	 * separate playlists.
	 */
	private void setShuffleMode (final Playlist.ShuffleMode m, final String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = m;
			// Turning shuffle on reorders at once; turning it off only sets the mode, with no
			// reorder call made here.
			if (m == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist currentPlaylist;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		else
		{
			currentPlaylist = null;
		}

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when there is no activity playlist or
				// hasSameOrder reports a different order, so one already in the activity
				// playlist's order is not shuffled again.
				if ((playlist == null) || !currentPlaylist.hasSameOrder (playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon (m);
		
		SharedPreferences savedSettings = getPrefs();
		if (savedSettings != null)
		{
			SharedPreferences.Editor savedSettingsEditor = savedSettings.edit();
			if (savedSettingsEditor != null)
			{
				// The enum name, such as "SHUFFLE", is stored under PLAYLIST_MODE and read back by
				// readSavedShuffleMode; commit writes it before returning.
				savedSettingsEditor.putString ("PLAYLIST_MODE", m.name());
				savedSettingsEditor.commit();
			}
		}

		// Menu selections pass null, so only the toggle buttons show a toast.
		if ((text != null) && (text.length() > 0))
		{
			showToast (text);
		}
	}

	/**
	 * Same pattern as setShuffleMode without any reordering: service first, then the activity
	 * playlist, the icon, the stored REPEAT_MODE and the optional toast.
	 */
	private void setRepeatMode (final Playlist.RepeatMode m, final String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode (m);
		}

		if (playlist != null)
		{
			playlist.repeatMode = m;
		}

		updateRepeatIcon (m);

		SharedPreferences savedSettings = getPrefs();
		if (savedSettings != null)
		{
			SharedPreferences.Editor savedSettingsEditor = savedSettings.edit();
			if (savedSettingsEditor != null)
			{
				savedSettingsEditor.putString ("REPEAT_MODE", m.name());
				savedSettingsEditor.commit();
			}
		}

		if ((text != null) && (text.length() > 0))
		{
			showToast (text);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString (R.string.Audio71237_activity_title));
	}

	// Does nothing for this activity.
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Utility function to check whether the device has a phone.
	 * @return \c true if the device has a phone, \c false if not.
	 */
	private boolean hasPhone()
	{
		// A phone is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE counts as
		// having no phone.
		boolean deviceHasPhone = true;
	
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				deviceHasPhone = false;
			}
		}
	
		return (deviceHasPhone);
	}

	/**
	 * Utility function to check if the device can access external storage.
	 * @return \c true if external storage (the SD card) is mounted, \c false if not.
	 */
	private static boolean isExternalStorageReady()
	{
		String state = Environment.getExternalStorageState();
		
		// Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false.
		return (Environment.MEDIA_MOUNTED.equals (state));
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the playlist from the resource arrays; the result
		// returns as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
		Intent intent = new Intent ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio71237_PlaylistManager.class);

		// The expander fixes id, source, modes and owner class, and its built playlist is
		// published through the manager's static setter before the intent is sent.
		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander (this);

		// Same id as the local playlist built in onCreate.
		expander.id = "Audio71237/playlist_496147_504518_71237";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio71237_PlaylistManager.setCurrentPlaylist (expander.build());

		// Four parallel arrays, the same ones onCreate passes to fromResources.
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio71237_track_files);
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio71237_track_titles);
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio71237_track_descriptions);
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio71237_track_types);

		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
			"Audio71237_playlist.json");
		// This flag asks the manager to save after expanding; the PLAYLIST_EXPANDED handler makes
		// no savePlaylistFile call of its own.
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		// The progress shown below is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		startService (intent);

		// Show the refresh progress while the playlist is expanding.
		showRefreshButton();
	}

	/**
	 * Sends a LOAD request for the same JSON file that savePlaylistFile writes; the outcome
	 * arrives as PLAYLIST_LOADED, handled by adopting the playlist, or PLAYLIST_NOT_LOADED,
	 * handled by expanding it. expirationLimit is in milliseconds.
	 */
	private void loadPlaylist (final long expirationLimit)
	{
		// Ask the playlist manager to load the saved playlist,
		// unless it is older than the given age.
		Intent intent = new Intent ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.action.LOAD", null,
			Audio71237.this, Audio71237_PlaylistManager.class);
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
			"Audio71237_playlist.json");
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
			expirationLimit);
		startService (intent);
	}

	private void savePlaylistFile()
	{
		// The current playlist is published through the static setter before the SAVE intent is
		// sent, as in expandPlaylist.
		Intent intent = new Intent ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.action.SAVE", null,
			Audio71237.this, Audio71237_PlaylistManager.class);
		intent.putExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
			"Audio71237_playlist.json");
		Audio71237_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	/**
	 * Builds the screen, restores saved state and starts getting a playlist. The audio service is
	 * bound later, in onStart, so auto-play waits for whichever of refreshAdapter and
	 * onServiceConnected first finds both a playlist and a service.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Used by onStart and onStop to register and unregister the three receivers.
		broadcastManager =
			LocalBroadcastManager.getInstance
				(this);

		setToolbarTitle (R.string.Audio71237_activity_title);

		// The controls stub is inflated before the buttons are looked up, since they live in the
		// inflated layout.
		ViewStub controls = (ViewStub) findViewById (R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource (R.layout.music_controls);
			// -1 equals View.NO_ID, which lets the inflated layout keep its own id.
			controls.setInflatedId (-1);
			if (controls.inflate() == null)
			{
				controls.setVisibility (View.GONE);
			}
		}

	    // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
	    // often; the other buttons only need their listener.
	    if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById (R.id.play);
	    }

	    if (playButton != null)
	    {
	    	playButton.setOnClickListener (this);
	    }

	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById (R.id.pause);
	    }

	    if (pauseButton != null)
	    {
	    	pauseButton.setOnClickListener (this);
	    }
	    
		ImageButton button = (ImageButton) findViewById (R.id.prev);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
	
		button = (ImageButton) findViewById (R.id.next);
		if (button != null)
		{
			button.setOnClickListener (this);
		}

		button = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener (this);
		}

		button = (ImageButton) findViewById (R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
	
		// The layout must contain R.id.recycler: there is no null check here, and several methods
		// later use recyclerView without one.
		recyclerView = (RecyclerView) findViewById (R.id.recycler);
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager (this);
		recyclerView.setLayoutManager (layoutManager);
		
		// -1 means not yet looked up; the id is used for the app-name fallback when sharing.
		if (brandId == -1)
		{
			brandId = AppInfo.getAppNameResId(this);
		}

		boolean pendingTrackInfo = false;
		
		// Keys mirror onSaveInstanceState; a key missing from the bundle gives null, false or the
		// given default.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString ("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable ("GettingTrackInfo");
			// Records that a track-info fetch was pending at save time, which changes the age
			// limit of the playlist load below.
			pendingTrackInfo |= (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString ("StatusText");

			// Restore track title status text from previous instance.
			if (statusText != null)
			{
				setTrackTitle (statusText);
			}

			// Restoring these keeps the refresh action and its progress in the menu across
			// recreation.
			startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
		}
		
		boolean isNewActivity;
		
		final Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch honours AutoPlayTrack; after recreation it is -1 so the track is
			// not started again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra ("AutoPlayTrack", -1) : -1;
			// A launch from the notification is not treated as new, so it never triggers auto-play
			// of the first track.
			isNewActivity = (savedInstanceState == null) && !intent.getBooleanExtra ("fromNotification", false);
		}
		else
		{
			isNewActivity = (savedInstanceState == null);
		}
		
		// Consumed by refreshAdapter or onServiceConnected, whichever first sees both a playlist
		// and a service.
		autoPlayOnStart = isNewActivity;

		// When the manager is already loading for this activity, its broadcast will deliver the
		// playlist, so no new load or local build starts.
		if (!(Audio71237_PlaylistManager.isLoading (this)))
		{
			playlistExpandable = Playlist.isExpandable
				(Audio71237.this, R.array.Audio71237_track_types, R.array.Audio71237_track_files);

			// 86400000 ms is 24 hours, so a saved playlist older than a day is not loaded and
			// PLAYLIST_NOT_LOADED leads to an expansion. The answer arrives asynchronously, so the
			// list stays empty until then.
			if (playlistExpandable)
			{
				// Manual refresh of the remote content is possible.
				needRefreshAction = true;
	
				// Load the saved playlist; while track info is shown or pending,
				// no maximum age is applied.
				loadPlaylist
				(
					(!showingTrackInfo && !pendingTrackInfo)
					?
					86400000L
					:
					0L
				);
			}
			else
			{
				// Create a purely local playlist from the resources.

				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander (this);

				expander.id = "Audio71237/playlist_496147_504518_71237";

				// Filled from the same four resource arrays used for expansion; no service is
				// involved, so the list can be shown right away.
				Playlist.PlaylistExpander loaded =
					expander.fromResources (Audio71237.this,
						R.array.Audio71237_track_files, R.array.Audio71237_track_titles,
						R.array.Audio71237_track_descriptions, R.array.Audio71237_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshAdapter();
			}
		}
		else
		{
			// On recreation the restored playlistExpandable and needRefreshAction are kept instead
			// of being recomputed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable
					(Audio71237.this, R.array.Audio71237_track_types, R.array.Audio71237_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio71237_PlaylistManager.isExpanding (this))
			{
				// An expansion is in progress, so show its progress.
				showRefreshButton();
			}
		}

		// Set the activity to respond to hardware volume buttons
		// to control the stream volume, rather than phone ringer volume.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout =
			(LinearLayout) findViewById (R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		
		// The rotation is recorded once at creation; -1 remains if there is no display.
		final WindowManager windowManager =
			(WindowManager) getSystemService (Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// Apply the default icon colours.
		applyThemeColor (-1);
	}

	/**
	 * Updates the shuffle icon to match the specified shuffle mode.
	 * @param shuffleMode
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
	{
		// Looked up on each call rather than cached.
		ImageButton imageButton = (ImageButton) findViewById (R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int iconColor;

			// SEQUENTIAL and any unknown mode get the plain shuffle drawable in inactiveColor;
			// SHUFFLE keeps whichever drawable is set and is tinted activeColor.
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					break;
				}
				
				case SHUFFLE:
				{
					iconColor = activeColor;
					break;
				}
			}
			
			imageButton.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the repeat icon to match the specified repeat mode.
	 * @param repeatMode
	 */
	private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
	{
		ImageView imageButton = (ImageView) findViewById (R.id.indicator_repeat);
		if (imageButton != null)
		{
			int iconColor;

			// OFF shows the plain repeat drawable inactive, ONE_TRACK the repeat-one drawable
			// active, ALL_TRACKS the plain drawable active; an unknown mode is drawn like OFF and
			// returns before the shared tint.
			switch (repeatMode)
			{
				case OFF:
				{
					imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
					iconColor = inactiveColor;
					break;
				}

				case ONE_TRACK:
				{
					imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_one_black_24dp));
					iconColor = activeColor;
					break;
				}

				case ALL_TRACKS:
				{
					imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
					iconColor = ThemeUtils.resolveColor (this, R.attr.colorPrimary);
					imageButton.setColorFilter (iconColor);
					iconColor = activeColor;
					break;
				}

				default:
				{
					imageButton.setImageDrawable (getResources().getDrawable (R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Second step of the ringtone flow, after write-settings access: checks storage-write
	 * permission and either sets the sound now or asks for the permission, with the menu group as
	 * request code so onRequestPermissionsResult can finish the job with the saved index.
	 */
	private void requestRingtonePermission (int type, int index)
	{
		// Stored first because the answer may arrive in a later callback: the confirm dialog or
		// onRequestPermissionsResult.
		pendingPermissionType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says to explain first, the request goes through a confirm dialog;
			// otherwise the system prompt appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog (getString (R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() { public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The dialog runs later, so the field supplies the request code;
								// it holds the same value as type unless another request replaced
								// it meanwhile.
								ActivityCompat.requestPermissions (Audio71237.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Any answer other than OK drops the pending request, so a later
								// result finds -1.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}},
					new DialogInterface.OnCancelListener() { public void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}}
				);
			}
			else
			{
				ActivityCompat.requestPermissions (this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission already held: the menu group is mapped to the matching RingtoneManager
			// type, and any other group does nothing.
			switch (type)
			{
				case RINGTONE:
				{
					setRingtoneFromItem (index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_SOUND:
				{
					setRingtoneFromItem (index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_SOUND:
				{
					setRingtoneFromItem (index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			// Cleared here because no permission callback will follow.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First step of the ringtone flow, used when the app may not write system settings: always
	 * asks for confirmation, and on OK opens the system screen for this app; onActivityResult then
	 * continues with requestRingtonePermission using the saved values.
	 */
	private void requestSettingsPermission (int type, int index)
	{
		pendingPermissionType = type;
		pendingTrackIndex = index;

		int messageId = R.string.write_settings_permission_request;

		showConfirmDialog (getString (messageId),
			new DialogInterface.OnClickListener() { public void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent =
							new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's own package so the screen opens on
						// its entry.
						intent.setData (Uri.parse ("package:com.pridetia.quranaudiolengkap30juz"));
						startActivityForResult (intent, REQUEST_CODE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Something other than YES was specified, so simply dismiss the dialog.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}},
			new DialogInterface.OnCancelListener() { public void onCancel (DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}}
		);
	}

	private void showConfirmDialog (final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which; the cancel listener
		// covers back or a tap outside.
		new AlertDialog.Builder (this).setMessage (message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener (cancelListener).create().show();
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, restores
	 * the scroll position, and carries out a pending auto-play request when the service is already
	 * connected.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter
					(new PlaylistAdapter
						(this, this, this, playlist, R.layout.audio_list_row_audio71237));
			}
			else
			{
				// The cast assumes the only adapter ever set is the PlaylistAdapter created above.
				PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist (playlist);
				}
			}
			
			// The scroll position comes from preferences written by saveListScroll, not from the
			// adapter.
			restoreListScroll();

			// Without a connected service the auto-play flags are left for onServiceConnected.
			if (playlist != null)
			{
				// If the audio service is already connected, auto-play can start now.
				if (audioService != null)
				{
					if (autoPlayTrack >= 0)
					{
						final boolean generatingSame =
							playlist.matches (audioService.getPlaylist());

						// A requested track starts only when the service is stopped, or paused on
						// a different playlist; a service already playing keeps its track.
						// Example: AutoPlayTrack 4 with the service stopped plays index 4, and
						// with it playing nothing starts.
						if (audioService.isStopped() ||
							(audioService.isPaused() && !generatingSame))
						{
							playTrackAt (autoPlayTrack);
						}

						// The request is cleared even if it did not play, so it cannot fire later.
						autoPlayTrack = -1;
					}
					else if (autoPlayOnStart)
					{
						final boolean matchingPlaylist =
							playlist.matches (audioService.getPlaylist());

						// Same test for a fresh launch, starting at index 0.
						if (audioService.isStopped() ||
							(audioService.isPaused() && !matchingPlaylist))
						{
							playTrackAt (0);
						}
					}
					else
					{
						// Neither request is pending, and autoPlayOnStart is already false here.
						return;
					}

					// Cleared so later adapter refreshes, such as after a playlist broadcast, do
					// not start playback again.
					autoPlayOnStart = false;
				}
			}
		}
	}

	private void restoreListScroll()
	{
		// getPreferences uses a file private to this activity class, separate from the getPrefs
		// file.
		SharedPreferences sharedPreferences = getPreferences (Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			// Default 0 scrolls to the top when nothing was saved.
			final int index = sharedPreferences.getInt ("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition (index);
			}
		}
	}

	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int index =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}
		
			SharedPreferences sharedPreferences =
				getPreferences (Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor sharedPreferencesEditor =
					sharedPreferences.edit();
				if (sharedPreferencesEditor != null)
				{
					sharedPreferencesEditor.putInt ("listIndex", index);
					if (playlist != null)
					{
						// Player state and current track are stored with the scroll index in the
						// same commit.
						sharedPreferencesEditor.putString ("playerState", playlist.playbackState.name());
						sharedPreferencesEditor.putInt ("currentTrack", playlist.getCurrentIndex());
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Both stored modes live in this named file, shared by every instance of the activity.
		return (getSharedPreferences ("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences savedSettings = getPrefs();
		// Gives OFF when nothing is stored; a stored text that names no constant makes valueOf
		// throw IllegalArgumentException.
		return ((savedSettings != null)
			? Playlist.RepeatMode.valueOf (savedSettings.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		// Same as readSavedRepeatMode with SEQUENTIAL as the default.
		SharedPreferences savedSettings = getPrefs();
		return ((savedSettings != null)
			? Playlist.ShuffleMode.valueOf (savedSettings.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null);
	}

	private void showToast (final String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast instance is reused, so a new text replaces the old one instead of creating
			// another toast.
			if (toast == null)
			{
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText (text);
				toast.show();
			}
		}
	}

	private boolean isNewHtml (final String uri)
	{
		// A null URI is never new; any other counts as new unless it equals lastBadHtml.
		return ((uri != null) && !uri.equals (lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		// Called by the managed-dialog framework only the first time each id is shown after
		// creation or removeDialog; content is filled in onPrepareDialog.
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				trackInfoView =
					LayoutInflater.from (this)
						.inflate (R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder (this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView (trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick (DialogInterface dialog, int which)
					{
						// Both OK and cancel clear the flag, so onSaveInstanceState stops
						// recording the dialog as open.
						showingTrackInfo = false;
					}})
					.setOnCancelListener (new DialogInterface.OnCancelListener() { public void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}})
					.create();
				break;
			}

			case DIALOG_FETCH_TRACK_INFO:
			{
				// Indeterminate because the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.getting_track_info));
				progressDialog.setIndeterminate (true);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() { public void onCancel (DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog, so
					// the next request builds a fresh one; with no task running the dialog just
					// closes.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel (true);
						trackInfoTask = null;

						pendingItem = null;

						removeDialog (DIALOG_FETCH_TRACK_INFO);
					}
				}});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog (id);
				break;
			}
		}

		return (dialog);
	}

	/**
	 * Show track information in a dialog box.
	 * @param item AudioItem of the track.
	 * @param metadata Stream metadata of the track, if any.
	 */
	void showTrackInfo (final AudioItem item, final TrackMetadata metadata)
	{
		// No longer getting track info - i.e. just completed.
		trackInfoTask = null;
		// Clearing these first marks the fetch as done, so later cancels and onSaveInstanceState
		// find nothing pending.
		pendingItem = null;

		if (handler != null)
		{
			// The result may arrive from a worker thread; handler was created with the activity on
			// the main thread, so the dialog work runs there.
			handler.post
			(
				new Runnable()
				{
					public void run()
					{
						// Remove the progress/fetching dialog. 
						removeDialog (DIALOG_FETCH_TRACK_INFO);

						// Fill in the track info fields and show the DIALOG_TRACK_INFO dialog;
						// onPrepareDialog() sets the specific content.

						populateTrackInfo (item, metadata);
						// A new result always starts scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// showingTrackInfo must be true before showDialog, since onPrepareDialog
						// fills the view only when it is set.
						showDialog (DIALOG_TRACK_INFO);

						isNewHtml (item.uri);
					}
				}
			);
		}
	}

	/**
	 * Returns the repeat mode: the saved one, else the playlist's,
	 * else the service's, else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		// readSavedRepeatMode falls back to OFF, so whenever preferences are available the saved
		// value wins and the later branches run only when getPrefs gives null.
		if (repeatMode != null)
		{
			// Use the saved mode.
		}
		else if (playlist != null)
		{
			repeatMode = playlist.repeatMode;
		}
		else if (audioService != null)
		{
			repeatMode = audioService.getRepeatMode();
		}
		else
		{
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return (repeatMode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		// As in getRepeatMode, the stored value wins whenever preferences exist, with SEQUENTIAL
		// as its default.
		if (shuffleMode != null)
		{
			// Use the saved mode.
		}
		else if (playlist != null)
		{
			shuffleMode = playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			shuffleMode = audioService.getShuffleMode();
		}
		else
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (shuffleMode);
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		// Runs on every showDialog, including after recreation, so content comes from the
		// trackInfo fields rather than from the dialog itself.
		super.onPrepareDialog (id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skipped when the flag was cleared, leaving whatever the view held.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById (R.id.title_text);
					if (titleTextView != null)
					{
						final String trackTitle;
						// An empty or null title falls back to the no-title text.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							trackTitle = trackInfoTitle;
						}
						else
						{
							trackTitle = getString (R.string.track_has_no_title);
						}

						titleTextView.setText (trackTitle);
					}

					// Each optional field has a heading, a divider line and a text view; all three
					// are shown only for a non-empty value and hidden with GONE otherwise.
					// populateTrackInfo sets artist, album and year to empty, so those sections
					// stay hidden after a fetch.
					View artistHeadingView = trackInfoView.findViewById (R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById (R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById (R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility (View.VISIBLE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility (View.VISIBLE);
						}

						if (artistTextView != null)
						{
							artistTextView.setText (trackInfoArtist);
							artistTextView.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility (View.GONE);
						}

						if (artistLineView != null)
						{
							artistLineView.setVisibility (View.GONE);
						}
						
						if (artistTextView != null)
						{
							artistTextView.setVisibility (View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById (R.id.album_heading);
					View albumLineView = trackInfoView.findViewById (R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById (R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility (View.VISIBLE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility (View.VISIBLE);
						}

						if (albumTextView != null)
						{
							albumTextView.setText (trackInfoAlbum);
							albumTextView.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility (View.GONE);
						}

						if (albumLineView != null)
						{
							albumLineView.setVisibility (View.GONE);
						}

						if (albumTextView != null)
						{
							albumTextView.setVisibility (View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById (R.id.year_heading);
					View yearLineView = trackInfoView.findViewById (R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById (R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility (View.VISIBLE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility (View.VISIBLE);
						}

						if (yearTextView != null)
						{
							yearTextView.setText (trackInfoYear);
							yearTextView.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility (View.GONE);
						}

						if (yearLineView != null)
						{
							yearLineView.setVisibility (View.GONE);
						}

						if (yearTextView != null)
						{
							yearTextView.setVisibility (View.GONE);
						}
					}

					// This section shows the listener and bitrate lines that populateTrackInfo
					// builds from stream metadata.
					View shoutcastHeadingView = trackInfoView.findViewById (R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById (R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility (View.VISIBLE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility (View.VISIBLE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText (trackInfoShoutcast);
							shoutcastTextView.setVisibility (View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility (View.GONE);
						}

						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility (View.GONE);
						}

						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility (View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById (R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById (R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById (R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility (View.VISIBLE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility (View.VISIBLE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setText (trackInfoDescription);
							descriptionTextView.setVisibility (View.VISIBLE);

							// Scrolling is posted so it runs after layout, when the description's
							// height is known; the position is trackInfoScrollY, zero for new info
							// or the restored value after recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post (new Runnable() { public void run() {
									scrollView.scrollTo (0, trackInfoScrollY); }});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility (View.GONE);
						}

						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility (View.GONE);
						}

						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility (View.GONE);
						}
					}
				}
				break;
			}

			// Opening the progress dialog is what starts the fetch: onContextItemSelected sets
			// pendingItem and calls showDialog, and this picks a task by item kind.
			case DIALOG_FETCH_TRACK_INFO:
			{
				// Start fetching the track information for the pending item.

				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams are queried by URI with StreamInfoTask, unless the URI equals
					// lastBadHtml.
					if (item.type.isLiveStream())
					{
						if (isNewHtml (item.uri))
						{
							StreamInfoTask task = new StreamInfoTask (new Audio71237MetadataListener (this, item));
	
							// Each task is kept in trackInfoTask so the dialog's cancel and
							// onDestroy can stop it.
							trackInfoTask = task;
							task.execute (new String[] { item.uri });
						}
						else
						{
							// This URI already gave no usable metadata, so show the info without it.
							showTrackInfo (item, TrackMetadata.empty());
						}
					}
					else
					{
						TrackInfoCallback metadataHandler = new Audio71237TrackInfoLoadedCallback (this, item);

						// Assets are read through a file descriptor; other items are read by their
						// URI with FileMetadataTask.
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask (metadataHandler);
							trackInfoTask = assetTask;
							try
							{
								String itemUrl = item.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								// The playlist folder is prefixed when set. Example: folder
								// "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
								// folder opens "a.mp3".
								if ((assetFolder != null) && !"".equals (assetFolder))
								{
									itemUrl = assetFolder + "/" + itemUrl;
								}
								// openFd throws IOException when the asset is missing or cannot be
								// opened as a descriptor, for example when it is stored
								// compressed.
								assetTask.execute (new AssetFileDescriptor[] { getAssets().openFd (itemUrl) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								// We couldn't open the asset as a file for some reason.

								trackInfoTask = null;
								// Clearing both keeps a later cancel or save from acting on the
								// failed fetch.
								pendingItem = null;

								if (handler != null)
								{
									handler.post
									(
										new Runnable()
										{
											public void run()
											{
												removeDialog (DIALOG_FETCH_TRACK_INFO);
												// The toast shows only the item's URI.
												showToast (item.uri);
											}
										}
									);
								}
							}
						}
						else
						{
							FileMetadataTask localTask =
								new FileMetadataTask (metadataHandler);
	
							trackInfoTask = localTask;
							localTask.execute (new String[] { item.uri });
						}
					}
				}
				else if (handler != null)
				{
					// Nothing to fetch, so just dismiss the dialog.
					handler.post (new Runnable() { public void run() {
						// Nothing is pending, so the empty progress dialog is closed on the main
						// thread.
						removeDialog (DIALOG_FETCH_TRACK_INFO); }});
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate (R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when sharing is enabled and removed otherwise.
		if (shareMenuEnabled)
		{
			MenuItem shareButtonMenuItem = menu.findItem (R.id.share);
			if (shareButtonMenuItem != null)
			{
				shareButtonMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareButtonMenuItem != null)
				{
					shareButtonMenuItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareButtonMenuItem.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}

		// The refresh item is kept only for expandable playlists and remembered in refreshItem, so
		// showRefreshButton and hideRefreshButton can reach it.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem (R.id.refresh);
			// A refresh started before the menu existed left this flag set; its progress starts
			// now.
			if (startProgressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			// A null refreshItem makes later show calls set the deferred flag only.
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}

		return (super.onCreateOptionsMenu (menuInflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Marks the shuffle and repeat entries that match the current modes each time the menu
		// opens, since the toolbar buttons can change them too.
		MenuItem shuffleMenuItem = menu.findItem (R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked (true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem (R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				// OFF and any unmatched mode check the off entry.
				int checkedId = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem (checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked (true);
				}
			}
		}

		return (super.onPrepareOptionsMenu (menu));
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
	        // Always answers with the no-current-track toast.
	        case R.id.goto_current_track:
	        {
				Toast.makeText (Audio71237.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();

		    	handled = true;
	        	break;
	        }

			case R.id.share:
			{
				// Built from the service when it has a track, else from the playlist's current
				// item, else the app name.
				String messageText = "";
				
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					// The service's no-track text is not shared as a title.
					if ((title != null) && (title.length() > 0) &&
						!title.equals (getString (R.string.no_track)))
					{
						messageText = getString (R.string.listening_to, title);
					}

					// A remote current item adds its URI after a space. Example: title "X" with
					// remote URI "U" gives the listening_to text for "X", a space, then "U".
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						// Add a space between the title/track if both are present.
						if (messageText.length() > 0)
						{
							messageText = messageText + " ";
						}

						messageText = messageText + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();

					// Reached when the service has no track but the playlist has a current index.
					messageText = buildNowPlayingText (currentItem);
				}

				// The app name, looked up with brandId, is the last resort.
				if (messageText.length() == 0)
				{
					messageText = getString (R.string.listening_to,
						AppInfo.getAppName(this, brandId));
				}

				Intent sharingIntent = new Intent (Intent.ACTION_SEND);
				sharingIntent.setType ("text/plain");
				sharingIntent.putExtra (Intent.EXTRA_TEXT, messageText);
				
				startActivity (sharingIntent);
				
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved first so refreshAdapter can restore it when the
				// expanded list arrives.
				saveListScroll();

				expandPlaylist();

				// Analytics event key and label; the values are not used further.
				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.stop:
			{
				// Without a service the item still counts as handled.
				if (audioService != null)
				{
					startService
					(
						new Intent
						(
							audioService.getStopAction(),
							null, /* Uri */
							Audio71237.this,
							audioService.getClass()
						)
					);
				}

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Menu choices pass null text, so no toast appears.
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat entries act only when a playlist exists; otherwise handled stays false
				// and the base class gets the item.
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		// An item handled here never reaches the base class, since || stops at the first true.
		handled = (handled || super.onOptionsItemSelected (item));

		return (handled);
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// The item id carries the track index set in onCreateItemContextMenu, and the group id the
		// action.
		int index = item.getItemId();
		// -1 carries no track index and is passed to the base class.
		if (index == -1)
		{
			return (super.onContextItemSelected (item));
		}

		switch (item.getGroupId())
		{
			case AUDIO_PLAY:
			{
				playTrackAt (index);

				// Analytics event key and label; the values are not used further.
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}

			case RINGTONE:
			{
				// Each sound type first needs write-settings access, then storage-write
				// permission; its flag must still be enabled when the entry is picked.
				if (ringtoneEnabled)
				{
					if (!canWriteSettings())
					{
						requestSettingsPermission (RINGTONE, index);
					}
					else
					{
						requestRingtonePermission (RINGTONE, index);
					}
				}
				break;
			}

			case NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestSettingsPermission (NOTIFICATION_SOUND, index);
					}
					else
					{
						requestRingtonePermission (NOTIFICATION_SOUND, index);
					}
				}
				break;
			}

			case ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestSettingsPermission (ALARM_SOUND, index);
					}
					else
					{
						requestRingtonePermission (ALARM_SOUND, index);
					}
				}
				break;
			}

			case SHARE:
			{
				if (shareEnabled)
				{
					// errorId 0 means success; otherwise a toast names the failure.
					int errorId = 0;
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem (index);
						if (audioItem != null)
						{
							// Unlike the toolbar share, this uses only the selected item's
							// details, even when the service plays something else.
							String messageText = buildNowPlayingText (audioItem);

							if (messageText.length() == 0)
							{
								messageText = getString (R.string.listening_to,
									AppInfo.getAppName(this, brandId));
							}
		
							shareIntent = new Intent (Intent.ACTION_SEND);
							shareIntent.setType ("text/plain");
							shareIntent.putExtra (Intent.EXTRA_TEXT, messageText);
						}
						else
						{
							errorId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorId = R.string.error_no_playlist;
					}

					if (errorId != 0)
					{
						Toast.makeText (Audio71237.this, errorId, Toast.LENGTH_LONG)
							.show();
					}
					else if (shareIntent != null)
					{
						startActivity (shareIntent);
					}
				}
				break;
			}

			case TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (index);
					if (audioItem != null)
					{
						// The item is set first, since onPrepareDialog reads pendingItem to start
						// the fetch.
						pendingItem = audioItem;
						showDialog (DIALOG_FETCH_TRACK_INFO);
					}
				}
				break;
			}

			case CACHE_TRACK_PLAY:
			{
				if ((playlist != null))
				{
					AudioItem audioItem = playlist.getItem (index);
					// Only downloadable items that are not live streams can be cached and played
					// this way; others are ignored.
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two request codes from IdGenerator keep the play and load PendingIntents
						// distinct; PendingIntents with the same request code and equal intents
						// would be reused rather than created anew.
						final int intentRequestCode = IdGenerator.next();

						final Playlist itemPlaylist = playlist;
						final String itemTitle = audioItem.title;

						// The play intent targets AudioService directly and carries the track
						// index, playlist id, manager prefix and title for playing this track once
						// it is downloaded.
						Intent playIntent =
							new Intent ("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
						playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
							0);

						if (itemPlaylist != null)
						{
							playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
								itemPlaylist.id);
						}
						// The manager prefix and a PendingIntent built from createLoadIntent for
						// the same JSON file travel with the play intent.
						playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio71237_PlaylistManager.getActionPrefix());

						if ((itemTitle != null) && !itemTitle.isEmpty())
						{
							playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
								itemTitle);
						}
						
						// Lets the audio service load the playlist before playing the track.
						Intent loadIntent = Audio71237_PlaylistManager.createLoadIntent
							(Audio71237.this, "Audio71237_playlist.json");
						playIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService (this, IdGenerator.next(), loadIntent, 0));

						PendingIntent service =
							PendingIntent.getService (this,
								intentRequestCode, playIntent, 0);

						// The PendingIntent goes either to the bound cache service or, through a
						// DOWNLOAD intent with AUTOPLAY set, to a newly started one.
						if (service != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download
								(
									audioItem.uri,
									false,
									true,
									service
								);
							}
							else
							{
								// Start the cache service to download the track,
								// then play it using the pending intent.

								Intent downloadIntent =
									new Intent ("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
									audioItem.uri);
								downloadIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
									service);
								startService (downloadIntent);
							}

							// Analytics event key and label; the values are not used further.
							getEventKey();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Shown when getService returns null, in which case no download
							// starts.
							Toast.makeText (this,
								R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case CACHE_TRACK:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							// A plain download without playback; the fallback intent sets AUTOPLAY
							// false.
							audioCacheService.downloadSimple (audioItem.uri);
						}
						else
						{
							Intent service =
								new Intent ("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							service.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								audioItem.uri);
							service.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
								false);
							startService (service);
						}
					}
				}
				break;
			}

			case UNCACHE_TRACK:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem (index);
					if (audioItem != null)
					{
						// A bound cache service deletes directly; otherwise a DELETE intent starts
						// the service to do it.
						if (audioCacheService != null)
						{
							audioCacheService.delete (audioItem.uri);
						}
						else
						{
							Intent service =
								new Intent ("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							service.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								audioItem.uri);
							startService (service);
						}
					}
				}
				break;
			}

			case CACHE_TRACK_STOP:
			{
				// Stopping a download needs the bound cache service; there is no intent fallback,
				// so without one nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					final AudioItem audioItem = playlist.getItem (index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload (audioItem.uri);
					}
				}
				break;
			}

			case AUDIO_PLAY_PREPARING:
			{
				playTrackAt (index);

				// Analytics event key and label; the values are not used further.
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}

			case AUDIO_PAUSE:
			{
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if ((audioService != null) &&
					(playlist != null) && playlist.matches (audioService.getPlaylist()) &&
					playlist.isCurrentIndex (index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart (false);

					Intent intent =
						new Intent (audioService.getPauseAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				break;
			}

			case AUDIO_STOP:
			{
				if ((audioService != null) &&
					(playlist != null) && playlist.matches (audioService.getPlaylist()) &&
					playlist.isCurrentIndex (index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart (false);

					Intent intent =
						new Intent (audioService.getStopAction(), null,
							Audio71237.this, audioService.getClass());
					startService (intent);
				}
				break;
			}

			case AUDIO_RESET:
			{
				// reset records whether anything changed, so the list is redrawn only then.
				boolean reset = false;

				if ((audioService != null) &&
					(playlist != null))
				{
					// If the target track is the one being played, rewind it.

					if (playlist.matches (audioService.getPlaylist()) &&
						playlist.isCurrentIndex (index))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart (false);
						// The playing track is rewound to position 0 in place, without stopping.
						audioService.seekTo (0);
						reset = true;
					}

					// Reset the cached progress for the item.

					if (audioCacheService != null)
					{
						// The stored progress for the URI is cleared even for a track that is not
						// playing, as long as the cache service is bound.
						audioCacheService.setProgress2 (playlist.getUri (index), 0);
						reset = true;
					}

					if (reset)
					{
						final RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			default:
			{
				// Unknown groups go to the base class; every handled group returns true.
				return (super.onContextItemSelected (item));
			}
		}

		return (true);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return (false); }

	@Override
	protected void setContentView() { setContentView (R.layout.audio_main); }

	@Override
	protected boolean isToolbarEnabled() { return (true); }

	@Override
	protected boolean isDetailActivity() { return (false); }

	@Override
	protected boolean isParentReachable()
		{ return (themeHelper.isReachable(this, "material")); }

	@Override
	public String[] getParentClassNamesArray()
		{ return (getResources().getStringArray (R.array.activity_000_classes)); }

	@Override
	public void onRequestPermissionsResult
	(
		int requestCode, String[] permissions, int[] grantResults
	)
	{
		switch (requestCode)
		{
			case RINGTONE:
			{
				// An empty grantResults means the request was interrupted and, like a refusal,
				// sets nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromItem (pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Other codes belong to the base class.
			default:
			{
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared for every result, so a stale index is never reused.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		/**
		 * Accepts broadcasts but takes no action on them.
		 */
		@Override
   		public void onReceive (final Context context, final Intent intent)
		{
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SETTINGS:
			{
				// On return from the system screen, access is checked again instead of relying on
				// the result code.
				if (canWriteSettings())
				{
					// With access and a pending request, the flow continues to the storage-write
					// step.
					if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
					{
						requestRingtonePermission (pendingPermissionType, pendingTrackIndex);
					}
				}
				else
				{
					// Give up: we can't write settings so we don't do what we came for.
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		// The base class gets every result, including this one.
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adLayout =
			(LinearLayout) findViewById (R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running track-info fetch and drops the pending item before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel (true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Stop the current time blinking.
		stopTitleBlink();

		// The service was unbound in onStop; dropping the reference ends this instance's use of
		// it.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the current position in the list so we can restore it later.
		saveListScroll();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only during
		// a configuration change.
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The system calls this between onStop and onDestroy when recreating for a configuration
		// change.
		configChanging = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed on return; a local playlist is left as it
		// is.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus playlistStatus =
				Audio71237_PlaylistManager.readStatus (this);
	
			// EXPANDED triggers a fresh expansion and SAVED a reload with the 24-hour limit; any
			// other status changes nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist (86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle bundle)
	{
		super.onRestoreInstanceState (bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState (Bundle bundle)
	{
		// Keys mirror those read in onCreate.
		super.onSaveInstanceState (bundle);

		// Save state so we can restore it in onCreate() after rotation, etc.

		if (pendingItem != null)
		{
			// A pending fetch is saved as a Parcelable so onCreate knows a fetch was in progress.
			bundle.putParcelable ("GettingTrackInfo", pendingItem);
		}
		bundle.putString ("LastBad7Html", lastBadHtml);
		bundle.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is written only while it is open; otherwise no key is stored and
		// onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView =
				trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString ("TrackInfoTitle", trackInfoTitle);
		bundle.putString ("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString ("TrackInfoArtist", trackInfoArtist);
		bundle.putString ("TrackInfoYear", trackInfoYear);
		bundle.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString ("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean ("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean ("PlaylistIsExpandable", playlistExpandable);

		bundle.putString ("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		streamType = PodcastPreferences.getPlayerType (this);

		// serviceStarted blocks a second bind while one is in progress; both flags are reset in
		// onStop.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;

			// The START action and player type travel in the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent =
				new Intent ("com.pridetia.quranaudiolengkap30juz.audio.action.START", null,
					Audio71237.this, AudioService.class);
			intent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
				0);
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and nulls
		// the field, so the next onStart registers it again.
		if (audioReceiver == null)
		{
			// All receivers use LocalBroadcastManager, so only broadcasts sent within this app's
			// process reach them.
			IntentFilter intentFilter =
				new IntentFilter ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver (audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver (playlistReceiver, intentFilter);
			}
		}

		// Runs again from onServiceConnected once the service is bound.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// A manager-backed playlist is saved on every stop unless the manager is already saving
		// it.
		if (playlistExpandable)
		{
			// Save the expanded playlist unless the playlist manager is still busy with it.
			if (!Audio71237_PlaylistManager.isSaving (this))
			{
				savePlaylistFile();
			}
		}
		
		// Cancel any pending cache synchronisation task.
		if (cacheSyncTask != null)
		{
			// Cancelling with true lets the task stop between items, since its loops poll
			// isCancelled.
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService (audioConnection);
			serviceBound = false;
			// Resetting serviceStarted lets the next onStart bind again.
			serviceStarted = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver (ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver (playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady (int swatch, int toolbarTextColor)
	{
		// Take the toolbar color and use it for the media controls toolbar, too.
		if (swatch != 0xffffffff)
		{
			// A swatch equal to 0xffffffff leaves the controls' background unchanged.
			toolbarColor = swatch;

			LinearLayout musicControls =
				(LinearLayout) findViewById (R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor (toolbarColor);
			}
		}

		// The text color goes to applyThemeColor, where 0xffffffff again means the colors come
		// from the toolbar theme.
		applyThemeColor (toolbarTextColor);
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
   		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Every broadcast, even ERROR, is dropped unless the service plays this activity's
			// playlist.
			if (!isPlayingThisPlaylist())
			{
				// This activity's playlist is not the one being played,
				// so ignore messages from the service.
				return;
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals (action))
			{
				final String stateExtra = intent.getStringExtra ("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				int playerType = intent.getIntExtra ("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is parsed back.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateExtra);

		        // Preparing and Playing show the pause button, Paused and Stopped the play button;
		        // only Paused starts the time blinking.
		        switch (state)
		        {
		        	case Preparing:
		        	{
						if (audioService != null)
						{
							setTrackTitle (audioService.getNowPlayingText());
						}

						// We're buffering the new track so the pause button should be displayed.
						updatePlayPauseVisibility (true);

						stopTitleBlink();

						// Reset the seek bar.
						if (seekBar != null)
						{
							// The new track starts from 0:00.
							seekBar.setProgress (0);
						}
						setCurrentTime ("0:00");

						break;
		        	}

		        	case Playing:
		        	{
		    	        // A full refresh reads duration, position and title from the service and
		    	        // restarts the once-a-second updater.
		    	        refreshPlaybackUi();

		    			// Ensure play/pause toggle is in paused/playing state as applicable.
		        		updatePlayPauseVisibility (true);

						stopTitleBlink();

		        		break;
		        	}

		        	case Paused:
		        	{
		    	        // Ensure play/pause toggle is in playing/paused state as applicable.
		    			updatePlayPauseVisibility (false);

						startTitleBlink();

		        		break;
		        	}

		        	case Stopped:
		        	{
						// Clear seek bar.
						resetPlaybackDisplay();

						// Ensure play/pause toggle is in playing/paused state as applicable.
						updatePlayPauseVisibility (false);

						stopTitleBlink();

						// Clear the status text unless it is the "no track" message.
						if ((statusText != null) &&
							!statusText.equals (getString (R.string.no_track)))
						{
							// Stopped clears the title unless it already shows the no-track text;
							// setTrackTitle also stores the empty text in statusText.
							setTrackTitle ("");
						}

		        		break;
		        	}

		        	default:
		        	{
		        		break;
		        	}
		        }

				// Every state change redraws the list so the row icons follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					// The position is in the same unit as the duration set as the seek bar's
					// maximum.
					final int seekPosition = intent.getIntExtra ("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

					seekBar.setProgress (seekPosition);
					setCurrentTime (TimeFormatter.format (seekPosition));
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
	            String nowPlayingText = intent.getStringExtra ("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. When the service is stopped and some
				// other status text is shown, the title is blanked instead, matching the Stopped
				// branch above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString (R.string.no_track);
				}
				else if ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) &&
					!statusText.equals (getString (R.string.no_track)))
				{
					nowPlayingText = "";
				}
	            setTrackTitle (nowPlayingText);
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals (action))
			{
				// An error message takes the title's place; a null message leaves the title as it
				// is.
				final String errorMessage = intent.getStringExtra ("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle (errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts about loading, expanding and saving the playlist.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				// Computed before playlist is replaced, so it compares the service with the
				// playlist shown until now; true when the service has no playlist or plays a
				// version of this one.
				final boolean playbackActive =
					(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches (playlist));

				// The modes are read before the swap too, so their fallback comes from the old
				// playlist, and they overwrite the loaded playlist's own modes.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist adoptedPlaylist = Audio71237_PlaylistManager.getCurrentPlaylist();

				// A null playlist from the manager is ignored.
				if (adoptedPlaylist != null)
				{
					playlist = adoptedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist keeps the service on its current track when it plays a version
					// of this list.
					applyPlaylist (playlist);
	
					// Configure the list view to show the correct items.
					refreshAdapter();

					// Restore the repeat/shuffle buttons.

					updateShuffleIcon (getShuffleMode());
					updateRepeatIcon (getRepeatMode());

					// The adopted playlist is written back to the JSON file after each load.
					savePlaylistFile();

					// Handed to the service again only when it was free or already on this
					// playlist, so another playlist it plays is left alone.
					if (playbackActive)
					{
						// Hand the new playlist to the service.
						audioService.setPlaylist (playlist);
						audioService.startIndex = 0;
					}

					// Set the play/pause button states correctly for the chosen content.
					refreshPlaybackUi();

					// A paused service gets the blinking time back after the refresh.
					if ((audioService != null) && isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// Same adoption as for a loaded playlist, without saving or refreshing the
				// playback controls.
				final boolean playbackActive =
					(audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches (playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist adoptedPlaylist = Audio71237_PlaylistManager.getCurrentPlaylist();

				if (adoptedPlaylist != null)
				{
					playlist = adoptedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist (playlist);
	
					// Configure the list view to show the correct items.
					refreshAdapter();

					// Restore the repeat/shuffle buttons.

					updateShuffleIcon (getShuffleMode());
					updateRepeatIcon (getRepeatMode());

					if (playbackActive)
					{
						// Hand the new playlist to the service.
						audioService.setPlaylist (playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop the refresh progress in the action bar.
				hideRefreshButton();
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.Audio71237.PlaylistManager.broadcast.ERROR".equals (action))
			{
				// The status arrives as a PlaylistStatus name; only ERROR_EXPANDING is acted on,
				// by stopping the refresh progress.
				final String errorValue = intent.getStringExtra ("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if (errorValue != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf (errorValue);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
   		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			// Both outcomes of the ringtone service are recognised, but nothing is shown for
			// either.
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals (action))
			{
			}
		}
	}

	/**
	 * Starts the progress on the refresh action item,
	 * or defers it until the menu has been created.
	 */
	private void showRefreshButton()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			// The deferred flag is cleared once the progress is running.
			startProgressWhenReady = false;
		}
		else
		{
			// onCreateOptionsMenu checks this flag, and onSaveInstanceState keeps it, so the
			// progress starts once the refresh item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stops the progress on the refresh action item.
	 */
	private void hideRefreshButton()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Cleared even without an item, dropping any deferred start.
		startProgressWhenReady = false;
	}

	private void setTrackTitle (final String value)
	{
		// Stored even when the view is missing, so statusText always holds the latest title for
		// comparisons and saving.
		statusText = value;

		// Looked up lazily and cached until onStop or playTrackAt sets it back to null.
		if (titleView == null)
		{
			titleView = (TextView) findViewById (R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText (value);
		}
	}

	private void setTotalTime (final String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById (R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText (time);
		}
	}

	private void resetPlaybackDisplay()
	{
		// Only the seek bar and current time are reset; the total time and title stay.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById (R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress (0);
		}

		setCurrentTime ("0:00");
	}

    private void refreshPlaybackUi()
	{
		// Looked up on every call, since onStop drops the field.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		if (seekBar != null)
		{
			// Idle state when no service is bound or it plays another playlist: disabled seek bar,
			// zero times, no-track title, play button and no blinking.
			if ((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled (false);
				seekBar.setProgress (0);

				updatePlayPauseVisibility (false);

				setCurrentTime ("0:00");
				setTotalTime ("0:00");
				setTrackTitle (getString (R.string.no_track));

				stopTitleBlink();

				// The list is redrawn so no row shows as playing.
				final RecyclerView.Adapter adapter =
					recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled (true);
				if (audioService.hasTrack())
				{
					// The maximum is the track's duration, so progress values are positions in the
					// same unit.
					seekBar.setMax (audioService.getDuration());

					// Show the service's now-playing text unless other status text is displayed.

					if ((titleView == null) ||
						(statusText == null) ||
						statusText.equals (getString (R.string.no_track)))
					{
						setTrackTitle (audioService.getNowPlayingText());
					}

					final int position = audioService.getCurrentPosition();
					final String timeSoFarText;
					// A position of -1 counts as unknown and shows 0:00, as does a duration of -1
					// below.
					if (position != -1)
					{
						seekBar.setProgress (position);
						timeSoFarText = TimeFormatter.format (position);
					}
					else
					{
						seekBar.setProgress (0);
						timeSoFarText = "0:00";
					}
					setCurrentTime (timeSoFarText);

					final int duration = audioService.getDuration();
					setTotalTime
						((duration != -1) ? TimeFormatter.format (duration) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressRunnable, which reschedules itself
						// while playing.
						seekBar.postDelayed (progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress (0);
				}

				// A new listener is set on each refresh.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onStartTrackingTouch (SeekBar seekBar)
						{
						}

						public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek: the setProgress calls from broadcasts and the
							// updater report fromUser false, so they do not loop back into seekTo.
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo (progress);
								}

								// The time text follows the drag even when the service plays
								// another playlist and no seek happens.
								setCurrentTime (TimeFormatter.format (progress));
							}
						}

						public void onStopTrackingTouch (SeekBar seekBar)
						{
						}
					}
				);

				updatePlayPauseVisibility (audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows the pause button while this playlist is playing, otherwise the play button.
	 * @param state Whether the audio is being played.
	 */
	private void updatePlayPauseVisibility (final boolean state)
	{
		// A playing state counts only when the service plays this playlist. Example: state true
		// while the service plays another playlist shows the play button; when both buttons exist
		// exactly one is visible afterwards.
		final boolean playing =
			state && isPlayingThisPlaylist();

	    if (playButton == null)
	    {
	        playButton = (ImageButton) findViewById (R.id.play);
	    }

	    if (playButton != null)
	    {
	    	if (playing)
	    	{
	    		playButton.setVisibility (View.GONE);
	    	}
	    	else
	    	{
	    		playButton.setVisibility (View.VISIBLE);
	    	}
	    }

	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton) findViewById (R.id.pause);
	    }

	    if (pauseButton != null)
	    {
	    	if (playing)
	    	{
	    		pauseButton.setVisibility (View.VISIBLE);
	    	}
	    	else
	    	{
	    		pauseButton.setVisibility (View.GONE);
	    	}
	    }
	}

	/**
	 * Starts blinking the current time while playback is paused.
	 */
	private void startTitleBlink()
	{
		// Each BlinkTimer tick runs the runnable below, which flips the current time's visibility.
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	/**
	 * Stops blinking the current time and makes it visible again.
	 */
	private void stopTitleBlink()
	{
		// Both the timer and the time view must exist for anything to happen; the view is made
		// visible in case a tick left it hidden.
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility (View.VISIBLE);
		}
	}

	/**
	 * Builds the "listening to" text for sharing the given item.
	 * @param currentItem The item: its title, with album, artist and year
	 * in parentheses when present, and its URI if it is to be shared;
	 * or only its URI when it has no title.
	 * @return The "listening to" text.
	 */
	private String buildNowPlayingText (AudioItem currentItem)
	{
		// Example: title "T", album "A", artist "B" and no year give "T (A, B)". With only a
		// year "S" the result is "T (S)". isRemote appends a space and the URI. Without
		// a title the URI alone is used, and with neither the listening_to text gets an empty
		// argument.
		String meta = "";

		if (currentItem != null)
		{
			String itemTitle = currentItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				String itemAlbum = currentItem.album;
				String itemAuthor = currentItem.artist;
				String itemSubTitle = currentItem.year;

				boolean haveAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
				boolean haveAuthor = ((itemAuthor != null) && (itemAuthor.length() > 0));
				boolean haveSubTitle = ((itemSubTitle != null) && (itemSubTitle.length() > 0));

				if (haveAlbum || haveAuthor || haveSubTitle)
				{
					meta = itemTitle + " (";

					if (haveAlbum)
					{
						meta = meta + itemAlbum;

						if (haveAuthor)
						{
							meta = meta + ", " + itemAuthor;
						}

						if (haveSubTitle)
						{
							meta = meta + ", " + itemSubTitle;
						}
					}
					else if (haveAuthor)
					{
						meta = meta + itemAuthor;

						if (haveSubTitle)
						{
							meta = meta + ", " + itemSubTitle;
						}
					}
					else if (haveSubTitle)
					{
						meta = meta + itemSubTitle;
					}

					meta = meta + ")";
				}
				else
				{
					meta = itemTitle;
				}

				if (currentItem.isRemote())
				{
					if (meta.length() > 0)
					{
						meta = meta + " ";
					}

					meta = meta + currentItem.uri;
				}
			}
			else
			{
				String url = currentItem.uri;

				if ((url != null) && (url.length() > 0))
				{
					meta = currentItem.uri;
				}
			}
		}

		String nowPlayingText = getString (R.string.listening_to, meta);

		return (nowPlayingText);
	}

	/**
	 * Fills in the track info fields.
	 * @param item The \c AudioItem supplying the title and description.
	 * @param metadata The stream metadata, if any.
	 */
	private void populateTrackInfo (final AudioItem item, final TrackMetadata metadata)
	{
		// Without metadata, meaning null or the very object returned by TrackMetadata.empty(), the
		// title comes from the item and the stream status is empty.
		if ((metadata == null) || (metadata == TrackMetadata.empty()))
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String lineSeparator = System.getProperty ("line.separator");
			// With a non-empty stream title the dialog title becomes the item title, two line
			// breaks and the stream title.
			trackInfoTitle = ((metadata.getStreamTitle().length() > 0) ?
				item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title);

			// This local shadows the statusText field, which keeps the player title. The block has
			// five lines: online or offline, current and unique listeners, peak, maximum and
			// bitrate, with any non-zero online value counted as online.
			String statusText =
				getString (metadata.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + lineSeparator +
				getString (R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
				getString (R.string.metadata_peak_listeners,
					metadata.peakListeners) + lineSeparator +
				getString (R.string.metadata_max_listeners,
					metadata.maxListeners) + lineSeparator +
				getString (R.string.metadata_bitrate,
					metadata.bitrate);
			trackInfoShoutcast = statusText;
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void applyThemeColor (int toolbarTextColor)
	{
		// 0xffffffff is the same int as -1, which onCreate passes; then activeColor comes from the
		// toolbar theme's primary color, or keeps its previous value when no toolbar theme is set.
		if (toolbarTextColor == 0xffffffff)
		{
			// Derive the active colour from the toolbar theme, if there is one.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor =
					ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = toolbarTextColor;
		}

		// Use the same colour for inactive items, unless the toolbar theme gives one.
		inactiveColor = activeColor;

		// A toolbar theme, when present, derives inactiveColor from activeColor; otherwise the two
		// are equal.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor =
				ThemeUtils.getInactiveColor (ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Play, pause, prev, next and the text views take activeColor; shuffle and repeat start
		// with inactiveColor until updateShuffleIcon and updateRepeatIcon run.
		ImageView playImageButton = (ImageView) findViewById (R.id.play);
		if (playImageButton != null)
		{
			playImageButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageButton = (ImageView) findViewById (R.id.pause);
		if (pauseImageButton != null)
		{
			pauseImageButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById (R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor (activeColor);
		}

		TextView currentTimeTextView = (TextView) findViewById (R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor (activeColor);
		}

		ImageView prevButton = (ImageView) findViewById (R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById (R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById (R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById (R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById (R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor (activeColor);
		}
	}

	private boolean canWriteSettings()
	{
		// Below Build.VERSION_CODES.M there is no runtime check, and access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite (this));
		}
		else
		{
			return (true);
		}
	}

	private void setRingtoneFromItem (int index, int ringtoneType)
	{
		// Checks run in order: storage, playlist, valid index, live stream, phone. Success hands
		// the item, playlist folder and type to SetRingtoneService, whose RINGTONE_SET and ERROR
		// broadcasts SetRingtoneReceiver listens for.
		int errorId = 0;

		if (isExternalStorageReady())
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex (index) ? playlist.getItem (index) : null;
				if (item != null)
				{
					// Live streams are refused with a toast naming the sound type.
					if (item.type.isLiveStream())
					{
						Toast.makeText (this,
							getString (R.string.unable_to_set_live_stream,
								getRingtoneTypeName (ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					else if (hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
					{
						// Notification and alarm sounds are allowed without telephony; a ringtone
						// needs a phone.
						Intent setRingtoneService = new Intent (this, SetRingtoneService.class);
						setRingtoneService.putExtra ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneService.putExtra ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneService.putExtra ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService (setRingtoneService);
						return;
					}
					else
					{
						errorId = R.string.unable_to_set_ringtone_on_wifi;
					}
				}
				else
				{
					errorId = R.string.error_could_not_get_selected_item;
				}
			}
			else
			{
				errorId = R.string.error_no_playlist;
			}
		}
		else
		{
			errorId = R.string.unable_to_set_no_external_storage;
		}

		if (errorId != 0)
		{
			// Only the no-storage message takes the sound type's name as an argument.
			if (errorId != R.string.unable_to_set_no_external_storage)
			{
				Toast.makeText (this, errorId, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText (this,
					getString (errorId, getRingtoneTypeName (ringtoneType)),
					Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getRingtoneTypeName (int ringtoneType)
	{
		int resId;

		// Only the three RingtoneManager types used by the callers have names; anything else
		// throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			default:
			{
				throw (new IllegalArgumentException ("Invalid type: " + ringtoneType));
			}
		}

		return (getString (resId));
	}

	private void setCurrentTime (String text)
	{
		// Looked up lazily and cached; the blink runnable uses the same field.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText (text);
		}
	}

	private boolean isFileCached (final String filepath)
	{
		// Returns true only with a bound cache service, a non-empty name, and an existing file at
		// the path the service maps that name to.
		if (audioCacheService != null)
		{
			if ((filepath != null) && (filepath.length() > 0))
			{
				final String filename = audioCacheService.getFilePath (filepath);

				File file = new File (filename);
				if (file.exists())
				{
					return (true);
				}
			}
		}

		return (false);
	}

	private boolean isPlayingThisPlaylist()
	{
		// The gate for playback commands and service broadcasts: false when either side is missing
		// or matches finds the service holding another playlist.
		return ((audioService != null) && (playlist != null) &&
			playlist.matches (audioService.getPlaylist()));
	}

	private void playTrackAt (final int index)
	{
		// The cursor moves even when no service is connected, so the row changes but nothing
		// plays.
		if (playlist != null)
		{
			playlist.setCurrentIndex (index);
		}

		PlaylistAdapter playlistAdapter =
			(PlaylistAdapter) recyclerView.getAdapter();

		// The item comes from the adapter position; with a null adapter or item the method stops
		// here after the cursor update.
		AudioItem item =
			(playlistAdapter != null) ?
			(AudioItem) playlistAdapter.getItem (index) : null;
		if ((item != null) && (audioService != null))
		{
			// The service gets the activity playlist with auto-start off, then a play intent with
			// the index.
			audioService.setPlaylist (playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart (false);

			Intent intent =
				new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra ("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
			startService (intent);

			// Look the title view up again on the next update.
			titleView = null;

			// If the service is not bound, bind it here.
			// Otherwise, just update the UI.
			if (!serviceBound)
			{
				// After onStop the service is unbound, so playing a track binds it again with the
				// same intent; otherwise the UI is refreshed at once.
				serviceStarted = true;
				bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A single ParentChecker shared by all instances for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Mirrors the title text; saved across recreation and compared with the no-track text in
	 * several places.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection; most cache actions fall back to intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	/**
	 * Result of Playlist.isExpandable for this activity's arrays; chooses the manager path over
	 * the local build and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not from the notification, until an auto-play attempt clears it.
	 */
	private boolean autoPlayOnStart;
	private boolean configChanging;
	/**
	 * Replaced on load or expansion, and by the service's own instance when the two match.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the menu is created, or when the refresh entry is removed.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; kept across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; null when no fetch is pending.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch, cancelled by the progress dialog or onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by isNewHtml; volatile makes a write from any thread visible to the next read.
	 */
	volatile String lastBadHtml;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	int brandId = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Used until applyThemeColor sets both colors.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection, and serviceStarted marks a bind request in flight;
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Feature switches for the context-menu entries; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the blink, flipped on each tick.
	 */
	private boolean blinkHidden = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means no track was requested.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are reconciled; auto-play below may refresh
			// it again through playTrackAt.
			refreshPlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startTitleBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// When the service plays a version of this playlist, its instance replaces
					// ours so both share cursor and state; an unrelated service playlist is left
					// playing.
					if (playlist.matches (servicePlaylist))
					{
						// Use the instance the service is already playing.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart (false);

						final PlaylistAdapter playlistAdapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist (servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist gets ours, without starting playback.
					audioService.setPlaylist (playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart (false);
				}

				// Same requests and the same stopped or paused check as in refreshAdapter.
				// Whichever of the two runs first clears the flags, so the track is started once.
				final boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.matches (audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt (autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
					{
						playTrackAt (0);
					}
					autoPlayOnStart = false;
				}
			}

			// Icons are set now that the service can supply its modes.
			updateShuffleIcon (getShuffleMode());
			updateRepeatIcon (getRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder)
		{
			// Loads the shared cache index, then passes the activity's own cache file to
			// mergeAndDelete, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.load ("audio_cache.dat");
			audioCacheService.mergeAndDelete ("Audio71237_cache.dat");
		}

		@Override
		public void onServiceDisconnected (ComponentName name)
		{
			cacheServiceBound = false;
		}
	};

	// Toggles the visibility of the current time, making it blink.
	private BlinkTimer titleBlinker = new BlinkTimer (new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkHidden)
				{
					currentTimeView.setVisibility (View.VISIBLE);
				}
				else
				{
					// INVISIBLE keeps the view's space, so the layout does not shift while
					// blinking.
					currentTimeView.setVisibility (View.INVISIBLE);
				}

				blinkHidden = !blinkHidden;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			// Without a service or seek bar the chain simply ends.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.format (position));
					}
					else
					{
						seekBar.setProgress (position);
						setCurrentTime ("0:00");
					}

					// Reschedules only while playing, so the updates stop by themselves on pause
					// or stop.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed (progressRunnable, 1000L);
					}
				}
			}
		}
	};
}
