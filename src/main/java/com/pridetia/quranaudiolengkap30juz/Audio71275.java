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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the adapter's item click and
 * context menu callbacks, which is why refreshList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Audio71275 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	//
	// Member variables
	//

	private static boolean enabled = true;

	/**
	 * Static, so one instance is shared by every instance of this activity; it is only consulted
	 * by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Background color of the music controls
	private int toolbarColor;

	// Text last shown as the track title
	private String statusText;

	// Audio service components
	private AudioService audioService;
	/**
	 * Non-null exactly while the receiver is registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null. The same pattern holds for
	 * setRingtoneReceiver and playlistManagerReceiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set true and false by the cacheConnection callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects; the download and delete context menu actions fall back
	 * to sending intents to AudioCacheService when it is null, while cancel and progress reset
	 * need it bound.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled with interruption and cleared in onStop so a running sync stops working on this
	 * activity's playlist.
	 */
	private CacheSyncTask cacheSyncTask;

	// Track info dialog
	private View infoView;
	/**
	 * Vertical scroll of the track info dialog, taken from its scroll view in onSaveInstanceState,
	 * read back in onCreate, and applied in onPrepareDialog; showTrackInfo resets it to 0 for each
	 * newly fetched track.
	 */
	int infoScrollY;
	/**
	 * The info fields are what the track info dialog shows. applyTrackMetadata fills them and
	 * onSaveInstanceState stores them, so the dialog can be rebuilt with the same text after the
	 * activity is recreated.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose metadata is being fetched: set from the context menu before DIALOG_METADATA is
	 * shown, read by onPrepareDialog to choose a fetch task, and cleared by showTrackInfo, by
	 * cancelling the progress dialog and by onDestroy. It is saved as "GettingTrackInfo" so a
	 * fetch interrupted by recreation can be restarted.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it; showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile so a value written off the main thread is seen by the main thread. A live stream
	 * whose uri equals this value skips the stream metadata fetch and goes straight to empty
	 * metadata.
	 */
	volatile String lastBadHtmlUrl;

	/**
	 * True when the track resources need expanding by the playlist manager; it decides whether
	 * onCreate loads asynchronously, whether onRestart reloads, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; the first of
	 * onServiceConnected or refreshList that has both a playlist and a service consumes it and may
	 * start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Refresh menu and indicator
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshMenuItem has been found. It is saved across
	 * recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists, and saved
	 * across recreation.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancelling.
	 * onPrepareDialog only fills the dialog while it is true, and onCreate uses it to choose the
	 * max age passed to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist, null until built or loaded. It may be replaced by the service's own
	 * matching instance in onServiceConnected, or by the manager's instance when a load or
	 * expansion finishes, so most handlers test it for null first.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoader;

	// SeekBar, time views and track title
	private SeekBar seekBar;
	/**
	 * These view references are looked up lazily with findViewById and kept; onStop nulls
	 * trackTitleView and seekBar so the next lookup finds the current views, and playTrackAt nulls
	 * trackTitleView for the same reason.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Default title string resource ID
	int defaultTitleRes = -1;

	// Pending ringtone request
	private int pendingType = -1;
	/**
	 * With pendingType this holds a ringtone request while permission prompts are open.
	 * pendingType is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
	 * the storage permission request code; -1 in either means no request.
	 */
	private int pendingTrack = -1;

	// Current primary player type
	private PlayerType playerType = PlayerType.STREAM;

	// Toast for status messages
	private Toast toast = null;

	// Currently active color and inactive (greyed-out) color
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors are recomputed by applyThemeColors; the inactive one tints the shuffle and
	 * repeat indicators when their mode is off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// Service binders
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from issuing a second bindService while one is pending; onStop clears it
	 * together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;

	// Whether context menu items and share action are enabled
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Each flag gates one context menu entry in onCreateItemContextMenu and the matching case in
	 * onContextItemSelected; shareActionEnabled controls the share item in the options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// For the time blink animation
	private boolean blinkOn = false;

	/**
	 * A Handler built without a Looper uses the creating thread's Looper, here the main thread, so
	 * runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, -1 for none. When set it takes precedence
	 * over autoPlayPending and is consumed once, whether or not playback starts.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids for the managed dialogs: DIALOG_METADATA is the progress dialog shown while metadata
	 * loads, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_METADATA = 3;

	// For ringtone permission
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * On connection the activity reconciles its playlist with the service's, then runs any pending
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object; later steps still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the playlists are reconciled, using whatever playlist
			// the service held at connection time.
			updatePlayerState();
			isDebugLogging();

			// Start blinking if the current playlist is paused
			if((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				// A paused track from this playlist makes the current time blink, as the Paused
				// broadcast does.
				startTitleBlink();
			}

			if((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if((serviceList != null) && (serviceList.size() != 0))
				{
					// Take over the service's copy of the same playlist
					if(playlist.matches(serviceList))
					{
						// Adopting the service's instance means the activity and the service work
						// on one shared object from here on, so index and state changes made by
						// either are seen by both.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoStart(isAudioCacheEnabled());
						isAudioCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					// Service has empty playlist, so set it to ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(isAudioCacheEnabled());
				}
				isAudioCacheEnabled();

				// mayStart is true when the service is stopped, or paused on a different playlist.
				// Example: if the service is paused on this same playlist, samePlaylist is true
				// and mayStart is false, so the autoplay request is dropped instead of restarting
				// the user's paused track.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// Both autoplay markers are cleared whether or not playback started, so a launch's
				// autoplay is tried only once.
				if(autoPlayTrack >= 0)
				{
					if(mayStart)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					if(mayStart)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat indicators are redrawn now that the playlist may have been
			// swapped.
			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The shared cache file is loaded before the activity-specific file is handed to
			// mergeAndDelete.
			audioCacheService.load("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio71275_cache.dat");
			isAudioCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops the pending loader, which belongs to that
			// service.
			cacheBound = false;
			pendingLoader = null;
			isAudioCacheEnabled();
		}
	};

	// Toggles the current time view on and off while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// BlinkTimer runs this repeatedly; each run flips the current time view's visibility, so
		// while blinking it alternates visible and invisible. stopTitleBlink forces it back to
		// visible.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable()
	{
		// Updates the seek bar and current time from the service, then re-posts itself while the
		// service reports playing.
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position, which is shown as
					// 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// If still playing, request another update in about one second
					if(audioService.isPlaying())
					{
						// The next update is scheduled only while playing, so the chain ends on
						// pause or stop; updatePlayerState starts it again. When seekBar is null
						// nothing is rescheduled either.
						seekBar.postDelayed(Audio71275.this.progressUpdater, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	// Gets a description string for a track
	private String describeTrack(AudioItem item)
	{
		// Builds the share text: the title followed by whichever of album, artist and year exist
		// in parentheses, then the uri for remote items, all wrapped in the listening_to string.
		// Example: title "T", no album, artist "R", year "Y" gives "T (R, Y)". Without a title the
		// uri alone is used, whether or not the item is remote.
		String description = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				// Have a title for this track; add album, artist and year if present
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
				boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
				boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
				description = itemTitle;
				// The separators follow the parts present: with no album the list starts at the
				// artist, and with only a year it is just the year.
				if(hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					if (hasAlbum) {
						description += itemAlbum;
						if (hasArtist) {
							description += ", " + itemArtist;
						}
						if (hasYear) {
							description += ", " + itemYear;
						}
					}
					else
					{
						// No album
						if (hasArtist) {
							description += itemArtist;
							if (hasYear) {
								description += ", " + itemYear;
							}
						}
						else
						{
							if (hasYear) {
								description += itemYear;
							}
						}
					}
					description += ")";
				}

				// Append the track URL if it's shareable
				if (item.isRemote())
				{
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				// Untitled track; use track URL if we have one
				String uri = item.uri;
				if((uri != null) && (uri.length() > 0))
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Records the request, then makes sure storage can be written before setting the sound.
	 * Without permission the request stays pending and finishes in onRequestPermissionsResult or
	 * is dropped by the dialog; with it, the sound is set now and the request is cleared.
	 */
	private void setAsRingtoneWithPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrack = trackIndex;

		// Check to make sure we have permission to write
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation is due, the permission is requested only after
			// the user confirms the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Tell user requesting permission is for saving a file
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the menu group, so
								// onRequestPermissionsResult can map it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio71275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								return;

							// Declining clears the request so a later onActivityResult does not
							// resume it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Don't request permission
								pendingType = -1;
								pendingTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				}
				);
				return;
			}

			// Returns without clearing pendingTrack, because onRequestPermissionsResult reads it
			// to know which track to set.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// We have permission to write; type is the context menu group
		switch (type)
		{
			// Maps the context menu group to a RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm; any other value sets nothing.
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// Cleared after a direct attempt so no later callback repeats it.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; maxAgeMillis is passed
	 * through as an extra. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.action.LOAD", null, this, Audio71275_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71275_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Applies the metadata for an item so it can be displayed in the
	// track info dialog
	private void applyTrackMetadata(AudioItem item, TrackMetadata results)
	{
		// Fills the info fields from fetched metadata. The empty sentinel is tested by reference,
		// so TrackMetadata.empty() gives just the item title and a blank status. Otherwise the
		// title gets the stream title appended after a blank line, and the status lists online
		// state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
		// are always blanked, so the dialog hides those sections.
		String status;
		if((results != null) && (results != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			infoTitle = (results.getStreamTitle().length() > 0) ?
					item.title + lineSeparator + lineSeparator + results.getStreamTitle() :
					item.title;
			// Any nonzero online value counts as online.
			status = getString((results.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator;
			status += getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners) +
					lineSeparator;
			status += getString(R.string.metadata_peak_listeners, results.peakListeners) +
					lineSeparator;
			status += getString(R.string.metadata_max_listeners, results.maxListeners) +
					lineSeparator;
			status += getString(R.string.metadata_bitrate, results.bitrate);
		}
		else
		{
			infoTitle = item.title;
			status = "";
		}

		infoShoutcast = status;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	// Shows the track info dialog once metadata is ready
	void showTrackInfo(final AudioItem item, final TrackMetadata results)
	{
		// Clears the task and item at once so the cancel handler and onSaveInstanceState see no
		// fetch in progress; the dialog work is posted to the main thread because the metadata
		// tasks call in here with their results.
		metadataTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Close the progress dialog
					removeDialog(DIALOG_METADATA);

					// Apply metadata values to fields so saved state will work
					applyTrackMetadata(item, results);

					// Reset info scroll to top
					infoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfoUrl(item.uri);
				}
			}
			);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode show
	 * the plain shuffle icon tinted inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			int color;
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode under PLAYLIST_MODE for loadSavedShuffleMode, and shows the notice if one is
	 * given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notice)
	{
		// Set the current playlist's shuffle mode
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Update the service's playlist too
		Playlist serviceList;
		if(audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		else
		{
			serviceList = null;
		}
		if(serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when there is no local playlist or
			// hasSameOrder reports a different order from the local one.
			if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save playlist mode to preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored, so loadSavedShuffleMode can rebuild the value with
				// valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if((notice != null) && (notice.length() > 0))
		{
			showToast(notice);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
	 * repeat icon active; anything else the repeat icon inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int color;
			switch(repeatMode)
			{
			case OFF: // Not repeating
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK: // Repeating single track
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS: // Repeating all
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so playback follows the new mode, then the local playlist, the
	 * indicator and the REPEAT_MODE preference read by loadSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice)
	{
		// Set the player's repeat mode
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Update the current playlist's repeat mode
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save repeat mode to preferences
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if((notice != null) && (notice.length() > 0))
		{
			showToast(notice);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back press or touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing and the service holds this playlist; otherwise
	 * play shows. Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isPlayerStateUpdateEnabled()
	{
		return true;
	}

	/**
	 * Static with an explicit activity so CacheSyncTask can call it for its owner. False when the
	 * cache service is unbound or the name is null or empty; otherwise true only if the file
	 * exists at the path the service gives.
	 */
	private static boolean isFileCached(Audio71275 activity, String fileName)
	{
		return (activity.audioCacheService != null) &&
				(fileName != null) && (fileName.length() > 0) &&
				new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null url or one equal to lastBadHtmlUrl.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		return (url != null) && (!url.equals(lastBadHtmlUrl));
	}

	/**
	 * Records the request, then asks the user to allow writing system settings. Accepting opens
	 * the system screen, and onActivityResult resumes the request when the screen returns with
	 * REQUEST_CODE_WRITE_SETTINGS; declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package data uri makes the settings screen open on this app's entry.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						return;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		);
	}

	// Makes the service use the given playlist, keeping its current track
	private void attachPlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping its current track. If the service holds a
		// list equal to neither the current playlist nor newPlaylist, the method returns and
		// leaves the service alone. When called from the receivers, playlist already refers to
		// newPlaylist, so the equality test compares the service's list with the new one.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null)
			{
				Playlist.prepare();
				if(!serviceList.isEqualTo(playlist))
				{
					if(!serviceList.matches(newPlaylist))
					{
						return;
					}
					// Example: the service list's current index is 3 and its item 3 is the
					// service's current item, so newPlaylist's current index becomes 3. If the
					// index is -1 or the items differ, the current item is searched in
					// newPlaylist, first as an item, then by uri.
					int index = serviceList.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// A failed search leaves -1, which is not a valid index, so the new list keeps
					// its own current index.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the new list reflects whether the service is
				// playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen rather than queueing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isDebugLogging()
	{
		return false;
	}

	/**
	 * An argument of -1 means take the primary color of the toolbar theme; any other value is used
	 * directly. The inactive color is derived from the theme and the active color, or equals the
	 * active color when the theme attribute is missing. Shuffle and repeat start inactive here;
	 * updateShuffleIndicator and updateRepeatIndicator retint them for the current mode.
	 */
	private void applyThemeColors(int overrideColor)
	{
		if(overrideColor == -1)
		{
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		}
		else
		{
			// Override color when called from onToolbarSwatchReady
			activeColor = overrideColor;
		}

		inactiveColor = activeColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order, storage mounted, playlist present, valid item, not a live stream, and
	 * phone service for ringtones, each failure ending with a long toast. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				else
				{
					item = null;
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds skip this check; only the ringtone type needs
					// phone service.
					if (!isPhoneServiceAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// No phone service, so a ringtone can't be set
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	/**
	 * Moves the playlist's current index even when playback cannot start. Playback needs a
	 * non-null adapter item at the position and a service reference.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is looked up without a null check on recyclerView, so this needs onCreate to
		// have found it.
		if((((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null) && (audioService != null))
		{
			// Signal audio service to play track
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			// The service's auto-start is turned off because the play intent says which track to
			// play.
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			// When the service is not bound yet, the same intent is used to bind, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerState();
		}
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private static boolean isAudioCacheEnabled()
	{
		return false;
	}

	// For analytics
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int id;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(id);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so saved state and the comparisons
		// with no_track see the latest title.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Expands playlist
	private void expandPlaylist()
	{
		// A descriptor of the playlist is handed to the manager through its static
		// setCurrentPlaylist before the EXPAND intent is sent with the resource array ids; the
		// manager answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71275_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71275/playlist_496147_504518_71275";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71275_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71275_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71275_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71275_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71275_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71275_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh progress runs until the receiver calls hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time, with this as all three listeners, and afterwards only
	 * swaps its playlist. It then restores the scroll and runs any pending autoplay with the same
	 * rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71275));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// Start any pending autoplay
		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				// The track request is consumed even when playback did not start, and the
				// fall-through also clears autoPlayPending, so a track request replaces the plain
				// autoplay.
				autoPlayTrack = -1;
			}
			else
			{
				if(!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preference file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}

	// Gets the saved repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// A missing key already yields OFF from loadSavedRepeatMode, so the fallback below runs
		// only when getPlayerPrefs returns null.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		// If none, use playlist's or service's repeat mode
		if (repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Gets the saved shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		// As with repeat mode, a missing key yields SEQUENTIAL, so the fallback runs only without
		// a preferences object.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

		// If none, use playlist's or service's shuffle mode
		if (shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		return (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
				null;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPlayerPrefs();
		return (prefs != null) ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	// Restore list scroll position
	private void restoreListScroll()
	{
		// getPreferences uses this activity's own preference file, separate from getPlayerPrefs; a
		// missing listIndex scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	// Saves list scroll position
	private void saveListScroll()
	{
		// Stores the first fully visible row, or 0 when none is fully visible, so
		// restoreListScroll can return to it.
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					// If playlist is loaded, also save its playback state
					if (playlist != null)
					{
						// Alongside the scroll position, the playlist's playback state name and
						// current index are written to the same file.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// Resets progress display
	private void resetProgressDisplay()
	{
		// Also looks up the seek bar if onStop dropped it.
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True only when the service holds a playlist that matches ours. Most UI updates and
		// every service broadcast are gated on this.
		return ((audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Android M is where runtime WRITE_SETTINGS approval began; earlier versions report true.
	 */
	private boolean canWriteSystemSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) :
				true;
	}

	// Returns True if phone services are available, False otherwise
	private boolean isPhoneServiceAvailable()
	{
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes this false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Safe to call while already blinking; the Paused handlers call it without checking.
	 */
	private void startTitleBlink()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	// Return True if external storage is available, False otherwise
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows progress by expanding the refresh item's action view. Before the menu exists it only
	 * sets progressRunning, and onCreateOptionsMenu calls this again.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			// Menu hasn't been created yet; start the progress when it is
			progressRunning = true;
		}
	}

	/**
	 * Clears progressRunning even without a menu, so a later onCreateOptionsMenu does not restart
	 * progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	// Updates the seek bar, times and buttons from the audio service
	private void updatePlayerState()
	{
		// The seek bar is looked up afresh on every call because onStop drops the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// With the service on this playlist the controls show its track; otherwise everything
			// resets to an idle state.
			if((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// The seek bar's range is the track duration, so progress values are positions
					// in the same units.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing better is showing, so
					// text already set by broadcasts is kept.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if(position != -1)
					{
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying())
					{
						// Starts the once-a-second progress chain.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// Only the user's own drags seek the service, and only when it holds
							// this playlist; otherwise just the time label follows the thumb.
							if(isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Disable seek bar and reset time displays
			seekBar.setEnabled(false);
			// Idle state: disabled bar at 0, play button, 0:00 times, no_track title and no blink.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// Redraws the rows so none still shows a playing marker.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is passed to the manager through its static setter before the SAVE intent
	 * starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.action.SAVE", null, this, Audio71275_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71275_playlist.json");
		Audio71275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Redraws both indicators from the saved modes, with fallbacks when no preferences exist.
	 */
	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Stops the blink and leaves the current time visible
	private void stopTitleBlink()
	{
		// Requires the current time view; without it nothing is stopped.
		if((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row without a position, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id carries the track position;
	 * onContextItemSelected decodes both. Track info is offered only for a real item, and ringtone
	 * only when phone service exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is track info.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && isPhoneServiceAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio71275_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	/**
	 * Returning from the write settings screen: if permission was granted and a request is
	 * pending, it is resumed through setAsRingtoneWithPermission, which may still ask for storage
	 * permission; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSystemSettings())
			{
				if ((pendingType != -1) && (pendingTrack != -1))
				{
					setAsRingtoneWithPermission(pendingType, pendingTrack);
				}
			}
			else
			{
				// We can't write the setting
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the music control buttons to the service or, when the service is not on this
	 * playlist, to the local playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}

		int id = v.getId();
		// Play hands the local playlist to the service and asks it to play the playlist's current
		// index.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, index 0 is requested.
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// Previous goes through the service only when it is playing this playlist.
			if(isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				// Otherwise only the local index moves and the list is redrawn, so the highlight
				// moves without starting playback.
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
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null)
			{
				// MANUAL tells the playlist the user asked to advance.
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
		else if(id == R.id.indicator_shuffle)
		{
			// Toggle shuffle
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, using the saved mode as the
				// current one.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycle repeat mode
			switch(getRepeatMode())
			{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track position, so it goes to the superclass.
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info: the item is remembered and the progress dialog shown; onPrepareDialog then
		// starts the fetch for pendingItem.
		if(groupId == 6)
		{
			// Track info
			if(playlist != null)
			{
				AudioItem infoItem = playlist.getItem(itemId);
				if(infoItem != null)
				{
					// Must be set before showDialog, because onPrepareDialog reads it.
					pendingItem = infoItem;
					showDialog(DIALOG_METADATA);
				}
			}
			return true;
		}

		// Sound groups 1 to 3 need the system settings permission first, then storage permission
		// inside setAsRingtoneWithPermission, so the two prompts always come in that order.
		switch(groupId)
		{
			case 1:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSystemSettings())
					{
						setAsRingtoneWithPermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;

			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSystemSettings())
					{
						setAsRingtoneWithPermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;

			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSystemSettings())
					{
						setAsRingtoneWithPermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;

			case 4:
				if(shareMenuEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem shareItem = playlist.getItem(itemId);
						if(shareItem != null)
						{
							String description = describeTrack(shareItem);
							// describeTrack wraps its text in listening_to, and the app name is
							// used when the result is empty.
							String text = (description.length() == 0) ?
									getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes)) :
									description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download and play
				if(playlist != null)
				{
					// Download and play applies only to remote items that are not live streams.
					AudioItem downloadItem = playlist.getItem(itemId);
					if((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from being matched with
						// and replacing another pending play intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71275_PlaylistManager.getActionPrefix());
						if((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent that reloads this
						// playlist's saved file, together with the playlist id and the manager's
						// action prefix.
						Intent loadIntent = Audio71275_PlaylistManager.createLoadIntent(this, "Audio71275_playlist.json");
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(service != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is sent as an intent with the play PendingIntent for
							// autoplay.
							if(audioCacheService != null)
							{
								audioCacheService.download(downloadItem.uri, false, true, service);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download
				if(playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(itemId);
					if((downloadItem != null) && downloadItem.isRemote() && !downloadItem.type.isLiveStream())
					{
						// Download without autoplay, under the same remote and not-live
						// conditions, by direct call or intent.
						if(audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadSimple(downloadItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem cancelItem = playlist.getItem(itemId);
					if(cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen track.
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the chosen row is the service's current track on this
			// playlist.
			case 16:
				// Pause the current track
				if((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind the track to the start
				if((audioService != null) && (playlist != null))
				{
					// Rewind seeks the service to 0 when the row is its current track, and resets
					// the stored progress of that uri in the cache service; the list is redrawn
					// only if something changed.
					boolean changed = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if(audioCacheService != null)
					{
						// A row that is not playing can still have its stored progress reset,
						// which needs the cache service.
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if(playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(itemId);
					if(deleteItem != null)
					{
						// The delete is sent as an intent when the cache service is not bound.
						if(audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.delete(deleteItem.uri);
						}
					}
				}
				break;

			// Unknown groups go to the superclass; handled ones return true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71275_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; if inflation gives nothing, the stub
		// is hidden.
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated view keep the id set in the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Set click listeners
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView's own size does not depend on its contents, so changing the adapter
		// does not force a relayout of the list view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet resolved, so the app name resource is looked up once.
		if(defaultTitleRes == -1)
		{
			defaultTitleRes = AppInfo.getAppNameResId(this);
		}

		// Restore saved state
		boolean hadTrackInfo;
		if(savedInstanceState != null)
		{
			// The keys read here must match those written in onSaveInstanceState.
			hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hadTrackInfo;
			lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running when the activity was destroyed counts as showing track
			// info, which makes loadPlaylist below use a max age of 0.
			if(pendingItem != null)
			{
				hadTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service is bound.
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			hadTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null)
		{
			// The launch extra is honoured only on a fresh start, so a rotation does not replay
			// the track.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Autoplay is armed only on a fresh start not launched from a notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and only the flags and the refresh indicator are set here.
		if(!Audio71275_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71275_track_types, R.array.Audio71275_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is one day; 0 is passed while track info is showing or being
				// fetched.
				loadPlaylist((!showingTrackInfo && !hadTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist directly from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				expander.id = "Audio71275/playlist_496147_504518_71275";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio71275_track_files,
						R.array.Audio71275_track_titles, R.array.Audio71275_track_descriptions,
						R.array.Audio71275_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				// The saved shuffle and repeat modes are applied before build.
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio71275_track_types, R.array.Audio71275_track_files);
			}
			if(Audio71275_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks for the theme colors; onToolbarSwatchReady calls this again later with an accent
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in infoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface di, int which)
					{
						// Leaving the dialog clears the flag, so onSaveInstanceState no longer
						// records it as showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_METADATA:
			{
				// An indeterminate progress dialog is shown while metadata loads.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling stops the fetch and removes the dialog so it is built afresh
						// next time; with no task running, cancelling leaves those fields
						// unchanged.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_METADATA);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed when sharing is
		// off.
		if(shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and progress requested earlier
		// starts now that the item exists.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressRunning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Final setup is left to the superclass's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Ads are loaded again into the content ad layout after a delayed load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled with interruption and the service reference dropped, so
		// pending callbacks find no service.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		stopTitleBlink();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			// Always reports no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Refresh saves the scroll position first, so refreshList can restore it once the
			// expanded playlist arrives.
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String description = "";
				// With a track in the service, the share text is its now-playing text, plus the
				// uri for remote items; otherwise the local current item is described.
				if((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isRemote())
					{
						if(description.length() > 0)
						{
							description = description + " ";
						}
						description = description + currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					description = describeTrack(playlist.getCurrentItem());
				}
				// Empty text falls back to listening_to with the app name.
				String text = (description.length() == 0) ?
						getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes)) :
						description;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			// Both shuffle items leave handled false, so the superclass also sees the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// Unhandled items go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save first visible item in list in preferences
		saveListScroll();
		// The scroll is saved on every pause, so restoreListScroll has it after a return or a
		// recreation.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each optional section (artist, album, year, status, description)
		// has a heading, a divider line and a text, shown only when its value is non-empty.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && (infoView != null))
			{
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					// An empty title shows track_has_no_title.
					titleText.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
				if((infoArtist != null) && (infoArtist.length() > 0))
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
				if((infoAlbum != null) && (infoAlbum.length() > 0))
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
				if((infoYear != null) && (infoYear.length() > 0))
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if((infoShoutcast != null) && (infoShoutcast.length() > 0))
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
				if((infoDescription != null) && (infoDescription.length() > 0))
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content; it is restored only when a description is shown.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
						// Returns early; later steps have nothing to add once the description is
						// shown.
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_METADATA)
		{
			// For the progress dialog, the fetch method depends on the item: stream metadata for
			// live streams, the asset file descriptor for assets, otherwise a file task on the
			// uri.
			final AudioItem infoItem = pendingItem;
			if(infoItem != null)
			{
				// A live stream whose url is lastBadHtmlUrl goes straight to empty metadata.
				if(infoItem.type.isLiveStream())
				{
					// Live stream: get metadata from the stream unless its page was bad last time
					if(isNewTrackInfoUrl(infoItem.uri))
					{
						pendingItem = infoItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Audio71275MetadataListener(this, infoItem));
						metadataTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfo(infoItem, TrackMetadata.empty());
					return;
				}

				// Each task gets a callback holding this activity and the item, which ends in
				// showTrackInfo.
				pendingItem = infoItem;
				TrackInfoCallback listener = new Audio71275TrackInfoLoadedCallback(this, infoItem);
				if(infoItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					metadataTask = assetTask;
					try
					{
						String uri = infoItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch(IOException e)
					{
						// If the asset cannot be opened, the dialog still appears, with empty
						// metadata, posted to the handler.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(infoItem, TrackMetadata.empty());
								}
							});
						}
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask(listener);
				metadataTask = fileTask;
				fileTask.execute(new String[]{infoItem.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// by a posted runnable.
			if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_METADATA);
					}
				});
			}
		}
	}

	/**
	 * Ticks the submenu items that match the saved modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				// OFF and any unknown mode tick repeat_mode_off.
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setAsRingtoneWithPermission and give the sound type; the
	 * track comes from pendingTrack.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code is the context menu group
		switch(requestCode)
		{
			case 1:
				// An empty grantResults array, as on an interrupted request, counts as denied.
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Any result clears the pending request.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * On returning to a stopped activity with an expandable playlist, the manager's status
	 * decides: EXPANDED expands again, SAVED reloads with a one-day max age, and other states do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio71275_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtmlUrl);

		// Save state of track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the dialog only while it is showing; otherwise the last stored
		// value is kept.
		if(showingTrackInfo && (infoView != null))
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service if necessary
		if(!serviceBound && !bindRequested)
		{
			// Binding starts the service if needed; the START action and PLAYER_TYPE 0 are sent
			// with the bind intent.
			bindRequested = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if(audioServiceReceiver == null)
		{
			// Player broadcasts are delivered through the local broadcast manager, so only
			// broadcasts sent inside this app arrive.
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

		// Register set ringtone receiver
		if(setRingtoneReceiver == null)
		{
			// Ringtone results from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register playlist manager receiver
		if(playlistManagerReceiver == null)
		{
			// Playlist manager results for this activity's playlist.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Controls are refreshed now in case the service was already bound.
		updatePlayerState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save playlist
		if(playlistExpandable && !Audio71275_PlaylistManager.isSavingOrExpanding(this))
		{
			// An expandable playlist is saved unless the manager is already saving or expanding.
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets bindRequested too, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister our broadcast receivers
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear stale views
		trackTitleView = null;
		// These views are looked up again after restart.
		seekBar = null;

		// The progress is stopped; onCreateOptionsMenu will not restart it because the flag is
		// cleared.
		hideRefreshAction();
	}

	/**
	 * A toolbarColor of -1 leaves the controls background unchanged; the accent color goes to
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		// Tint the media buttons container
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlsRoot = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsRoot != null)
			{
				controlsRoot.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The screen layout is audio_main.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Broadcast receiver for set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Broadcast receiver for playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Swaps in playlists delivered by the manager, requests expansion when no saved file
		 * exists, and clears the refresh progress on expansion errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True if the service was using the playlist we're replacing
				boolean serviceAttached = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				// The saved modes are read before the playlist is replaced and then applied to the
				// new one, so stored user choices win over the file's.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// The manager hands the result over through its static accessor rather than the
				// intent.
				Playlist loadedPlaylist = Audio71275_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Lets the service keep its current track in the new list before the list is
					// shown.
					attachPlaylist(playlist);

					refreshList();
					refreshModeIndicators();
					// A loaded playlist is written back at once.
					savePlaylist();

					// When the service had no playlist or the old one, it is switched to the new
					// instance again.
					if(serviceAttached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isPlayerStateUpdateEnabled();
					updatePlayerState();
					isDebugLogging();

					// Start blinking if the current playlist is paused
					if((audioService != null) && isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						// A paused track from this playlist resumes blinking.
						startTitleBlink();
					}
					isAudioCacheEnabled();
				}
				return;
			}

			// With no saved file, the playlist is expanded from the resource arrays.
			if("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist file doesn't exist, so expand it from resources
				expandPlaylist();
				return;
			}

			// Same swap as for a loaded playlist, without the save, and the refresh progress is
			// then stopped.
			if("com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceAttached = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio71275_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					attachPlaylist(playlist);

					refreshList();
					refreshModeIndicators();

					if(serviceAttached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAudioCacheEnabled();
				}

				hideRefreshAction();
				return;
			}

			// Only ERROR is acted on; a saved playlist needs no action.
			if(!"com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.Audio71275.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// PlaylistStatus.valueOf throws on an unknown status name; only
					// ERROR_EXPANDING stops the refresh progress.
					switch(PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							// Remove the refresh indicator
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Broadcast receiver for events from audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAudioCacheEnabled();
		}
	}

	// Broadcast receiver for events from audio player service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Mirrors player broadcasts onto the controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isCurrentPlaylistPlaying())
			{
				// Ignore broadcasts about other playlists
				return;
			}

			// Each playback state sets the buttons and blink; the list is then redrawn so row
			// indicators follow the state.
			if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

				switch(AudioService.PlaybackState.valueOf(stateName))
				{
				// Preparing shows the pause button and resets the position while the track loads.
				case Preparing:
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// The title is blanked on stop unless it already says no_track.
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					isPlayerStateUpdateEnabled();
					// A full refresh sets the duration and starts the progress updates.
					updatePlayerState();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;

				// Paused shows the play button and blinks the current time.
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;

				default:
					break;
				}

				// Update play/pause indicators in recycler view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek broadcasts move the bar and label together.
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				isDebugLogging();
				return;
			}

			if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked while the service is
				// stopped, unless no_track is already showing.
				if((status != null) && (status.length() != 0))
				{
					// Show nothing while stopped
					if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						status = "";
					}
				}
				else
				{
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
				return;
			}

			// ERROR broadcasts put their message in the title; TRACK_CHANGED needs no action.
			if(!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
					&& "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	// Syncs the cache states of the playlist's tracks
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before the task runs, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio71275 owner;

		// Returns True if anything changed
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reconciles each playlist item's cache record with
			// the files on disk, returning a Boolean that says whether any record changed.
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if((ownerPlaylist != null) && (owner.audioCacheService != null))
			{
				boolean fileCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheWhenIdle = CacheSettings.isAutoDownloadEnabled();
				// With the player active, item states also follow playback; without it only
				// downloaded flags are checked.
				if(owner.audioService != null)
				{
					// Audio service is active
					boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist, so no
					// item is taken for current.
					AudioItem currentItem = isPlayingPlaylist ?
							owner.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					// The loop stops early when the task is cancelled.
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(owner.audioCacheService.contains(url))
							{
								CacheItem cache = owner.audioCacheService.getItem(url);
								// A record marked downloaded is unmarked when caching is off or
								// its file is missing.
								if(cache.downloaded)
								{
									// Make sure the file is actually in the cache
									if(!(fileCacheEnabled && isFileCached(owner, cache.fileName)))
									{
										owner.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if(cache.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is resolved the other
									// way: the flag is set if the file exists, otherwise the state
									// becomes NONE.
									if(fileCacheEnabled && isFileCached(owner, cache.fileName))
									{
										owner.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cache.state;
								// Queued items start downloading when auto download is on, for
								// remote non-live items only.
								if(autoCacheWhenIdle && (state == CacheItem.CacheState.QUEUED))
								{
									if(item.isRemote() && !item.type.isLiveStream())
									{
										owner.audioCacheService.downloadSimple(item.uri);
									}
								}
								else if(((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!isPlayingPlaylist || !isCurrentItem))
								{
									// A playing or streaming mark on a track that is not the
									// service's current one becomes STOPPED.
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update current item if playing or paused
							if(isPlayingPlaylist && isCurrentItem)
							{
								// The current item gets STREAMING or PLAYING while playing, PAUSED
								// while paused, and is left alone otherwise.
								CacheItem.CacheState newState;
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!owner.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Audio service is not active
					int count = owner.playlist.size();
					// Without the player, only downloaded flags and DOWNLOADED states are
					// reconciled.
					changed = false;
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							String url = item.uri;
							if(owner.audioCacheService.contains(url))
							{
								CacheItem cache = owner.audioCacheService.getItem(url);
								if(cache.downloaded)
								{
									if(fileCacheEnabled && isFileCached(owner, cache.fileName))
									{
										continue;
									}
									owner.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if(cache.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(fileCacheEnabled && isFileCached(owner, cache.fileName))
									{
										owner.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}
			// Boxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when records changed and the task was not cancelled.
			if(!isCancelled() && changed && (owner.recyclerView != null))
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
