/*
 * Shows one screen's playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a per-track context menu. It binds to AudioService through
 * playbackConnection and follows the service through local broadcasts handled by
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio71223_PlaylistManager, whose results arrive through PlaylistManagerReceiver and
 * are handed to the service. Shuffle and repeat choices are stored in shared preferences. onStart
 * binds and registers the receivers, and onStop saves the playlist file, unbinds and unregisters
 * them, so the two calls must stay paired.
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

public class Audio71223 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//region Static Fields
	private static boolean sEnabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it about the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	//endregion Static Fields

	//region Constants
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * A context menu item id equal to this value goes straight to the superclass; any other item
	 * id is the playlist position of the row that opened the menu.
	 */
	private static final int IGNORE = -1;
	/**
	 * Group ids choose the context-menu action in onContextItemSelected. onCreateItemContextMenu
	 * adds only the ringtone, notification, alarm, share and track info groups; the caching groups
	 * are handled there as well.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHING_DOWNLOAD = 11;
	private static final int MENU_GROUP_CACHING_DOWNLOAD_SIMPLE = 12;
	private static final int MENU_GROUP_CACHING_CANCEL = 13;
	private static final int MENU_GROUP_CACHING_PLAY_IMMEDIATELY = 14;
	private static final int MENU_GROUP_CACHING_PLAY_DELAYED = 15;
	private static final int MENU_GROUP_CACHING_PAUSE = 16;
	private static final int MENU_GROUP_CACHING_STOP = 17;
	private static final int MENU_GROUP_CACHING_RESET = 18;
	private static final int MENU_GROUP_CACHING_REMOVE = 19;

	// Request codes used for the storage permission, one per sound type
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	//endregion Constants

	//region Fields
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; comparing it
	 * with R.string.no_track decides whether a later title may replace it.
	 */
	private String statusText;
	/**
	 * Set when playbackConnection connects and cleared in onDestroy; it is null until binding
	 * finishes, so nearly every use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection; while cacheService is null, download and delete requests go to
	 * AudioCacheService as startService intents instead of direct calls.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private TrackCacheSyncTask trackCacheSyncTask;
	/**
	 * Inflated once in onCreateDialog for the track info dialog, filled in onPrepareDialog and
	 * read for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The info fields hold the text of the track info dialog; they go into the instance state so
	 * the dialog can be rebuilt after the activity is recreated.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose track info is being fetched; it is saved under "GettingTrackInfo" so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL recorded by the stream info error callback and read by isNewUrl; volatile makes a write
	 * from any thread visible to later reads.
	 */
	volatile String lastTriedUrl;
	/**
	 * True when the tracks must be expanded by the playlist manager rather than built from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a first creation that did not come from a notification; it is cleared once the
	 * start-up autoplay decision has been made.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	// XML layout items
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, non-null only while refreshNeeded keeps it in the menu; expanding its
	 * action view serves as the busy indicator.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a startProgress call made before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	// Playlist and cache
	private Playlist currentPlaylist;
	private CacheSession cacheSession;

	// Playback screen controls and state
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app name, resolved once in onCreate and used for the fallback share text.
	 */
	int appId = -1;

	// Current state
	private int pendingType = -1;
	private int pendingTrackIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as white with alpha 0xdf until applyToolbarColors sets them from the theme
	 * or the toolbar swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested stops onStart from binding again while a bind is pending; onStop resets both
	 * flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Capability flags that decide which context-menu entries are offered and acted on.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareItem = true;
	/**
	 * Flipped on each blinker tick so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so the runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra on first creation; -1 when none is
	 * requested.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The binder must be a ServiceBinder; serviceRef.get() can yield null, which the
			// following checks allow for.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// The time label blinks while this screen's playlist is paused in the service.
			if((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			// If the service already holds a non-empty playlist that matches ours, its instance is
			// adopted because it carries the service's current index and state; if the service
			// holds nothing, our list is handed over. A non-empty, non-matching service playlist
			// is left untouched.
			if((currentPlaylist != null) && (audioService != null))
			{
				Playlist playlist = audioService.getPlaylist();

				if((playlist != null) && (playlist.size() != 0))
				{
					if(currentPlaylist.matches(playlist))
					{
						currentPlaylist = playlist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// Autoplay only starts when the service is idle or is paused on some other
				// playlist. Example: reopening the screen while this same playlist is paused gives
				// false, so the pause is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
				// An explicit track request wins over start-up autoplay; both flags are cleared
				// even when nothing plays, so each fires at most once.
				if(autoPlayTrack >= 0)
				{
					if(canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if(autoPlayOnStart)
				{
					if(canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, loads the shared cache index from audio_cache.dat and merges the entries kept in
	 * this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71223_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the current time view; stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so it stops by itself on
	 * pause or stop; refreshPlaybackUi schedules it again. A position of -1 means unknown and
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	//endregion Fields

	private String describeNowPlaying(AudioItem item)
	{
		// Builds "title (album, artist, year)" from the non-empty parts, appends the URI after a
		// space for remote items, falls back to the URI alone when there is no title, and wraps
		// the result in R.string.listening_to. Example: title "A", no album, artist "B", year
		// "2001" gives "A (B, 2001)".
		String trackInfo = "";

		if(item != null)
		{
			String title = item.title;

			if((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if(hasAlbum || hasArtist || hasYear)
				{
					String s;

					s = title + " (";

					if(hasAlbum)
					{
						s += album;

						if(hasArtist)
						{
							s += ", " + artist;
						}

						if(hasYear)
						{
							s += ", " + year;
						}
					}
					else if(hasArtist)
					{
						s += artist;

						if(hasYear)
						{
							s += ", " + year;
						}
					}
					else if(hasYear)
					{
						s += year;
					}

					s += ")";

					title = s;
				}

				// Remote items also carry their URI, so whoever receives the shared text can open
				// the stream.
				if(item.isRemote())
				{
					String url = item.uri;
					if((title != null) && (title.length() > 0))
					{
						title += " ";
					}

					title += url;
				}

				trackInfo = title;
			}
			else
			{
				String url = item.uri;

				if((url != null) && (url.length() > 0))
				{
					trackInfo = item.uri;
				}
			}
		}

		String listeningTo = getString(R.string.listening_to, trackInfo);
		return listeningTo;
	}

	/**
	 * The pending values are stored first because the rationale dialog and the permission callback
	 * finish later and read them from the fields. The type also becomes the permission request
	 * code, so onRequestPermissionsResult can tell which sound was asked for.
	 */
	private void setTypeAfterPermission(int type, int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale should be shown, the request is only made after
			// the user presses OK in the explanation dialog.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingType equals the type passed in, so the request code
								// matches the REQUEST_* constant.
								ActivityCompat.requestPermissions(Audio71223.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;
							}
							// The negative button shares this listener, so any button other than
							// OK drops the pending request.
							default:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else // Permission already granted
		{
			// With storage already allowed, the sound is set at once and the pending state is
			// cleared, since no callback will follow.
			switch(type)
			{
				case REQUEST_RINGTONE:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}

		return;
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on the button; back or a touch
	 * outside the dialog reaches the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the cache service for the path of the given key and checks that the file exists; it
	 * gives false when the cache service is not connected or the key is null or empty. The sync
	 * task passes the cache item's fileName here.
	 */
	private boolean isFileCached(String url)
	{
		boolean cached = false;

		if(cacheService != null)
		{
			if((url != null) && (url.length() > 0))
			{
				File file = new File(cacheService.getFilePath(url));

				cached = file.exists();
			}
		}

		return cached;
	}

	/**
	 * SHUFFLE only tints the current icon with the active color; every other mode resets the icon
	 * and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			switch(shuffleMode)
			{
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

		return;
	}

	/**
	 * The mode is applied to both our playlist and the service's, then stored under PLAYLIST_MODE
	 * with a synchronous commit. The service playlist is not shuffled again when it already has
	 * the same order as ours, for example when both are the same adopted instance just shuffled
	 * above. The toast appears only for a non-empty message; menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if(currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}

		Playlist playlist = null;

		if(audioService != null)
		{
			playlist = audioService.getPlaylist();
		}

		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = true;

				if(currentPlaylist != null)
				{
					if(playlist.hasSameOrder(currentPlaylist))
					{
						shuffle = false;
					}
				}

				if(shuffle)
				{
					playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}

		return;
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use different icons with the active tint; OFF and any other value
	 * show the plain repeat icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			switch(repeatMode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
							R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

		return;
	}

	/**
	 * The service, our playlist and the REPEAT_MODE preference all get the new mode, so the
	 * getters agree whichever source they read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}

		return;
	}

	/**
	 * The getters prefer the stored preferences, so the indicators show the saved choice rather
	 * than the playlist's own fields.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands a freshly loaded playlist to the service. When the service holds a different version
	 * of the same playlist, the index of the track it is playing is carried over so the right row
	 * stays marked. When the service holds an unrelated playlist, the method returns without
	 * replacing it.
	 */
	private void adoptPlaylist(Playlist playlist)
	{
		if(audioService != null)
		{
			if(playlist != null)
			{
				Playlist sourcePlaylist = audioService.getPlaylist();

				if(sourcePlaylist != null)
				{
					Playlist.prepare();

					if(!sourcePlaylist.isEqualTo(currentPlaylist))
					{
						if(!sourcePlaylist.matches(playlist))
						{
							return;
						}

						// Determine the current audio in the previously playing playlist
						int oldIndex = sourcePlaylist.getCurrentIndex();
						if(oldIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
						{
							AudioItem oldItem = audioService.getCurrentItem();
							if(oldItem != null)
							{
								oldIndex = playlist.indexOf(oldItem);
								if(oldIndex == -1)
								{
									oldIndex = playlist.indexOfUri(oldItem.uri);
								}
							}
							else
							{
								oldIndex = -1;
							}
						}

						// If it is in the newly loaded playlist adjust the current
						// audio index to point to the same one in the list
						if(playlist.isValidIndex(oldIndex))
						{
							playlist.setCurrentIndex(oldIndex);
						}
					}

					// Copies the service's playback state so the list can show it.
					playlist.playbackState = audioService.getState();
				}

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
			}
		}

		return;
	}

	/**
	 * Sets the current index even when nothing can play. Playback starts only when the adapter has
	 * an item at that index and the service is known; the play intent goes through startService so
	 * the service keeps running after unbinding. When not yet bound it binds with the same intent,
	 * otherwise the controls are refreshed now.
	 */
	private void playTrack(int trackIndex)
	{
		if(currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
						trackIndex);
				startService(playIntent);

				// Dropping the cached title view makes the next refresh look it up again and
				// accept the service's title.
				titleView = null;

				if(!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}

		return;
	}

	/**
	 * False for null and for the URL whose last stream info fetch failed, so that URL is not
	 * fetched again.
	 */
	private boolean isNewUrl(final String url)
	{
		return((url != null) && !url.equals(lastTriedUrl));
	}

	/**
	 * The OK button opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the pending request up from there.
	 */
	private void requestWriteSettingsAndSet(final int type, final int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse(
								"package:com.pridetia.quranaudiolengkap30juz"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					default:
					{
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});

		return;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index holds an item and the
	 * item is not a live stream, then hands the item, folder and type to SetRingtoneService. Every
	 * failed check shows a long toast and stops.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		boolean storageMounted = isExternalStorageMounted();

		if(storageMounted)
		{
			if(currentPlaylist != null)
			{
				AudioItem item = null;

				if(currentPlaylist.isValidIndex(trackIndex))
				{
					item = currentPlaylist.getItem(trackIndex);
				}

				boolean canContinue = true;

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						String toast = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type));

						Toast.makeText(this, toast, Toast.LENGTH_LONG).show();

						canContinue = false;
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					canContinue = false;
				}

				if(canContinue)
				{
					// Only ringtones need telephony; notification and alarm sounds are allowed on
					// devices without a phone.
					if(hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
					{
						// Forward a request to the SetRingtone service to create the sound
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						service.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
					else
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

		return;
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for any other value; the callers in this class pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		String name = "";
		int nameId = 0;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nameId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}

		name = getString(nameId);

		return name;
	}

	/**
	 * Ignores null and empty text; the shared Toast is created on first use.
	 */
	private void showToast(String text)
	{
		if((text != null) && (text.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}

		return;
	}

	/**
	 * Background pass over the shown playlist that brings cache records in line with the files on
	 * disk and with the service's playback. doInBackground returns a Boolean telling whether any
	 * record changed, and onPostExecute then redraws the list. The audio field must point at the
	 * activity before execute is called, because every step reads through it.
	 */
	final class TrackCacheSyncTask extends AsyncTask
	{
		//region Fields
		Audio71223 audio;
		//endregion Fields

		//region AsyncTask Overrides
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean result = false;

			if((audio.currentPlaylist != null) && (audio.cacheService != null))
			{
				// Both cache settings are read once per run.
				boolean useOfflineFiles = CacheSettings.isCacheEnabled();
				boolean advanceCaching = CacheSettings.isAutoDownloadEnabled();

				boolean downloaded;

				if(audio.audioService != null)
				{
					// This local shadows the field name; it is true when the shown playlist is the
					// service's. Otherwise currentItem is AudioItem.empty(), so no row counts as
					// current.
					boolean currentPlaylist = audio.currentPlaylist.matches(audio.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					boolean current;

					int count = audio.currentPlaylist.size();

					for(int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = audio.currentPlaylist.getItem(index);

						if(item != null)
						{
							String url = item.uri;

							current = item.isSameAs(currentItem);

							if(audio.cacheService.contains(url))
							{
								CacheItem cacheItem = audio.cacheService.getItem(url);

								// A record marked downloaded whose file is missing is unmarked.
								// With offline files turned off, downloaded stays false, so the
								// mark is always cleared.
								if(cacheItem.downloaded)
								{
									downloaded = false;

									if(useOfflineFiles)
									{
										downloaded = audio.isFileCached(cacheItem.fileName);
									}

									if(!downloaded)
									{
										audio.cacheService.setDownloaded(url, false);
										result = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									downloaded = false;

									if(useOfflineFiles)
									{
										downloaded = audio.isFileCached(cacheItem.fileName);
									}

									if(downloaded)
									{
										audio.cacheService.setDownloaded(url, true);
									}
									else
									{
										audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when auto-download is
								// enabled and the item is downloadable and not a live stream.
								if(advanceCaching && (state == CacheItem.CacheState.QUEUED))
								{
									if(item.isDownloadable())
									{
										if(!item.type.isLiveStream())
										{
											audio.cacheService.downloadSimple(item.uri);
										}
									}
								}
								else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if(!currentPlaylist || !current)
									{
										audio.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves it unchanged.
							if(currentPlaylist && current)
							{
								if(audio.audioService.isPlaying())
								{
									if(audio.audioService.isStreaming())
									{
										audio.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audio.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									result = true;
								}
								else if(audio.audioService.isPaused())
								{
									audio.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else // Not playing anything
				{
					// Without a service only the downloaded marks are reconciled; rows in any
					// other state are skipped.
					int count = audio.currentPlaylist.size();

					for(int index = 0; (index < count) && !isCancelled(); index++)
					{
						AudioItem item = audio.currentPlaylist.getItem(index);

						if(item != null)
						{
							String url = item.uri;
							if(audio.cacheService.contains(url))
							{
								CacheItem cacheItem = audio.cacheService.getItem(url);

								if(cacheItem.downloaded)
								{
									downloaded = false;

									if(useOfflineFiles)
									{
										downloaded = audio.isFileCached(cacheItem.fileName);
									}

									if(downloaded)
									{
										// Nothing changed for this row, so the loop moves on
										// without setting result.
										continue;
									}
									else
									{
										audio.cacheService.setDownloaded(url, false);
									}
								}
								else
								{
									switch(cacheItem.state)
									{
										case DOWNLOADED:
										{
											downloaded = false;

											if(useOfflineFiles)
											{
												downloaded = audio.isFileCached(cacheItem.fileName);
											}

											if(downloaded)
											{
												audio.cacheService.setDownloaded(url, true);
											}
											else
											{
												audio.cacheService.setStatus(url, CacheItem.CacheState.NONE);
											}

											break;
										}
										default:
										{
											// In a switch, continue moves to the next row of the
											// enclosing loop, skipping the result flag.
											continue;
										}
									}
								}

								result = true;
							}
						}
					}
				}
			}
			else if(audio.currentPlaylist != null)
			{
				AudioCacheService service = audio.cacheService;
			}

			return(result);
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// doInBackground always returns a Boolean, so the cast and unboxing hold.
			Boolean resultIndicator = (Boolean)result;

			if(!isCancelled())
			{
				if(resultIndicator)
				{
					if(audio.recyclerView != null)
					{
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

			return;
		}

		@Override
		protected final void onCancelled()
		{
			return;
		}
		//endregion AsyncTask Overrides
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		//region BroadcastReceiver Overrides
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// While the shown playlist is not the one the service plays, every broadcast is
			// ignored, so playback started from another screen does not change these controls.
			if(!isCurrentPlaylistActive())
			{
				return;
			}

			if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a name outside PlaybackState and for a null extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

				switch(state)
				{
					// A track about to start shows its title, shows the pause button and resets
					// the progress display.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						stopBlinking();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updateControls(true);
						stopBlinking();

						break;
					}
					// Paused shows the play button and blinks the elapsed time.
					case Paused:
					{
						updateControls(false);

						startBlinking();

						break;
					}
					case Stopped:
					{
						resetProgress();
						updateControls(false);
						stopBlinking();

						// If there is a status message on display and it is not simply No Track as the initial status,
						// clear the status message
						boolean clearMessage = false;
						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
							{
								clearMessage = true;
							}
						}

						if(clearMessage)
						{
							setTrackTitle("");
						}

						break;
					}
					default:
					{
						break;
					}
				}

				// The list is redrawn on every state change so the row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing extra counts as position 0.
					int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text shows the no-track string instead.
				if((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
				{
					// If there is a status message on display and it is not simply No Track as the initial status,
					// do not change the status
					if(statusText != null)
					{
						if(!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title slot; a null message is ignored.
				String text = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

				if(text != null)
				{
					setTrackTitle(text);
				}
			}

			return;
		}
		//endregion BroadcastReceiver Overrides
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		//region BroadcastReceiver Overrides
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
			{
			}

			return;
		}
		//endregion BroadcastReceiver Overrides
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests this screen sends to the playlist
	 * manager, and also its error reports.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		//region BroadcastReceiver Overrides
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, because afterwards matches would
				// compare against the new list. It is true when the service has no playlist or
				// plays the old version of ours, and false when the service is unknown.
				boolean currentPlaylist = true;

				if(audioService == null)
				{
					currentPlaylist = false;
				}
				else if(audioService.getPlaylist() != null)
				{
					if(!audioService.getPlaylist().matches(Audio71223.this.currentPlaylist))
					{
						currentPlaylist = false;
					}
				}

				// Modes are read before the swap so that the stored user choices override whatever
				// the loaded playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result back through a static slot rather than through the
				// broadcast.
				Playlist playlist = Audio71223_PlaylistManager.getCurrentPlaylist();

				if(playlist != null)
				{
					Audio71223.this.currentPlaylist = playlist;
					Audio71223.this.currentPlaylist.repeatMode = repeatMode;
					Audio71223.this.currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(Audio71223.this.currentPlaylist);
					refreshList();
					updateModeIndicators();
					// A loaded playlist is saved again here; the expand path skips this because
					// expandPlaylist asked the manager to save after expanding.
					savePlaylistFile();

					// The service gets the new list only when it had none or was playing the old
					// version of it.
					if(currentPlaylist)
					{
						audioService.setPlaylist(Audio71223.this.currentPlaylist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no usable saved file could be loaded, the playlist is expanded again from
				// the resource arrays.
				expandPlaylist();
			}
			else if("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylist = true;

				if(audioService == null)
				{
					currentPlaylist = false;
				}
				else if(audioService.getPlaylist() != null)
				{
					if(!audioService.getPlaylist().matches(Audio71223.this.currentPlaylist))
					{
						currentPlaylist = false;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio71223_PlaylistManager.getCurrentPlaylist();

				if(playlist != null)
				{
					Audio71223.this.currentPlaylist = playlist;
					Audio71223.this.currentPlaylist.repeatMode = repeatMode;
					Audio71223.this.currentPlaylist.shuffleMode = shuffleMode;
					adoptPlaylist(Audio71223.this.currentPlaylist);
					refreshList();
					updateModeIndicators();

					if(currentPlaylist)
					{
						audioService.setPlaylist(Audio71223.this.currentPlaylist);
						audioService.startIndex = 0;
					}
				}

				// Ends the busy indicator started by expandPlaylist, whether or not a playlist
				// came back.
				stopProgress();
			}
			else if("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				if(extra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

					// Only an expansion error stops the busy indicator; other statuses are ignored
					// here.
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							stopProgress();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}

			return;
		}
		//endregion BroadcastReceiver Overrides
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			return;
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as the -1 RecyclerView reports for a row that is no longer
		// bound, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();

		return;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position, which onContextItemSelected reads back. The
		// ringtone entry needs telephony as well as the flag.
		if((currentPlaylist != null) && (currentPlaylist.isValidIndex(position)))
		{
			AudioItem item = currentPlaylist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(canSetRingtone && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(canSetNotification)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(canSetAlarm)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(canShare)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}

		return;
	}

	/**
	 * When the menu does not exist yet, the request is recorded and onCreateOptionsMenu replays
	 * it.
	 */
	private void startProgress()
	{
		boolean pending = false;

		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			pending = true;
		}

		startProgressPending = pending;
	}

	private void stopProgress()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending = false;
	}

	/**
	 * With this playlist active in the service, the seek bar takes the track's duration and
	 * position, the title is synced, the progress updater is scheduled and seeking is wired up.
	 * Otherwise every control is reset to the no-track state and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		// Set up controls
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if((audioService != null) && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Sync track title with the title reported by the audio service
					if((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						String text = audioService.getNowPlayingText();

						setTrackTitle(text);
					}

					String time = "0:00";
					int position = audioService.getCurrentPosition();

					if(position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTime(time);

					int duration = audioService.getDuration();
					String totalTime;

					if(duration != -1)
					{
						totalTime = TimeFormatter.format(duration);
					}
					else
					{
						totalTime = "0:00";
					}

					setTotalTime(totalTime);

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Reinstalled on each refresh. User drags seek only while this playlist is active,
				// but the time label follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
																				boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isCurrentPlaylistActive())
								{
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						return;
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Shows pause while playing, play otherwise.
				updateControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updateControls(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		return;
	}

	/**
	 * The adapter is created once and only swapped to a new playlist later; the scroll position is
	 * restored before any start-up autoplay, which follows the same idle-or-other-playlist rule as
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio71223));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListScroll();

		if((currentPlaylist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a start-up request there is nothing more to do, and autoPlayOnStart
				// stays false.
				if(!autoPlayOnStart)
				{
					return;
				}

				boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot must be set before the
	 * service is started.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.action.SAVE", null,
				this, Audio71223_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71223_playlist.json");
		Audio71223_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * The view is looked up on first use; if it does not exist, the text is silently dropped.
	 */
	private void setTotalTime(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}

		return;
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so later checks still see
	 * the text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null)
		{
			titleView.setText(text);
		}

		return;
	}

	private void setCurrentTime(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}

		return;
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * The timer is stopped only when the time view exists, which is also the only case where a
	 * blink could have hidden it.
	 */
	private void stopBlinking()
	{
		if(blinker != null)
		{
			if(currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The pause button shows only while playing and this playlist is active; in every other case
	 * the play button shows.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean current = isPlaying && isCurrentPlaylistActive();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(current)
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
			if(current)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Places an empty playlist shell with this screen's id, modes and owner class in the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it to
	 * the playlist file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the busy
	 * indicator runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio71223_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio71223/playlist_496147_504518_71223";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio71223_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71223_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71223_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71223_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71223_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71223_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
		return;
	}

	/**
	 * True only when the service is known, a playlist is shown and the service's playlist matches
	 * it.
	 */
	private boolean isCurrentPlaylistActive()
	{
		boolean active = (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
		return active;
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return(canWrite);
	}

	/**
	 * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		boolean present = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return(present);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount gives false.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return(mounted);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		boolean enabled = true;

		return enabled;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrant, int primary)
	{
		// -1 marks that the swatch gave no vibrant color, so the controls keep their background.
		if(vibrant != -1)
		{
			swatchColor = vibrant;
			LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
			if(control != null)
			{
				control.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(primary);
	}

	/**
	 * A primary of -1 falls back to the toolbar theme's primary color; with no toolbar theme,
	 * activeColor keeps its previous value. The inactive color is derived from the theme when one
	 * exists and otherwise equals the active color.
	 */
	private void applyToolbarColors(int primary)
	{
		if(primary == -1)
		{
			// Take the color from the app's toolbar theme, if there is one
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = primary;
			}
		}
		else
		{
			activeColor = primary;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView control = (ImageView)findViewById(R.id.play);
		if(control != null)
		{
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView)findViewById(R.id.pause);
		if(control != null)
		{
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)
		{
			text.setTextColor(activeColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
		{
			text.setTextColor(activeColor);
		}

		control = (ImageView)findViewById(R.id.prev);
		if(control != null)
		{
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView)findViewById(R.id.next);
		if(control != null)
		{
			control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView)findViewById(R.id.indicator_shuffle);
		if(control != null)
		{
			control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView)findViewById(R.id.indicator_repeat);
		if(control != null)
		{
			control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);
		if(text != null)
		{
			text.setTextColor(activeColor);
		}

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Audio71223_activity_title);

		return title;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String type = "Audio";
		return type;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes the "material" key to the shared parentChecker.
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String getEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//region Overridable Events
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the controls stub is inflated before its buttons are looked up, saved
		// state is read before the intent, and the playlist is then built from resources,
		// requested from the manager, or left to work already in progress.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio71223_activity_title);

		// Set up the music controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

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

		ImageButton control = (ImageButton)findViewById(R.id.prev);
		if(control != null)
		{
			control.setOnClickListener(this);
		}

		control = (ImageButton)findViewById(R.id.next);
		if(control != null)
		{
			control.setOnClickListener(this);
		}

		control = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(control != null)
		{
			control.setOnClickListener(this);
		}

		control = (ImageButton)findViewById(R.id.indicator_repeat);
		if(control != null)
		{
			control.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the list's size, so fixed size lets RecyclerView skip relayout on
		// item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appId == -1)
		{
			appId = AppInfo.getAppNameResId(this);
		}

		boolean getTrackInfo = false;

		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			if(showingTrackInfo)
			{
				getTrackInfo = true;
			}

			lastTriedUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
			{
				getTrackInfo = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if(intent != null)
		{
			// Autoplay is honoured only on first creation, so a recreation after rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		// Skipped when the manager is already loading or expanding for this screen; its broadcast
		// will deliver the playlist.
		if(!Audio71223_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71223_track_types, R.array.Audio71223_track_files);
			if(!playlistExpandable) // Expand from resources now
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio71223/playlist_496147_504518_71223";
				expander = expander.fromResources(this, R.array.Audio71223_track_files,
						R.array.Audio71223_track_titles, R.array.Audio71223_track_descriptions,
						R.array.Audio71223_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				currentPlaylist = expander.build();
				refreshList();
			}
			else // Expand from file
			{
				refreshNeeded = true;

				// The age limit, 24 × 60 × 60 × 1000 = 86,400,000 ms, is passed to the manager; it
				// becomes 0 while track info is being shown or fetched.
				long maxAge = 24 * 60 * 60 * 1000L; // 24 hours

				if(showingTrackInfo || getTrackInfo)
				{
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
		}
		else // Already doing stuff
		{
			// After a recreation both flags were already restored from the saved state.
			if(savedInstanceState == null)
			{
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio71223_track_types, R.array.Audio71223_track_files);
				playlistExpandable = refreshNeeded;
			}

			// Resumes the busy indicator for an expansion started before this instance existed.
			if(Audio71223_PlaylistManager.isExpanding(this))
			{
				startProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// Theme colors apply now; onToolbarSwatchReady replaces them when the swatch arrives.
		applyToolbarColors(-1);

		return;
	}

	private void loadPlaylist(long interval)
	{
		Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.action.LOAD", null,
				this, Audio71223_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71223_playlist.json");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. Once the grant is
		// present, the pending request is retried through setTypeAfterPermission, which may still
		// ask for storage access; without the grant it is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingType != -1)
				{
					if(pendingTrackIndex != -1)
					{
						setTypeAfterPermission(pendingType, pendingTrackIndex);
					}
				}
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

		return;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
				case R.id.play:
				{
					// Play sends our playlist's current index, or 0 when no playlist is shown.
					if(audioService != null)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
								currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
								0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}

					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}
				case R.id.prev:
				{
					// When this playlist is active the service moves the track; otherwise only the
					// marked row moves and nothing plays.
					if(isCurrentPlaylistActive())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(prevIntent);
					}
					else
					{
						if(currentPlaylist != null)
						{
							currentPlaylist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}
				case R.id.next:
				{
					if(isCurrentPlaylistActive())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(nextIntent);
					}
					else
					{
						if(currentPlaylist != null)
						{
							currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							String message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}

					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggle shuffle state. Show a toast so the user knows what they did.
					Playlist.ShuffleMode shuffle = getShuffleMode();

					// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
					if(shuffle == Playlist.ShuffleMode.SEQUENTIAL)
					{
						String message = getString(R.string.audio_shuffle_is_on);

						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
					}
					else
					{
						String message = getString(R.string.audio_shuffle_is_off);

						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
					}

					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					String message;

					// Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to
					// OFF.
					switch(repeatMode)
					{
						case ALL_TRACKS:
						{
							message = getString(R.string.repeat_is_off);

							setRepeatMode(Playlist.RepeatMode.OFF, message);
							break;
						}
						case ONE_TRACK:
						{
							message = getString(R.string.repeating_all_songs);

							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
							break;
						}
						case OFF:
						{
							message = getString(R.string.repeating_current_song);

							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
							break;
						}
						default:
						{
							break;
						}
					}

					break;
				}
			}
		}

		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed;
		int position;

		consumed = true;
		// The item id is the row position stored by onCreateItemContextMenu.
		position = item.getItemId();

		if(position == IGNORE)
		{
			return(super.onContextItemSelected(item));
		}

		int groupId = item.getGroupId();

		switch(groupId)
		{
			case MENU_GROUP_ALARM_SOUND:
			{
				if(canSetAlarm)
				{
					// Setting a sound needs the write-settings grant first (API 23 and later) and
					// then storage access, which setTypeAfterPermission handles.
					if(canWriteSettings())
					{
						setTypeAfterPermission(REQUEST_ALARM, position);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_ALARM, position);
					}
				}

				break;
			}
			case MENU_GROUP_SHARE:
			{
				if(canShare)
				{
					Intent shareIntent = null;

					if(currentPlaylist != null)
					{
						AudioItem selectedItem = currentPlaylist.getItem(position);
						if(selectedItem != null)
						{
							// Falls back to the app name when the description comes back empty.
							String trackInfo = describeNowPlaying(selectedItem);
							if(trackInfo.length() == 0)
							{
								trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if(canSetNotification)
				{
					if(canWriteSettings())
					{
						setTypeAfterPermission(REQUEST_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_NOTIFICATION, position);
					}
				}

				break;
			}
			case MENU_GROUP_RINGTONE:
			{
				if(canSetRingtone)
				{
					if(canWriteSettings())
					{
						setTypeAfterPermission(REQUEST_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_RINGTONE, position);
					}
				}

				break;
			}
			case MENU_GROUP_TRACK_INFO:
			{
				if(currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);

					if(selectedItem != null)
					{
						// The progress dialog's preparation starts the fetch for pendingItem.
						pendingItem = selectedItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_DOWNLOAD:
			{
				if(currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);

					if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Builds a PendingIntent that plays the track after the download, carrying
						// the playlist id, the manager's action prefix, the title and a pending
						// load intent so the service can reload the playlist file. IdGenerator ids
						// keep the PendingIntents distinct.
						int intentId = IdGenerator.next();

						Playlist playlist = currentPlaylist;

						String title = selectedItem.title;

						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if(playlist != null)
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71223_PlaylistManager.getActionPrefix());
						if((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}

						Intent loadIntent = Audio71223_PlaylistManager.createLoadIntent(this, "Audio71223_playlist.json");
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this,
								intentId, playIntent, 0);
						if(pendingPlayIntent != null)
						{
							// A direct call when the cache service is bound, otherwise the same
							// request as a DOWNLOAD intent with autoplay.
							if(cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_DOWNLOAD_SIMPLE:
			{
				if(currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);

					if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if(cacheService == null)
						{
							Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadSimple(selectedItem.uri);
						}
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_CANCEL:
			{
				if((currentPlaylist != null) && (cacheService != null))
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);

					if(selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_PLAY_IMMEDIATELY:
			case MENU_GROUP_CACHING_PLAY_DELAYED:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case MENU_GROUP_CACHING_PAUSE:
			{
				// Pause and stop act only when our playlist is the service's and the position is
				// valid.
				if((audioService != null) && (currentPlaylist != null))
				{
					if(currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isValidIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_STOP:
			{
				if((audioService != null) && (currentPlaylist != null))
				{
					if(currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isValidIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}
			case MENU_GROUP_CACHING_RESET:
			{
				if((audioService != null) && (currentPlaylist != null))
				{
					boolean changed = false;

					// For the active playlist the track also rewinds to 0; in both branches the
					// stored progress for that URI is cleared.
					if(currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isValidIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if(cacheService != null)
						{
							cacheService.setProgress2(currentPlaylist.getUri(position), 0);
						}

						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress2(currentPlaylist.getUri(position), 0);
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
			}
			case MENU_GROUP_CACHING_REMOVE:
			{
				if(currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);

					if(selectedItem != null)
					{
						if(cacheService == null)
						{
							Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.delete(selectedItem.uri);
						}
					}
				}

				break;
			}
			default:
			{
				consumed = super.onContextItemSelected(item);
				break;
			}
		}

		return(consumed);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the action bar with its icon; otherwise it is removed.
		if(showShareItem)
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

		// The refresh action exists only when refreshNeeded; a start request recorded before the
		// menu existed is replayed now.
		if(refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressPending)
			{
				startProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean show = super.onCreateOptionsMenu(inflater, menu, false);
		return(show);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Marks the shuffle and repeat submenu entries that match the stored modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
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
				int checkedId = R.id.repeat_mode_off;

				switch(getRepeatMode())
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

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding so it can be restored when the new
				// list arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}

				break;
			}
			case R.id.repeat_mode_off:
			{
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if(currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}

				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}

				processed = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The shuffle entries leave processed false, so the superclass also sees the
				// selection.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share:
			{
				String listeningTo = "";

				// The share text prefers the service's now-playing title plus the URI for remote
				// items, then the shown playlist's current item, and finally the app name.
				if((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if((trackTitle != null) && (trackTitle.length() > 0))
					{
						if(!trackTitle.equals(getString(R.string.no_track)))
						{
							listeningTo = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null)
					{
						if(currentItem.isRemote())
						{
							String url = currentItem.uri;
							if((listeningTo != null) && (listeningTo.length() > 0))
							{
								listeningTo += " ";
							}

							listeningTo += url;
						}
					}
				}
				else if(currentPlaylist != null)
				{
					int index = currentPlaylist.getCurrentIndex();
					if(index != -1)
					{
						AudioItem currentItem = currentPlaylist.getCurrentItem();
						listeningTo = describeNowPlaying(currentItem);
					}
				}

				if(listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				processed = true;

				break;
			}
		}

		if(!processed)
		{
			processed = super.onOptionsItemSelected(item);
		}

		return(processed);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops it and discards the dialog, so the next
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
						return;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
						return;
					}
				}).create();

				break;
			}
		}

		return((dialog != null) ? dialog : super.onCreateDialog(id));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog boxToShowNow)
	{
		super.onPrepareDialog(id, boxToShowNow);

		switch(id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				// A live stream fetches stream metadata; an asset or any other item reads the
				// file's tags. When no item is pending, the progress dialog is removed in a later
				// message, since it is being shown during this call.
				final AudioItem item = pendingItem;

				if(item != null)
				{
					// Live streams fetch stream info unless this URL failed before; a page that is
					// no status line records the URL so it is not tried again.
					if(item.type.isLiveStream())
					{
						if(isNewUrl(item.uri))
						{
							pendingItem = item;

							StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
							{
								@Override
								public void onMetadata(TrackMetadata result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String uri, int code)
								{
									if((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_CONTENT_TYPE))
									{
										lastTriedUrl = uri;
									}
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// A URL that failed before is shown from the item alone with empty
						// metadata.
						showTrackInfo(item, TrackMetadata.empty());
						return;
					}

					pendingItem = item;

					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo result)
						{
							// Runs on the main thread: the file's tags fill artist, album and year.
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// Passing null resets every info field from the item, and the tags
							// then fill artist, album and year.
							setTrackInfo(item, null);
							if(result != null)
							{
								infoArtist = result.artist;
								infoAlbum = result.album;
								infoYear = result.year;
							}
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if(item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;

						try
						{
							String path = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "audio" and URI "a.mp3" open "audio/a.mp3".
							String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
							if((folder != null) && !"".equals(folder))
							{
								path = folder + "/" + path;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch(IOException ex)
						{
							ex.printStackTrace();

							metadataTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}

						return;
					}

					FileMetadataTask task = new FileMetadataTask(listener);
					metadataTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}

				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Each section's heading, divider and text are shown only when its field is
				// non-empty and hidden otherwise.
				if(showingTrackInfo)
				{
					if(trackInfoView != null)
					{
						TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(text != null)
						{
							String titleText;

							if((infoTitle != null) && (infoTitle.length() > 0))
							{
								titleText = infoTitle;
							}
							else
							{
								titleText = getString(R.string.track_has_no_title);
							}

							text.setText(titleText);
						}

						boolean visible;

						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if((infoArtist != null) && (infoArtist.length() > 0))
						{
							visible = true;

							if(artistHeadingView != null)
							{
								artistHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(artistLineView != null)
							{
								artistLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(artistText != null)
							{
								artistText.setText(infoArtist);
								artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							visible = false;

							if(artistHeadingView != null)
							{
								artistHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(artistLineView != null)
							{
								artistLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(artistText != null)
							{
								artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

						if((infoAlbum != null) && (infoAlbum.length() > 0))
						{
							visible = true;

							if(albumHeadingView != null)
							{
								albumHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(albumLineView != null)
							{
								albumLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(albumText != null)
							{
								albumText.setText(infoAlbum);
								albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							visible = false;

							if(albumHeadingView != null)
							{
								albumHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(albumLineView != null)
							{
								albumLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(albumText != null)
							{
								albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

						if((infoYear != null) && (infoYear.length() > 0))
						{
							visible = true;

							if(yearHeadingView != null)
							{
								yearHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(yearLineView != null)
							{
								yearLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(yearText != null)
							{
								yearText.setText(infoYear);
								yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							visible = false;

							if(yearHeadingView != null)
							{
								yearHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(yearLineView != null)
							{
								yearLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(yearText != null)
							{
								yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if((infoShoutcast != null) && (infoShoutcast.length() > 0))
						{
							visible = true;

							if(shoutcastHeadingView != null)
							{
								shoutcastHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(shoutcastLineView != null)
							{
								shoutcastLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(shoutcastText != null)
							{
								shoutcastText.setText(infoShoutcast);
								shoutcastText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							visible = false;

							if(shoutcastHeadingView != null)
							{
								shoutcastHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(shoutcastLineView != null)
							{
								shoutcastLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(shoutcastText != null)
							{
								shoutcastText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

						if((infoDescription != null) && (infoDescription.length() > 0))
						{
							visible = true;

							if(descriptionHeadingView != null)
							{
								descriptionHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(descriptionLineView != null)
							{
								descriptionLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(descriptionText != null)
							{
								descriptionText.setText(infoDescription);
								descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);

								final ScrollView message = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(message != null)
								{
									// Scrolling is posted so it runs after the dialog has been
									// laid out; an immediate scrollTo would have no height to
									// scroll.
									message.post(new Runnable()
									{
										@Override
										public final void run()
										{
											message.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						}
						else
						{
							visible = false;

							if(descriptionHeadingView != null)
							{
								descriptionHeadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(descriptionLineView != null)
							{
								descriptionLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
							}

							if(descriptionText != null)
							{
								descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						}
					}
				}

				break;
			}
		}

		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch so its callback does not show a dialog on a destroyed
		// activity.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		stopBlinking();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list position and current track each time the screen loses focus.
		saveListState();

		configChanging = false;

		return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the REQUEST_* type given by setTypeAfterPermission, and
		// pendingTrackIndex still holds the row.
		switch(requestCode)
		{
			case REQUEST_RINGTONE: // Permission request to set ringtone
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_NOTIFICATION: // Permission request to set notification sound
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case REQUEST_ALARM: // Permission request to set alarm sound
			{
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared for every code, whether the permission was granted or not.
		pendingType = -1;
		pendingTrackIndex = -1;

		return;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the screen, an EXPANDED status triggers a new expansion and a SAVED status
		// reloads the file with a one-day age limit.
		if(playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio71223_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000L; // 1 day
				loadPlaylist(maxAge);
			}
		}

		return;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastTriedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the info dialog is showing, since only then does
		// its view hold a meaningful position.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View message = trackInfoView.findViewById(R.id.scrollview);
				if(message != null)
				{
					infoScrollY = message.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is reread on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Set up bindings

		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent startIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so registrations never pile up.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the no-track state until the service connects and refreshes again.
		refreshPlaybackUi();

		return;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expanded playlist is written back unless the manager is already saving or expanding
		// it.
		if(playlistExpandable)
		{
			if(!Audio71223_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistFile();
			}
		}

		if(trackCacheSyncTask != null)
		{
			trackCacheSyncTask.cancel(true);
			trackCacheSyncTask = null;
		}

		if(serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopProgress();

		return;
	}
	//endregion Overridable Events

	//region Methods
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is stored; -1 (no row fully visible) becomes 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);

			if(state != null)
			{
				SharedPreferences.Editor editor = state.edit();

				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(currentPlaylist != null)
					{
						// The playback state name and current index are stored with the scroll
						// position in this activity's own preferences.
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

		return;
	}

	private void restoreListScroll()
	{
		// Scrolls to the stored row, or to 0 when none is stored.
		SharedPreferences state = getPreferences(MODE_PRIVATE);

		if(state != null)
		{
			int listIndex = state.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		return;
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the getPreferences file that holds the list
		// position.
		SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
		return(prefs);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// readSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks apply only if it returns null.
		do
		{
			mode = readSavedShuffleMode();
			if(mode != null)
			{
				break;
			}

			if(currentPlaylist != null)
			{
				mode = currentPlaylist.shuffleMode;
				break;
			}

			if(audioService != null)
			{
				mode = audioService.getShuffleMode();
				break;
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		while(false);

		return(mode);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			String modeValue = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored text is not a ShuffleMode name.
			mode = Playlist.ShuffleMode.valueOf(modeValue);
		}

		return(mode);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// As with shuffle, the stored value or OFF is returned unless the preferences are null.
		do
		{
			mode = readSavedRepeatMode();
			if(mode != null)
			{
				break;
			}

			if(currentPlaylist != null)
			{
				mode = currentPlaylist.repeatMode;
				break;
			}

			if(audioService != null)
			{
				mode = audioService.getRepeatMode();
				break;
			}

			mode = Playlist.RepeatMode.OFF;
		}
		while(false);

		return(mode);
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			String modeValue = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(modeValue);
		}

		return(mode);
	}
	//endregion Methods

	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast = "";

		// With real stream metadata, the title gets the stream title after a blank line, and the
		// status, listener counts, peak, maximum and bitrate are joined one per line. Otherwise
		// the plain item title is used. Artist, album and year always start empty and the
		// description comes from the item.
		if((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String ls = System.getProperty("line.separator");

			if(metadata.getStreamTitle().length() > 0)
			{
				infoTitle = item.title + ls + ls + metadata.getStreamTitle();
			}
			else
			{
				infoTitle = item.title;
			}

			String status;

			// Any non-zero online value counts as online.
			if(metadata.online != 0)
			{
				status = getString(R.string.metadata_status_online);
			}
			else
			{
				status = getString(R.string.metadata_status_offline);
			}

			String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);

			String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);

			String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);

			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

			shoutcast = status + ls + currentListeners + ls + peakListeners + ls + maxListeners + ls + bitrate;
		}
		else
		{
			infoTitle = item.title;
		}

		infoShoutcast = shoutcast;
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// The task state is cleared at once, while the dialog work is posted to the main-thread
		// handler so this can be called from a background callback.
		metadataTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);

					return;
				}
			});
		}

		return;
	}
}
