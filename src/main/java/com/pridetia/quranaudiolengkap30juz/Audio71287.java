/*
 * Runs an audio playlist screen that lists tracks, binds to AudioService and keeps the seek bar,
 * play and pause buttons, title and mode indicators in step with it through local broadcasts. The
 * playlist is built at once from four array resources, or loaded from a JSON file or expanded from
 * those resources by a playlist manager service that reports back to PlaylistManagerReceiver.
 * Shuffle and repeat modes are kept in app preferences and copied onto both the activity's and the
 * service's playlist. Context menu choices also set tracks as system sounds, share them, show
 * their metadata and drive downloads.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The main activity for the audio player.
 */
public class Audio71287 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                 PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * with the "material" appearance.
	 */
	private static AndromoActivity.ParentChecker appearanceHelper =
	      new AndromoActivity.ParentChecker();
	/**
	 * Keys in the app preferences that hold the enum name of the repeat and shuffle mode. They are
	 * read back with valueOf, so only names written by setRepeatMode and setShuffleMode may be
	 * stored there.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Key in this activity's own preferences (getPreferences) for the index of the first fully
	 * visible row, written by saveListPosition and read by restoreListPosition.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * File name for getSharedPreferences, so the modes are shared by every instance of this
	 * screen, unlike the list position, which uses the per-activity preferences.
	 */
	private static final String APP_PREFERENCES = "com.pridetia.quranaudiolengkap30juz.AudioActivity";
	/**
	 * Group ids, not item ids, of context menu entries: onContextItemSelected switches on the
	 * group id and uses the item id as the playlist row.
	 */
	private static final int CONTEXT_MENU_ITEM_PLAY_AUDIO = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESET = 18;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showDialog
	 * and removeDialog refer to them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes of the storage permission request. The same values double as the sound type
	 * code kept in pendingRequestCode, which setRingtoneWithPermission and
	 * onRequestPermissionsResult map to RingtoneManager types.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code of the system write-settings screen, recognised in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/** Name of the file that the playlist is saved in. */
	private static final String AUDIO_PLAYLIST_FILE = "Audio71287_playlist.json";
	/** Key of the playlist built from the track resources. */
	private static final String PLAYLIST_KEY = "Audio71287/playlist_496147_504518_71287";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the playlist manager as the maximum age of
	 * the saved playlist file.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	private int musicControlsColor;
	private String statusText;
	/**
	 * Set when the playback connection is made and cleared in onDestroy; almost every method
	 * checks it for null because the binding arrives some time after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Only assigned by cacheConnection; download and cache actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so its loop stops early and its onPostExecute skips the list
	 * refresh.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
	 * they are saved and restored with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched; while non-null, preparing the progress dialog starts
	 * a fetch. It is saved as a parcelable so a recreated activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml with a stream URI to decide whether stream info should be fetched;
	 * saved and restored with the instance state. volatile makes writes from any thread visible to
	 * the others.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the track resources are handed to the playlist manager rather than built in place;
	 * it decides whether the playlist is loaded on start and restart and saved on stop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; used once by either
	 * the service connection or refreshPlaylistView, whichever finds both a playlist and a service
	 * first.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the instance is retained across a configuration change and reset in onPause.
	 */
	private boolean retainingInstance;
	/** The RecyclerView that displays the playlist. */
	protected RecyclerView playlistView;
	/** The layout manager for the RecyclerView that displays the playlist. */
	protected LinearLayoutManager layoutManager;
	/**
	 * Exists only after onCreateOptionsMenu has run; progressPending remembers a request to show
	 * progress made before that, and needRefreshAction decides whether the refresh item is kept at
	 * all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list the screen shows. It may be swapped for the service's own matching playlist object,
	 * or for one loaded or expanded by the playlist manager.
	 */
	private Playlist playlist;
	private CacheSession connectedService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameResId = -1;
	/**
	 * Sound type code and row of a set-as-sound request that waits on a permission dialog, the
	 * permission result or the settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;
	private int highlightColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceStarted keeps onStart from binding twice before the connection callback has set
	 * serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Toggled by the blink runnable on each run, so successive runs alternate hiding and showing
	 * the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread, where dialogs
	 * must be shown.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra on a fresh
	 * creation only; -1 when there is none or after it has been used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles binding to AudioService: it stores the service, refreshes the controls, reconciles
	 * the two playlists and then carries out any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
	      @Override
	      public final void onServiceConnected(ComponentName name, IBinder service) {
	         // Track the service.
	         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
	         // Service is now bound.
	         serviceBound = true;
	         // The controls are refreshed before the playlists are reconciled, so they first
	         // reflect whatever the service is already doing.
	         refreshPlaybackUi();
	         if (audioService != null && isCurrentPlaylistActive()
	            	  && audioService.getState()
	            	     == AudioService.PlaybackState.Paused) {
	             // UI shows audio is paused, make sure title is blinking.
	             startTitleBlink();
	         }
	         // If the service holds a non-empty playlist that does not match, neither side is
	         // changed: the service keeps playing its own list while this screen shows the
	         // activity's.
	         if (playlist != null && audioService != null) {
	        	 Playlist audioServicePlaylist = audioService.getPlaylist();
	        	 // If the audio service doesn't have a playlist yet, give it
	        	 // the activity's playlist; if it has the same playlist, use
	        	 // the service's one.
	        	 if (audioServicePlaylist != null
	        			 && audioServicePlaylist.size() != 0) {
	        		 // Adopting the service's object means both sides share one current index and
	        		 // playback state; the adapter is pointed at it so the rows show the service's
	        		 // position.
	        		 if (playlist.matches(audioServicePlaylist)) {
	        			 playlist = audioServicePlaylist;
	        			 // Every place that hands a playlist to the service also resets startIndex
	        			 // to 0 and turns auto-start off.
	        			 audioService.startIndex = 0;
	        			 audioService.setAutoStart(false);
	        			 PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
	        			 if (adapter != null) {
	        				 adapter.setPlaylist(audioServicePlaylist);
	        			 }
	        		 }
	        	 } else {
	        		 audioService.setPlaylist(playlist);
	        		 audioService.startIndex = 0;
	        		 audioService.setAutoStart(false);
	        	 }
		         // An explicit track from the launching intent wins over plain auto-start. Both
		         // flags are cleared after one use, so a later rebind does not restart playback.
		         // As in refreshPlaylistView, playback starts only when the service is stopped, or
		         // paused on another playlist.
		         boolean audioServiceIsUsingPlaylist = playlist.matches(audioService.getPlaylist());
		         // Example: the service is paused on a different playlist, so mayPlay is true and
		         // the requested track starts; paused on this playlist it is false, so the user's
		         // pause is left alone.
		         boolean mayPlay = audioService.isStopped()
		        		 || (audioService.isPaused() && !audioServiceIsUsingPlaylist);
		         if (autoPlayTrack >= 0) {
		        	 if (mayPlay) {
		        		 playTrackAt(autoPlayTrack);
		        	 }
		        	 autoPlayTrack = -1;
		        	 autoPlayOnStart = false;
		         } else if (autoPlayOnStart) {
		        	 if (mayPlay) {
		        		 playTrackAt(0);
		        	 }
		        	 autoPlayOnStart = false;
		         }
	         }
	         // Make sure the current indicators reflect the stored modes.
	         updateModeIndicators();
	      }

	      @Override
	      public final void onServiceDisconnected(ComponentName name) {
	    	  // Only the flag is cleared; audioService keeps its last reference until onDestroy.
	    	  serviceBound = false;
	      }
	   };

	/**
	 * Holds the AudioCacheService once bound and loads its cache data: the shared file is loaded
	 * first, then this screen's own cache file is merged in and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
        	 audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	 cacheBound = true;
        	 audioCacheService.load("audio_cache.dat");
        	 audioCacheService.mergeAndDelete("Audio71287_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
   	         cacheBound = false;
   	         // Clearing connectedService here drops any session held for the cache service.
   	         connectedService = null;
         }
   };

	/**
	 * BlinkTimer runs the runnable while started; each run flips the current time view between
	 * visible and invisible. stopTitleBlink stops it and forces the view visible again.
	 */
	private BlinkTimer blinkController =
			new BlinkTimer(new Runnable() {
		               @Override
		               public final void run() {
		                       if (currentTimeView != null) {
		                    	   int visibility;
		                    	   if (blinkVisible) {
		                    		   visibility = View.VISIBLE;
		                    	   } else {
		                    		   visibility = View.INVISIBLE;
		                    	   }
		                    	   currentTimeView.setVisibility(visibility);
		                    	   blinkVisible = !blinkVisible;
		                       }
		               }
		          });

	/**
	 * Moves the seek bar and current time to the service's position, then reposts itself after
	 * 1000 ms while the service is playing. The chain ends when playback stops, the service is
	 * gone or seekBar has been cleared, as onStop does.
	 */
	private Runnable progressUpdater = new Runnable() {
	       @Override
	       public final void run() {
	           if (audioService == null) {
	               return;
	           }
	           if (seekBar != null) {
	             int progress = audioService.getCurrentPosition();
	             // A position of -1 means the service has none, so the time reads 0:00.
	             if (progress != -1) {
	               seekBar.setProgress(progress);
	               setCurrentTimeText(TimeFormatter.format(progress));
	             } else {
	               seekBar.setProgress(progress);
	               setCurrentTimeText("0:00");
	             }
	             // Post every second to update the time views while still
	             // playing.
	             if (audioService.isPlaying()) {
	           	   seekBar.postDelayed(progressUpdater, 1000L);
	             }
	           }
	       }
	};

	/**
	 * Builds the share text for a track. Example: title "T", no album, artist "Ar", year "Y" gives
	 * "T (Ar, Y)"; a remote track gets a space and its URI appended. Without a title only the URI
	 * is used, and the result is put into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
    	String msg = "";
    	if (item != null) {
	    	String title = item.title;
	    	// If track has a title, get it and any album, artist, year.
	        if (title != null && title.length() > 0) {
	           String album = item.album;
	           String artist = item.artist;
	           String year = item.year;
	           boolean hasAlbum = album != null && album.length() > 0;
	           boolean hasArtist = artist != null && artist.length() > 0;
	           boolean hasYear = year != null && year.length() > 0;
	           // If this has any additional meta data, append an opening parenthesis.
	           if (hasAlbum || hasArtist || hasYear) {
	        	   title += " (";
	           }
	           // If track has an album, append album.
	           if (hasAlbum) {
	        	   title += album;
	        	   // If track also has an artist, append artist.
  	        	   if (hasArtist) {
  	        		 title += ", " + artist;
  	        	   }
  	        	   // If track also has a year, append year.
          	       if (hasYear) {
          	         title += ", " + year;
          	       }
	           // If track doesn't have an album, but has an artist, append it.
	           } else if (hasArtist) {
        	     title += artist;
        		   // If track also has a year, append year.
        	       if (hasYear) {
        	         title += ", " + year;
        	       }
        	   // If track doesn't have an album or an artist, but has a year,
        	   // append it.
        	   } else if (hasYear) {
        		   title += year;
        	   }
	           // If this item has any additional meta data, append the closing
	           // parenthesis.
	           if (hasAlbum || hasArtist || hasYear) {
	             title += ")";
	           }
	           // Remote tracks get their URI appended after a space so a shared message points to
	           // the stream or file.
	           if (item.isRemote()) {
	    		  if (title.length() > 0) {
	    		    title += " ";
		      	  }
		      	  title += item.uri;
	           }
	           msg = title;
	        } else {
	           // If track has a URI, use it.
	           String uri = item.uri;
	           if (uri != null && uri.length() > 0) {
	        	   msg = item.uri;
	           }
	        }
    	}
    	return getString(R.string.listening_to, msg);
    }

	/**
	 * Sets the selected track as the requested sound type, asking for the
	 * external storage permission first if it hasn't been granted.
	 * @param type the permission request code of the sound type
	 * @param index the index of the item in the playlist
	 */
	private void setRingtoneWithPermission(int type, int index) {
		// The request is stored before anything else because the dialog buttons,
		// onRequestPermissionsResult and onActivityResult read it later, after this method has
		// returned.
		this.pendingRequestCode = type;
 		this.pendingTrackIndex = index;
		// Without storage permission the request waits; with it the sound is set at once and the
		// pending request is cleared.
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
            		  .shouldShowRequestPermissionRationale(this,
            		      Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// showPermissionDialog gives this listener to both buttons, so it switches on
            	// which: only the positive button asks for the permission, anything else drops the
            	// pending request.
            	DialogInterface.OnClickListener listener =
        		    new DialogInterface.OnClickListener() {
            		  @Override
            		  public final void onClick(DialogInterface dialog, int which) {
            			switch (which) {
            			case DialogInterface.BUTTON_NEGATIVE:
            				Audio71287.this.pendingRequestCode = -1;
            				Audio71287.this.pendingTrackIndex = -1;
            				break;
            			case DialogInterface.BUTTON_POSITIVE:
            				// The user accepted the explanation, so ask again.
            				ActivityCompat.requestPermissions(Audio71287.this,
    					         new String[] {
    				               Manifest.permission.WRITE_EXTERNAL_STORAGE },
    				         Audio71287.this.pendingRequestCode);
            				break;
            			default:
            				Audio71287.this.pendingRequestCode = -1;
            				Audio71287.this.pendingTrackIndex = -1;
            				break;
            			}
            		  }
            		};
            	// Dismissing the dialog with back or an outside tap also drops the pending
            	// request.
            	DialogInterface.OnCancelListener cancelListener =
            		new DialogInterface.OnCancelListener() {
            	          @Override
                          public final void onCancel(DialogInterface dialog) {
            		        Audio71287.this.pendingRequestCode = -1;
            		        Audio71287.this.pendingTrackIndex = -1;
                          }
                        };
            	// Explain first why this permission is needed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     listener, cancelListener);
            } else {
                // Directly ask for the permission.
                ActivityCompat
                    .requestPermissions(this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      type);
            }
		} else {
			// Maps the request code to its RingtoneManager type; an unknown code sets nothing but
			// still clears the pending request.
			int soundType;
			switch (type) {
		      case REQUEST_RINGTONE_PERMISSION:
		    	setAsSound(index, RingtoneManager.TYPE_RINGTONE);
		        break;
		      case REQUEST_NOTIFICATION_PERMISSION:
		    	soundType = RingtoneManager.TYPE_NOTIFICATION;
		        setAsSound(index, soundType);
		        break;
		      case REQUEST_ALARM_PERMISSION:
		    	soundType = RingtoneManager.TYPE_ALARM;
		    	setAsSound(index, soundType);
		        break;
		      default:
		    	break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age. It
	 * answers by broadcast: PLAYLIST_LOADED swaps in the list, and PLAYLIST_NOT_LOADED makes
	 * PlaylistManagerReceiver expand it from the resources instead.
	 */
	private void loadPlaylistIfStale(long refreshIntervalInMillisecs) {
		Intent intent = new Intent(
		      "com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.action.LOAD",
		      null, this, Audio71287_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
		      AUDIO_PLAYLIST_FILE);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
		      refreshIntervalInMillisecs);
		// Start PlaylistManager to load playlist.
		startService(intent);
	}

	/**
	 * Called when a metadata fetch finishes, or with TrackMetadata.empty() when none was made. The
	 * task and pending item are cleared first so the progress dialog's cancel handler finds
	 * nothing to cancel and a saved state does not restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			// Dialogs must be shown on the UI thread.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never appear together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String pageContent;
					// empty() is matched by reference, as it is the value passed when no fetch was
					// made or the asset could not be opened.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: an item titled "A" with stream title "B" gets "A", a blank
						// line, then "B"; with no stream title only "A" is used.
						trackInfoTitle = metadata.getStreamTitle().length() > 0
						      ? item.title + newLine + newLine + metadata.getStreamTitle()
						      : item.title;
						pageContent =
						      getString(metadata.online != 0
						            ? R.string.metadata_status_online
						            : R.string.metadata_status_offline)
						      + newLine
						      + getString(R.string.metadata_current_listeners,
						            metadata.currentListeners, metadata.uniqueListeners)
						      + newLine
						      + getString(R.string.metadata_peak_listeners,
						            metadata.peakListeners)
						      + newLine
						      + getString(R.string.metadata_max_listeners,
						            metadata.maxListeners)
						      + newLine
						      + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						pageContent = "";
					}
					trackInfoShoutcast = pageContent;
					// Only the stream section and the description are filled; artist, album and
					// year are blanked so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dim indicator color, SHUFFLE keeps the current icon
	 * and tints it with the highlight color, and any other value falls back to the dim tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator =
	      (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
           int color;
  	       switch (shuffleMode) {
  	         case SEQUENTIAL:
  	           indicator.setImageDrawable(getResources().getDrawable(
  	        		   R.drawable.ic_shuffle_black_24dp));
  	           color = indicatorColor;
  	           break;
  	         case SHUFFLE:
  	           color = highlightColor;
  	           break;
  	         default:
     	       indicator.setImageDrawable(getResources().getDrawable(
 	        		   R.drawable.ic_shuffle_black_24dp));
     	       indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
     	       return;
  	       }
  	       indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Updates the activity's playlist, the service's playlist, the indicator and the stored mode
	 * in that order, then shows the message if one is given; menu selections pass null and get no
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// If the player has a playlist, set its shuffle mode too.
		Playlist playerPlaylist = audioService != null
                                     ? audioService.getPlaylist()
                                     : null;
		// When the service shares the activity's playlist object, it was already shuffled above,
		// so the order check keeps it from being shuffled a second time.
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null
					       ? !playerPlaylist.hasSameOrder(playlist)
					       : true)) {
				// Only shuffle the player's playlist if it has different
				// tracks than the activity's playlist.
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
	    SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
           SharedPreferences.Editor editor = sharedPreferences.edit();
           if (editor != null) {
              // The enum name is stored so getStoredShuffleMode can turn it back with valueOf;
              // commit writes it before returning.
              editor.putString(PLAYLIST_MODE, shuffleMode.name());
              editor.commit();
           }
        }
        if (message != null && message.length() > 0) {
    		showToast(message);
        }
	}

    /**
     * OFF shows the repeat icon dim, ONE_TRACK shows the repeat-one icon highlighted and
     * ALL_TRACKS shows the repeat icon highlighted; any other value falls back to the dim repeat
     * icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	    ImageView indicator =
	          (ImageView) findViewById(R.id.indicator_repeat);
	    if (indicator != null) {
	       int color;
	       switch (repeatMode) {
	         case OFF:
	           indicator.setImageDrawable(getResources().getDrawable(
		        		   R.drawable.ic_repeat_black_24dp));
	           color = indicatorColor;
	           break;
	         case ONE_TRACK:
	           indicator.setImageDrawable(getResources().getDrawable(
	        		   R.drawable.ic_repeat_one_black_24dp));
	           color = highlightColor;
	           break;
	         case ALL_TRACKS:
	           indicator.setImageDrawable(getResources().getDrawable(
		        		   R.drawable.ic_repeat_black_24dp));
	           indicator.setColorFilter(
	        		   ThemeUtils.resolveColor(this, R.attr.colorPrimary));
	           color = highlightColor;
	           break;
	         default:
	            indicator.setImageDrawable(getResources().getDrawable(
			        		   R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	    	    return;
	       }
	       indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    }
	}

	/**
	 * The service is told through its setter while the activity's playlist field is set directly;
	 * both are then shown and stored, like setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		 if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
		 }
		 if (playlist != null) {
			playlist.repeatMode = repeatMode;
		 }
		 updateRepeatIndicator(repeatMode);
	     SharedPreferences sharedPreferences = getAppPreferences();
	     if (sharedPreferences != null) {
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        if (editor != null) {
	           editor.putString(REPEAT_MODE, repeatMode.name());
	           editor.commit();
	        }
	     }
	     if (message != null && message.length() > 0) {
	 		showToast(message);
	     }
	}

	/**
	 * The same click listener serves both buttons, so callers must switch on the button; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String info,
			                          DialogInterface.OnClickListener listener,
			                          DialogInterface.OnCancelListener dismissListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(info).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
		  .setOnCancelListener(dismissListener).create().show();
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only when the service is playing this
	 * activity's playlist, so playback of another playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentTrack = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
		   if (playingCurrentTrack) {
			   playButton.setVisibility(View.GONE);
		   } else {
			   playButton.setVisibility(View.VISIBLE);
		   }
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentTrack) {
		       pauseButton.setVisibility(View.VISIBLE);
		   } else {
			   pauseButton.setVisibility(View.GONE);
		   }
		}
	}

	/**
	 * False when the cache service is not connected or the name is empty; otherwise checks on disk
	 * the path the cache service gives for the name. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
		      && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI gives false; otherwise true unless it equals lastBad7Html. onPrepareDialog
	 * fetches stream info only when this is true.
	 */
	private boolean isNewHtml(String htmlPage) {
		return htmlPage != null && !htmlPage.equals(lastBad7Html);
	}

	/**
	 * Explains that the app needs permission to modify the system settings,
	 * and opens the settings screen if the user agrees.
	 */
	private void requestWriteSettingsAndSetRingtone(int type, int index) {
		// Stores the request, then explains why system settings must be changed. The positive
		// button opens the system's write-settings screen for this app, and onActivityResult
		// resumes the request once the app may write settings.
		this.pendingRequestCode = type;
		this.pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		      new DialogInterface.OnClickListener() {
		         @Override
		         public final void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		               case DialogInterface.BUTTON_NEGATIVE:
		                  Audio71287.this.pendingRequestCode = -1;
		                  Audio71287.this.pendingTrackIndex = -1;
		                  break;
		               case DialogInterface.BUTTON_POSITIVE:
		                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		                  intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
		                  Audio71287.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
		                  break;
		               default:
		                  Audio71287.this.pendingRequestCode = -1;
		                  Audio71287.this.pendingTrackIndex = -1;
		                  break;
		            }
		         }
		      }, new DialogInterface.OnCancelListener() {
		         @Override
		         public final void onCancel(DialogInterface dialog) {
		            Audio71287.this.pendingRequestCode = -1;
		            Audio71287.this.pendingTrackIndex = -1;
		         }
		      });
	}

	/**
	 * Gives the audio service the loaded playlist, keeping the service's
	 * current track if the playlists have the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a loaded or expanded playlist to the service. If the service holds a different
		// playlist that does not match the new one, it is left alone. Otherwise the new list
		// inherits the service's current track and playback state before it is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have already stored the new list in the playlist field, so this compares
				// the service's list with the new one; when equal no current track needs carrying
				// over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if it still points at the
					// item the service is playing; otherwise the item is looked up in the new
					// list.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
					      || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
					            audioService.getCurrentItem())) {
						// Look the current track up in the new playlist, first
						// by item and then by URI.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Example: the service plays an item that sits at row 4 of the new
							// list, so currentTrack becomes 4; if neither the item nor its URI is
							// found it stays -1 and the new list's index is not changed.
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The state is copied even when the playlists were equal, so the rows show whether
				// the track is playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages show nothing. The single Toast is reused with new text on each call.
	 */
	private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    	    if (toast != null) {
    	    	toast.setText(message);
    	    	toast.show();
    	    }
    	}
	}

	/**
	 * Sets the highlight color used by play, pause, previous, next, title and time views, and a
	 * dimmer indicator color for the shuffle and repeat buttons. -1 asks for the theme's primary
	 * color; if the theme has no toolbar_theme, the previous highlight is kept.
	 */
	private void applyColorTheme(int color) {
	    // If no color is given, take the default color from the theme.
	    if (color == -1) {
	      int resourceId =
	           ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	      if (resourceId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            highlightColor = color;
	      }
        } else {
        	highlightColor = color;
        }
		// Without a toolbar theme the indicator color simply equals the highlight; with one it is
		// the theme's inactive variant of it.
		indicatorColor = highlightColor;
	    int resourceId =
	    		ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (resourceId != 0) {
	       indicatorColor =
	            ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), highlightColor);
	    }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
        	iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
           iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
      	   tv.setTextColor(highlightColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
      	   tv.setTextColor(highlightColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
       	   iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
        	iv.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
        	iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
        	iv.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
      	   tv.setTextColor(highlightColor);
        }
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for ringtones only, that the device has phone service. The
	 * first failure shows a toast and stops; otherwise SetRingtoneService does the work and
	 * answers by broadcast.
	 */
	private void setAsSound(int index, int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(this,
			      getString(R.string.unable_to_set_no_external_storage,
			            getRingtoneTypeName(soundType)),
			      Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
	    // An invalid row leaves item null, which is reported the same way as a missing item.
	    if (playlist.isValidIndex(index)) {
		  item = playlist.getItem(index);
	    }
	    if (item == null) {
	    	Toast.makeText(this, R.string.error_could_not_get_selected_item,
	    	      Toast.LENGTH_LONG).show();
	    	return;
	    }
	    // Don't set track as sound if track is a stream.
	    if (item.type.isLiveStream()) {
	    	Toast.makeText(this,
	    	      getString(R.string.unable_to_set_live_stream,
	    	            getRingtoneTypeName(soundType)),
	    	      Toast.LENGTH_LONG).show();
	    	return;
	    }
	    // Example: a device whose phone type is PHONE_TYPE_NONE may still set notification and
	    // alarm sounds, but not a ringtone.
	    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
	    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	    	      Toast.LENGTH_LONG).show();
	    	return;
	    }
	    // Set selected track sound as default of requested sound type.
	    Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
		      playlist.folder);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
		      soundType);
		startService(intent);
	}

	/**
	 * The view is looked up on first use and kept; a layout without it makes this a no-op.
	 */
	private void setTotalTimeText(String msg) {
		if (totalTimeView == null) {
		    totalTimeView = (TextView) findViewById(R.id.time_total);
		}
	   	if (totalTimeView != null) {
	   		totalTimeView.setText(msg);
	   	}
	}

	/**
	 * Moves the current index, then plays the row only when an adapter can supply the track and
	 * the service is connected; otherwise just the index moves. The play request goes to the
	 * service as an intent carrying TRACK_INDEX.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The track is taken from the adapter, so this needs playlistView, which onCreate sets up.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null
		                  ? (AudioItem) adapter.getItem(position)
		                  : null;
		if (track != null && audioService != null) {
		  // Set the service's playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          // Start playing ...
          Intent serviceStartIntent =
                 new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
          serviceStartIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                      position);
          startService(serviceStartIntent);
          // Force looking up the title view again.
          trackTitleView = null;
	      // If not yet bound, binding with the same intent makes onServiceConnected refresh the
	      // controls later, so the refresh here is skipped.
	      if (!serviceBound) {
	         serviceStarted = true;
	         bindService(serviceStartIntent,
	                playbackConnection, Context.BIND_AUTO_CREATE);
	         return;
	      }
	      // Make sure the UI is synchronized with the current
	      // playlist, and service state.
	      refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String msg) {
		if (currentTimeView == null) {
		    currentTimeView = (TextView) findViewById(R.id.time_current);
		}
	   	if (currentTimeView != null) {
	   		currentTimeView.setText(msg);
	   	}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/** Returns a user readable name for the ringtone type. */
    private String getRingtoneTypeName(int soundType) {
      int stringResId;
      if (soundType != RingtoneManager.TYPE_ALARM) {
        switch (soundType) {
          case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
          case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
          default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
      } else {
        stringResId = R.string.alarm_sound;
      }
      return getString(stringResId);
    }

	/**
	 * statusText is recorded even when the view is missing, because it is saved across recreation
	 * and compared with the no_track text by the playback code.
	 */
	private void setTrackTitle(String text) {
   	   statusText = text;
	   if (trackTitleView == null) {
	     trackTitleView = (TextView) findViewById(R.id.track_title);
	   }
   	   if (trackTitleView != null) {
   		  trackTitleView.setText(text);
   	   }
	}

    /**
     * Replaces the playlist with one rebuilt from the track resources by the playlist manager. The
     * seeded playlist carries the id, source, stored modes and owner class, and the result arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
		      "com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.action.EXPAND",
		      null, getApplicationContext(),
		      Audio71287_PlaylistManager.class);
		// Store a new, empty playlist in the manager; it will be expanded
		// from the track resources.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Set before the service is started, so it is in place when the EXPAND intent is handled.
		Audio71287_PlaylistManager.setCurrentPlaylist(builder.build());
		// Set the parameters so that the manager will expand the list.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
		      R.array.Audio71287_track_files);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
		      R.array.Audio71287_track_titles);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		      R.array.Audio71287_track_descriptions);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		      R.array.Audio71287_track_types);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
		      AUDIO_PLAYLIST_FILE);
		// The manager also saves the expanded list to AUDIO_PLAYLIST_FILE, which is why the
		// PLAYLIST_EXPANDED handler does not save it again.
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		      true);
		startService(intent);
		// Show the refresh action item as in progress.
		showRefreshAction();
    }

	/**
	 * Refresh the visible list in the UI, and auto-play a track if one is
	 * pending.
	 */
	private void refreshPlaylistView() {
		// The adapter is created once; later calls only give it the new playlist, and the stored
		// scroll position is applied each time.
		if (playlistView == null) {
			return;
		}
		// Create adapter.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
				  new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71287));
		} else {
			// Adapter already exists, so set its playlist.
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// With no service or no playlist yet, the auto-play flags are left as they are, so
		// onServiceConnected can act on them once the binding arrives.
		if (playlist != null && audioService != null) {
		  if (this.autoPlayTrack >= 0) {
			  // Same rule as in onServiceConnected: play only if the service is stopped, or paused
			  // on some other playlist.
			  boolean audioServiceIsUsingPlaylist = playlist.matches(audioService.getPlaylist());
			  if (audioService.isStopped()
				  || (audioService.isPaused() && !audioServiceIsUsingPlaylist)) {
				  playTrackAt(autoPlayTrack);
			  }
			  autoPlayTrack = -1;
		  } else {
			  if (!autoPlayOnStart) {
				  return;
			  }
			  boolean audioServiceIsUsingPlaylist = playlist.matches(audioService.getPlaylist());
			  if (audioService.isStopped()
					|| (audioService.isPaused() && !audioServiceIsUsingPlaylist)) {
			      playTrackAt(0);
			  }
		  }
		  // Reached after any attempt, played or not, so auto-play happens at most once per
		  // creation.
		  autoPlayOnStart = false;
		}
	}

    /**
     * MODE_PRIVATE keeps the file private to the app.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(APP_PREFERENCES,
                                    Context.MODE_PRIVATE);
    }

    /**
     * getStoredRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * branches here run only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
	    Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a string that is not a constant name, which is
	 * why only enum names are written under this key.
	 */
	private Playlist.RepeatMode getStoredRepeatMode() {
	   SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String savedMode = sharedPreferences.getString(REPEAT_MODE,
				                           Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(savedMode);
		} else {
			return null;
		}
	}

	/**
	 * Same as getStoredRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getStoredShuffleMode() {
	   SharedPreferences sharedPreferences = getAppPreferences();
		if (sharedPreferences != null) {
			String savedMode = sharedPreferences.getString(PLAYLIST_MODE,
				                            Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(savedMode);
		} else {
			return null;
		}
    }

	/**
	 * With nothing saved the list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the list position (scroll position) and playlist state in the
	 * SharedPreferences object for this activity.
	 */
	private void saveListPosition() {
		// Example: with rows 3 to 9 fully visible, 3 is saved. An empty list or one with no fully
		// visible row gives NO_POSITION, which is saved as 0.
		if (layoutManager != null) {
			int index =
		        layoutManager.findFirstCompletelyVisibleItemPosition();
		    // If the list has no completely visible item, default to the
			// first item.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
		    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		    if (sharedPreferences != null) {
		    	SharedPreferences.Editor editor = sharedPreferences.edit();
		    	if (editor != null) {
		    		editor.putInt(LIST_INDEX, index);
	    			if (playlist != null) {
			    		// The playback state and current index are stored next to the scroll
			    		// position under their own keys.
			    		editor.putString("playerState", playlist.playbackState.name());
	    				editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
		    		editor.commit();
		    	}
		    }
		}
	}

	/**
	 * Looks the seek bar up if onStop has cleared it, then shows the start position.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when both sides exist and the service's playlist matches this one. Controls and
	 * broadcasts act on the service only when this holds.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null
				    && playlist != null
				    && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns whether the app may modify the system settings, which is
	 * always the case before Android 6.0.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Settings.System.canWrite reports the special write-settings permission that the user
        // grants on the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           return Settings.System.canWrite(this);
        } else {
        	 return true;
        }
    }

	/** Returns whether the device has phone service. */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        final TelephonyManager telephonyManager =
             (TelephonyManager)
               getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	private void startTitleBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount has a different state and gives false.
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

	/**
    * Show the refresh item as an action bar progress action view, or
    * remember to do so once the menu item exists.
    */
   private void showRefreshAction() {
        // onCreateOptionsMenu checks progressPending and calls this again once the item exists.
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	progressPending = false;
        } else {
        	progressPending = true;
        }
   }

	/**
    * Hide the refresh item as an action bar progress action view.
    */
	private void hideRefreshAction() {
      if (refreshMenuItem != null) {
    	  android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared even without a menu item, so a menu built later does not show progress for a
      // finished operation.
      progressPending = false;
    }

	 /**
	  * Brings every playback control in line with the service. When the service plays this
	  * playlist, the seek bar is enabled and set from its position and duration; otherwise all
	  * controls show "no track" and the rows are redrawn.
	  */
	 private void refreshPlaybackUi() {
		 // Looked up on every call because onStop clears the field.
		 seekBar = (SeekBar) findViewById(R.id.seekbar);
		 if (seekBar != null) {
		    if (audioService != null && isCurrentPlaylistActive()) {
		    	seekBar.setEnabled(true);
		    	if (audioService.hasTrack()) {
		            // Set up the seekbar to the current progress and duration.
		    		seekBar.setMax(audioService.getDuration());
		    		// The title is taken from the service only when none is shown or it reads "no
		    		// track", so text set by broadcasts is not overwritten.
		    		if (trackTitleView == null || statusText == null
		    				|| statusText.equals(getString(R.string.no_track))) {
		    		  setTrackTitle(audioService.getNowPlayingText());
		    		}
		    	    int progress = audioService.getCurrentPosition();
		    		String msg;
		    		if (progress != -1) {
		    		 seekBar.setProgress(progress);
		    		 msg = TimeFormatter.format(progress);
		    		} else {
		    	     seekBar.setProgress(0);
		    		 msg = "0:00";
		    		}
		    		setCurrentTimeText(msg);
		    		progress = audioService.getDuration();
		    		setTotalTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
		    		// Starts the once-a-second progress updates, which repost themselves while
		    		// playing.
		    		if (audioService.isPlaying()) {
          	          seekBar.postDelayed(progressUpdater, 1000L);
		    		}
		    	} else {
		    		seekBar.setProgress(0);
		    	}
		    	seekBar.setOnSeekBarChangeListener(
		    		new SeekBar.OnSeekBarChangeListener() {
		    	                   @Override
		    	                   public final void onProgressChanged(SeekBar seekbar,
		    	                         int progress, boolean fromUser) {
		    	                	  // Only changes made by the user seek, and only while this
		    	                	  // playlist is still the service's; the time text follows the
		    	                	  // thumb in either case.
		    	                	  if (fromUser && audioService != null) {
		    	                		if (isCurrentPlaylistActive()) {
		    	                	      audioService.seekTo(progress);
		    	                		}
		    	                	    setCurrentTimeText(TimeFormatter.format(progress));
		    	                	  }
		    	                   }

		    	                   @Override
		    	                   public final void onStartTrackingTouch(SeekBar seekbar) {
		    	                   }

		    	                   @Override
		    	                   public final void onStopTrackingTouch(SeekBar seekbar) {
		    	                   }
		    	                 });
		    	updatePlayPauseButtons(audioService.isPlaying());
		   } else {
			  seekBar.setEnabled(false);
		   	  seekBar.setProgress(0);
		   	  updatePlayPauseButtons(false);
		   	  setCurrentTimeText("0:00");
		   	  setTotalTimeText("0:00");
		   	  setTrackTitle(getString(R.string.no_track));
		   	  stopTitleBlink();
		   	  RecyclerView.Adapter adapter = playlistView.getAdapter();
			  if (adapter != null) {
				 adapter.notifyDataSetChanged();
			  }
		    }
		 }
	 }

	 /**
	  * The playlist is handed to the manager through its static current playlist, then the SAVE
	  * intent writes it to AUDIO_PLAYLIST_FILE.
	  */
	 private void savePlaylistToFile() {
	      Intent intent =
	    	  new Intent("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.action.SAVE",
		                 null, this,
		                 Audio71287_PlaylistManager.class);
	      intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
	    		 AUDIO_PLAYLIST_FILE);
	      Audio71287_PlaylistManager.setCurrentPlaylist(playlist);
	      // Start PlaylistManager to save playlist.
	      startService(intent);
    }

	/**
	 * The modes come from preferences first, with the playlist and service as fallbacks.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Needs the time view; forcing it visible keeps it from being left hidden mid-blink.
	 */
	private void stopTitleBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu for a valid row. Each entry uses a group id for the action and the row
	 * as its item id, so onContextItemSelected gets the row back. Track info needs a track; the
	 * ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	   if (playlist != null && playlist.isValidIndex(position)) {
	      AudioItem track = playlist.getItem(position);
	      if (track != null) {
	    	 menu.setHeaderTitle(track.title);
	    	 menu.add(6, position, Menu.NONE,
				   R.string.audio_context_menu_track_info);
	      } else {
	    	 menu.setHeaderTitle(R.string.audio_context_menu_title);
	      }
	      if (ringtoneMenuEnabled && hasPhoneService()) {
	    	 menu.add(1, position, Menu.NONE,
			   R.string.audio_context_menu_ringtone);
	      }
	      if (notificationMenuEnabled) {
	         menu.add(2, position, Menu.NONE,
		            R.string.audio_context_menu_notification_sound);
	      }
	      if (alarmMenuEnabled) {
	     	 menu.add(3, position, Menu.NONE,
		     R.string.audio_context_menu_alarm_sound);
          }
	      if (shareMenuEnabled) {
	         menu.add(4, position, Menu.NONE,
	     		      R.string.audio_context_menu_share);
          }
	   }
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio71287_activity_title);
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
		return getResources()
		      .getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" appearance.
		return appearanceHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called after the write-settings screen. If the app may now write settings and a request is
	 * pending, it goes on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set; a request cleared by a dialog in the meantime is not
				// resumed.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop become intents to the
	 * service; previous and next move the service only when it plays this playlist, else just the
	 * activity's list position.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the activity's playlist to the service and starts its current row, or
				// row 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
				      audioService.getClass());
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
				      playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
				      audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
				      audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
				      audioService.getClass()));
				return;
			}
			// Without the service on this playlist, only the highlighted row moves and nothing
			// starts playing.
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null, this,
				      audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
				      getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
			      getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					      getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					      getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
					      getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles the row context menu. The item id is the row and the group id the action; an item id
	 * of -1 did not come from a row menu and goes to the superclass, as do unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the progress dialog; onPrepareDialog starts
		// the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingTrackInfoItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Groups 1 to 3 take one of two paths: with write-settings access the storage
					// permission step comes next, without it the settings screen is shown first.
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_RINGTONE_PERMISSION, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_NOTIFICATION_PERMISSION, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, itemId);
					} else {
						requestWriteSettingsAndSetRingtone(REQUEST_ALARM_PERMISSION, itemId);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// The share text is built from the row's own metadata, falling back to
							// the app name if it is empty.
							String text = buildNowPlayingText(track);
							String shareText = text.length() == 0
							      ? getString(R.string.listening_to,
							            AppInfo.getAppName(this, appNameResId))
							      : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
							      Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Downloads the track and plays it when done. A PLAY intent with the row, playlist id,
			// manager prefix, title and a pending reload of the playlist file is wrapped in a
			// PendingIntent handed to the download.
			case 11:
				// Download the track and play it once downloaded.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// A fresh request code per download keeps pending intents for different
						// tracks apart, since PendingIntent ignores extras when matching existing
						// ones.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
						      null, this, AudioService.class);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
							      currentPlaylist.id);
						}
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
						      Audio71287_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
						}
						Intent loadIntent = Audio71287_PlaylistManager.createLoadIntent(this,
						      AUDIO_PLAYLIST_FILE);
						playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
						      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
						      playIntent, 0);
						if (autoPlayIntent != null) {
							// Without a bound cache service the download is requested by starting
							// AudioCacheService with an intent that carries the same pending
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
								      "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
								      null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
								      track.uri);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
								      true);
								downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
								      autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							      Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download: through the bound cache service if present, otherwise by intent with
			// AUTOPLAY false.
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
							      "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
							      null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
							      track.uri);
							downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
							      false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadSimple(track.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
			case CONTEXT_MENU_ITEM_PLAY_AUDIO:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the row is the current track of the service's
			// playlist; other rows are ignored.
			case CONTEXT_MENU_ITEM_PAUSE:
				if (audioService != null && playlist != null
				      && playlist.matches(audioService.getPlaylist())
				      && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
					      audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_ITEM_STOP:
				if (audioService != null && playlist != null
				      && playlist.matches(audioService.getPlaylist())
				      && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this,
					      audioService.getClass()));
				}
				break;
			// Reset rewinds the service when the row is its current track and clears the row's
			// saved progress in the cache; other rows only have their cache progress cleared. The
			// rows are redrawn only if something changed.
			case CONTEXT_MENU_ITEM_RESET:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())
					      && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's downloaded file, through the bound cache service if present,
			// otherwise by intent.
			case 19:
				// Delete the downloaded file of the track.
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
							      "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
							      null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
							      track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.delete(track.uri);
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
	 * Sets up the controls and list, restores saved dialog and status fields, reads the launch
	 * extras, then obtains the playlist. If the playlist manager is idle, the playlist is either
	 * loaded through it or built at once from the resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio71287_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root instead of replacing it, so
			// onToolbarSwatchReady can find the controls as R.id.music_controls.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton indicatorButton =
		     (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
		indicatorButton =
		     (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorButton != null) {
			indicatorButton.setOnClickListener(this);
		}
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
        	appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoRequested;
		// Restore any previously saved state.
		if (savedInstanceState != null) {
			// A pending metadata fetch also counts as a track info request, so the playlist load
			// below passes a maximum age of 0 instead of a day.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
		    pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrackInfoItem != null) {
		    	trackInfoRequested = true;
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
	        // Indicate that it may be necessary to restore the progress bar.
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}
	    Intent intent = this.getIntent();
	    boolean fromNotification;
	    if (intent != null) {
	    	// The auto-play row is read only on a fresh creation, so a rotation does not start the
	    	// track again.
	    	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	        fromNotification = intent.getBooleanExtra("fromNotification", false);
	    } else {
	    	fromNotification = false;
	    }
	    // Auto-start playing in a new activity unless it was opened from the
	    // notification.
	    autoPlayOnStart = savedInstanceState == null && !fromNotification;
	    // While the manager is loading or expanding, a new request is not made; the result still
	    // arrives by broadcast, and progress is shown only for an expansion.
	    if (!Audio71287_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio71287_track_types,
			        R.array.Audio71287_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		loadPlaylistIfStale(!showingTrackInfo && !trackInfoRequested
	    		      ? ONE_DAY_IN_MILLISECS : 0L);
	        } else {
	          Playlist.PlaylistExpander builder =
	        		  new Playlist.PlaylistExpander(this);
	          builder.id = PLAYLIST_KEY;
	          // Built at once from the file, title, description and type arrays, with the stored
	          // modes, and shown right away.
	          Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
	                R.array.Audio71287_track_files,
	                R.array.Audio71287_track_titles,
	                R.array.Audio71287_track_descriptions,
	                R.array.Audio71287_track_types);
	          trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	          trackBuilder.shuffleMode = getShuffleMode();
	          trackBuilder.repeatMode = getRepeatMode();
	          trackBuilder.ownerClassName = getClass().getName();
	          playlist = trackBuilder.build();
	          refreshPlaylistView();
	        }
	    } else {
	    	// A recreated activity keeps its restored playlistExpandable; only a fresh one
	    	// computes it, and then needs the refresh action exactly when it is expandable.
	    	if (savedInstanceState == null) {
	    		needRefreshAction = playlistExpandable =
	    		      Playlist.isExpandable(this,
	    		            R.array.Audio71287_track_types,
	    		            R.array.Audio71287_track_files);
	    	}
	    	if (Audio71287_PlaylistManager.isExpanding(this)) {
	    		showRefreshAction();
	    	}
	    }
	    // Set the volume controls to control the app's stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdHelper.loadAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
           displayRotation = display.getRotation();
        }
        // Take the colors from the theme.
        applyColorTheme(-1);
	}

    /**
     * Track info uses a custom view kept in trackInfoView for onPrepareDialog and for saving the
     * scroll position; OK and cancel both clear showingTrackInfo. The progress dialog's cancel
     * stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
       case DIALOG_TRACK_INFO:
    	 trackInfoView = LayoutInflater.from(this)
    	       .inflate(R.layout.audio_track_info, null);
    	 dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
    	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	           @Override
    	           public final void onClick(DialogInterface dlg, int whichButton) {
    	        	   showingTrackInfo = false;
    	           }
    	       }).setOnCancelListener(new DialogInterface.OnCancelListener() {
    	           @Override
    	           public final void onCancel(DialogInterface dlg) {
    	        	   showingTrackInfo = false;
    	           }
    	       }).create();
    	 break;
       case DIALOG_GETTING_TRACK_INFO:
    	  ProgressDialog progressDialog = new ProgressDialog(this);
    	  dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dlg) {
              	   // Only acts while a fetch is running; removeDialog discards the dialog so the
              	   // next showDialog builds and prepares it anew.
              	   if (trackInfoTask != null) {
              		 trackInfoTask.cancel(true);
              		 trackInfoTask = null;
                  	 pendingTrackInfoItem = null;
              		 removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When the share action is visible it is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionVisible) {
          MenuItem menuItem = menu.findItem(R.id.share);
          if (menuItem != null) {
           	 menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
             if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
             }
          }
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed; any progress requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				// Show the refresh menu item as an on-going operation.
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same content layout used in onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the service reference cleared so that late callbacks find
		// nothing to act on.
		if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        stopTitleBlink();
        super.onDestroy();
	}

	/**
	 * Handles the options menu; items not handled here fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is replaced, so the rebuilt
				// list can return to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat entries count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, plus the URI for a remote track; without
				// a service track it uses the current row's metadata, and with nothing at all it
				// falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
					      && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
				      ? getString(R.string.listening_to,
				            AppInfo.getAppName(this, appNameResId))
				      : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
					      audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Saving here keeps the position even if the activity is later destroyed without stopping
	    // first.
	    saveListPosition();
	    // Assume the instance is not retained unless it actually is.
		retainingInstance = false;
	}

    /**
     * Fills a managed dialog just before it is shown. For track info each section's heading, line
     * and text are hidden when its value is empty. For the progress dialog the fetch is started
     * according to the pending item's type.
     */
    @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
	   super.onPrepareDialog(id, dialog);
      TextView text;
      TextView title;
      View heading;
      View line;
      switch (id) {
       case DIALOG_TRACK_INFO:
    	 // Runs only while the dialog is meant to be showing and its view exists.
    	 if (showingTrackInfo && trackInfoView != null) {
           title = (TextView) trackInfoView.findViewById(R.id.title_text);
      	   if (title != null) {
      		   if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
      			   title.setText(getString(R.string.track_has_no_title));
      		   } else {
      		       title.setText(trackInfoTitle);
      		   }
      	   }
      	   heading = trackInfoView.findViewById(R.id.artist_heading);
           line = trackInfoView.findViewById(R.id.artist_line);
           text = (TextView) trackInfoView.findViewById(R.id.artist_text);
      	   if (trackInfoArtist == null
      			   || trackInfoArtist.length() == 0) {
      		   if (heading != null) {
      			   heading.setVisibility(View.GONE);
      		   }
      		   if (line != null) {
      			   line.setVisibility(View.GONE);
      		   }
      		   if (text != null) {
      			   text.setVisibility(View.GONE);
      		   }
      	   } else {
      		   if (heading != null) {
      			   heading.setVisibility(View.VISIBLE);
      		   }
      		   if (line != null) {
      			   line.setVisibility(View.VISIBLE);
      		   }
      		   if (text != null) {
      			   text.setText(trackInfoArtist);
      			   text.setVisibility(View.VISIBLE);
      		   }
      	   }
      	   heading = trackInfoView.findViewById(R.id.album_heading);
      	   line = trackInfoView.findViewById(R.id.album_line);
      	   text = (TextView) trackInfoView.findViewById(R.id.album_text);
      	   if (trackInfoAlbum == null
      			   || trackInfoAlbum.length() == 0) {
      		   if (heading != null) {
      			   heading.setVisibility(View.GONE);
      		   }
      		   if (line != null) {
      			   line.setVisibility(View.GONE);
      		   }
      		   if (text != null) {
      			   text.setVisibility(View.GONE);
      		   }
      	   } else {
      		   if (heading != null) {
      			   heading.setVisibility(View.VISIBLE);
      		   }
      		   if (line != null) {
      			   line.setVisibility(View.VISIBLE);
      		   }
      		   if (text != null) {
      			   text.setText(trackInfoAlbum);
      			   text.setVisibility(View.VISIBLE);
      		   }
      	   }
      	   heading = trackInfoView.findViewById(R.id.year_heading);
      	   line = trackInfoView.findViewById(R.id.year_line);
      	   text = (TextView) trackInfoView.findViewById(R.id.year_text);
      	   if (trackInfoYear == null
      			   || trackInfoYear.length() == 0) {
      		  if (heading != null) {
      		    heading.setVisibility(View.GONE);
      		  }
      		  if (line != null) {
      			  line.setVisibility(View.GONE);
      		  }
      		  if (text != null) {
        	      text.setVisibility(View.GONE);
      		  }
      	   } else {
      	     if (heading != null) {
      		  heading.setVisibility(View.VISIBLE);
      	     }
      	     if (line != null) {
      		  line.setVisibility(View.VISIBLE);
      	     }
      	     if (text != null) {
      		   text.setText(trackInfoYear);
      		   text.setVisibility(View.VISIBLE);
      	     }
      	   }
      	   heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      	   line = trackInfoView.findViewById(R.id.shoutcast_line);
      	   text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      	   if (trackInfoShoutcast == null
      			   || trackInfoShoutcast.length() == 0) {
      		  if (heading != null) {
      		    heading.setVisibility(View.GONE);
      		  }
      		  if (line != null) {
      			  line.setVisibility(View.GONE);
      		  }
      		  if (text != null) {
        	      text.setVisibility(View.GONE);
      		  }
      	   } else {
      	     if (heading != null) {
      		  heading.setVisibility(View.VISIBLE);
      	     }
      	     if (line != null) {
      		  line.setVisibility(View.VISIBLE);
      	     }
      	     if (text != null) {
      		   text.setText(trackInfoShoutcast);
      		   text.setVisibility(View.VISIBLE);
      	     }
      	   }
      	   heading = trackInfoView.findViewById(R.id.description_heading);
      	   line = trackInfoView.findViewById(R.id.description_line);
      	   text = (TextView) trackInfoView.findViewById(R.id.description_text);
      	   if (trackInfoDescription == null
      			   || trackInfoDescription.length() == 0) {
      		   if (heading != null) {
      		     heading.setVisibility(View.GONE);
      	       }
      		   if (line != null) {
      			  line.setVisibility(View.GONE);
      		   }
      		   if (text != null) {
                 text.setVisibility(View.GONE);
      		   }
      	   } else {
      		   if (heading != null) {
      	          heading.setVisibility(View.VISIBLE);
      		   }
      		   if (line != null) {
      			  line.setVisibility(View.VISIBLE);
      		   }
      		   if (text != null) {
                 text.setText(trackInfoDescription);
                 text.setVisibility(View.VISIBLE);
   			     final ScrollView scrollView = (ScrollView)
                    trackInfoView.findViewById(R.id.scrollview);
			     if (scrollView != null) {
			       // Restore the saved scroll position.
                   scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                       scrollView.scrollTo(0, trackInfoScrollY);
                     }
                   });
			     }
      		   }
      	   }
    	 }
         break;
    	case DIALOG_GETTING_TRACK_INFO:
    		if (pendingTrackInfoItem != null) {
    		  final AudioItem item = pendingTrackInfoItem;
    		  // Live streams fetch stream info only for a URI that differs from lastBad7Html;
    		  // otherwise the dialog shows empty info at once.
    		  if (item.type.isLiveStream()) {
    			  if (isNewHtml(item.uri)) {
    				  pendingTrackInfoItem = item;
    				  StreamInfoTask task = new StreamInfoTask(new Audio71287MetadataListener(this, item));
    				  trackInfoTask = task;
    				  task.execute(new String[] { item.uri });
    			  } else {
    				  showTrackInfo(item, TrackMetadata.empty());
    			  }
    		  } else {
    			  pendingTrackInfoItem = item;
    			  TrackInfoCallback listener = new Audio71287TrackInfoLoadedCallback(this, item);
			      // Bundled assets are opened from the assets under the playlist folder, and other
			      // items are read from their URI.
			      if (item.isAsset()) {
			    	AssetMetadataTask task = new AssetMetadataTask(listener);
			    	trackInfoTask = task;
			    	try {
			    	  String fileName = item.uri;
			          String folderName = playlist != null ? playlist.folder : null;
			          // Example: folder "a" and file "b.mp3" give "a/b.mp3"; a null or empty
			          // folder gives "b.mp3".
			          String path = folderName != null && !"".equals(folderName)
			                ? folderName + "/" + fileName
			                : fileName;
			          task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
			    	} catch (IOException e) {
			    	  e.printStackTrace();
			    	  // No task was started.
			    	  trackInfoTask = null;
			    	  pendingTrackInfoItem = null;
			    	  if (uiHandler != null) {
			    		  // Posted rather than called directly, so the dialog switch happens after
			    		  // the current dialog preparation has finished.
			    		  uiHandler.post(new Runnable() {
			    			  @Override
			    			  public final void run() {
			    				  showTrackInfo(item, TrackMetadata.empty());
			    			  }
			    		  });
			    	  }
			    	}
			      } else {
			    	  FileMetadataTask task = new FileMetadataTask(listener);
			    	  trackInfoTask = task;
			    	  task.execute(new String[] { item.uri });
			      }
    		  }
    		} else if (uiHandler != null) {
    			// A progress dialog with no pending item, for example after recreation, is simply
    			// removed.
    			uiHandler.post(new Runnable() {
    				@Override
    				public final void run() {
    					removeDialog(DIALOG_GETTING_TRACK_INFO);
    				}
    			});
    		}
    		break;
    	default:
    		break;
      }
   }

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; repeat defaults
	 * to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mark the current shuffle mode.
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu shuffleMenu = subMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
				                      ? R.id.shuffle_mode_off
				                      : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		// Mark the current repeat mode.
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu repeatMenu = subMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On a grant, sets the sound of the stored row for the requested type; a denial sets nothing.
	 * The pending request is cleared for every request code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When the playlist is expandable, the manager's last status decides what happens: EXPANDED
	 * re-expands from the resources and SAVED reloads the file with a one-day maximum age. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio71287_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(ONE_DAY_IN_MILLISECS);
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
		// Marks that the instance is being kept for a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back, so the names on both sides must stay the same.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog shows; otherwise it is not written
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService if not already bound or binding, registers the three local receivers
	 * once each, and refreshes the controls, which show "no track" until the binding arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Player type 0 is sent with the START intent here and with play requests elsewhere.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
			      AudioService.class);
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is created and registered only when absent; onStop unregisters it and
			// clears the field so the next onStart registers a new one.
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
	 * task, unbinds, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio71287_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		// With seekBar null, the pending progress update returns without reposting, which ends the
		// once-a-second chain.
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background color of -1 leaves the controls as they are. The text color becomes the
	 * highlight, and -1 there means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			musicControlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(musicControlsColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		 setContentView(R.layout.audio_main);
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
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, not-loaded triggers an expansion, and an expanding error hides the progress
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
	    public void onReceive(Context context, Intent intent) {
		  String action = intent.getAction();
		  if ("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_LOADED"
		        .equals(action)) {
			  // The service takes the loaded playlist only if it has none or
			  // has the activity's playlist.
			  boolean audioServiceIsUsingPlaylist = true;
			  // Decided before the field is replaced: true when the service has no playlist or one
			  // matching the old list, false when there is no service, so audioService below is
			  // not null.
			  if (audioService == null
			        || audioService.getPlaylist() != null
			           && !audioService.getPlaylist().matches(playlist)) {
				  audioServiceIsUsingPlaylist = false;
			  }
			  // The modes are read before the swap and copied onto the loaded list, so the user's
			  // choices carry over.
			  Playlist.RepeatMode repeatMode = getRepeatMode();
			  Playlist.ShuffleMode shuffleMode = getShuffleMode();
			  Playlist loadedPlaylist = Audio71287_PlaylistManager.getCurrentPlaylist();
			  if (loadedPlaylist != null) {
				  playlist = loadedPlaylist;
				  playlist.repeatMode = repeatMode;
				  playlist.shuffleMode = shuffleMode;
				  syncServicePlaylist(playlist);
				  refreshPlaylistView();
				  updateModeIndicators();
				  // The loaded list is saved again straight away with the modes now applied.
				  savePlaylistToFile();
				  if (audioServiceIsUsingPlaylist) {
					  audioService.setPlaylist(playlist);
					  audioService.startIndex = 0;
				  }
				  refreshPlaybackUi();
				  if (audioService != null && isCurrentPlaylistActive()
				        && audioService.getState() == AudioService.PlaybackState.Paused) {
					  // UI shows audio is paused, make sure title is blinking.
					  startTitleBlink();
				  }
			  }
			  return;
		  }
		  if ("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
		        .equals(action)) {
			  // No usable saved playlist, so it is rebuilt from the track resources.
			  expandPlaylist();
			  return;
		  }
		  if ("com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
		        .equals(action)) {
			  // Same as for a loaded list, except the list is not saved here and the refresh
			  // progress is hidden.
			  boolean audioServiceIsUsingPlaylist = true;
			  if (audioService == null
			        || audioService.getPlaylist() != null
			           && !audioService.getPlaylist().matches(playlist)) {
				  audioServiceIsUsingPlaylist = false;
			  }
			  Playlist.RepeatMode repeatMode = getRepeatMode();
			  Playlist.ShuffleMode shuffleMode = getShuffleMode();
			  Playlist expandedPlaylist = Audio71287_PlaylistManager.getCurrentPlaylist();
			  if (expandedPlaylist != null) {
				  playlist = expandedPlaylist;
				  playlist.repeatMode = repeatMode;
				  playlist.shuffleMode = shuffleMode;
				  syncServicePlaylist(playlist);
				  refreshPlaylistView();
				  updateModeIndicators();
				  if (audioServiceIsUsingPlaylist) {
					  audioService.setPlaylist(playlist);
					  audioService.startIndex = 0;
				  }
			  }
			  hideRefreshAction();
			  return;
		  }
		  if (!"com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.PLAYLIST_SAVED"
		        .equals(action)
		        && "com.pridetia.quranaudiolengkap30juz.Audio71287.PlaylistManager.broadcast.ERROR"
		        .equals(action)) {
			  // The manager reports which step failed through the status extra; only
			  // ERROR_EXPANDING changes the UI.
			  String playlistStatusName = intent.getStringExtra(
			        "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
			  if (playlistStatusName != null) {
				  PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
				  switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
	    public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Updates the controls from AudioService broadcasts. Broadcasts are ignored unless the service
	 * plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
            	String playerStateName =
            		    intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
            	intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            	// Preparing and Playing show pause and stop the blink; Stopped resets the seek bar
            	// and shows play; Paused shows play and starts the blink. The rows are redrawn
            	// after any state.
            	switch (AudioService.PlaybackState.valueOf(playerStateName)) {
	   	   	   case Preparing:
	                 if (audioService != null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                 }
	                 updatePlayPauseButtons(true);
	                 stopTitleBlink();
	                 if (seekBar != null) {
	                    seekBar.setProgress(0);
	                 }
	           		 setCurrentTimeText("0:00");
	                 break;
	   	   	   case Stopped:
	   	   		    resetSeekBar();
	                updatePlayPauseButtons(false);
	                stopTitleBlink();
	                // A stopped track clears the title, but "no track" is left as it is.
	                if (statusText != null
	                		&& !statusText.equals(getString(R.string.no_track))) {
	                  setTrackTitle("");
	                }
	                break;
	   	   	   case Playing:
	                refreshPlaybackUi();
	                updatePlayPauseButtons(true);
	                stopTitleBlink();
	                break;
		       case Paused:
	    	    updatePlayPauseButtons(false);
	    	    startTitleBlink();
       	    	break;
		       default:
		    	break;
	           }
               RecyclerView.Adapter adapter = playlistView.getAdapter();
		       if (adapter != null) {
		         adapter.notifyDataSetChanged();
		       }
		       return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
            		// The new position is shown on the seek bar and as formatted time.
            		int progress = intent.getIntExtra(
            		      "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(progress);
            		setCurrentTimeText(TimeFormatter.format(progress));
            	}
            	return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
  	          // Don't display blank text - use the "no track" text.
    	      String nowPlayingText = intent.getStringExtra(
                     "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
  	          // Blank text shows "no track"; non-blank text arriving after a stop is cleared
  	          // instead, unless "no track" is already shown.
  	          if (nowPlayingText != null && nowPlayingText.length() != 0) {
  	        	  // Clear the title once the track has been stopped.
  	        	  if (audioService != null
  	        	        && audioService.getState() == AudioService.PlaybackState.Stopped
  	        	        && statusText != null
  	        	        && !statusText.equals(getString(R.string.no_track))) {
  	        		  nowPlayingText = "";
  	        	  }
  	          } else {
  	        	  nowPlayingText = getString(R.string.no_track);
  	          }
    	      setTrackTitle(nowPlayingText);
    	      return;
            }
            if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                  && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
           	   // A broadcast error message replaces the title; a null message changes nothing.
           	   String error = intent.getStringExtra(
           	         "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
               if (error != null) {
               	 setTrackTitle(error);
               }
            }
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * downloaded files and the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist, cache service and audio service are read during the sync.
		 */
		Audio71287 owner;

		/**
		 * Walks the owner's playlist in the background, stopping early if cancelled, and returns
		 * whether any cache entry changed. Without a service only the downloaded flags are
		 * reconciled with the files on disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// When CacheSettings.isCacheEnabled() is false, every downloaded entry is treated
				// as having no file.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistIsActive = owner.playlist.matches(owner.audioService.getPlaylist());
					// When another playlist is active, an empty item is used, so no row counts as
					// the current track.
					AudioItem currentTrack = playlistIsActive
					      ? owner.audioService.getCurrentItem()
					      : AudioItem.empty();
					int size = owner.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = owner.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isCurrentTrack = track.isSameAs(currentTrack);
						if (owner.audioCacheService.contains(uri)) {
							CacheItem cached = owner.audioCacheService.getItem(uri);
							// Example: an entry flagged downloaded whose file has been deleted is
							// set to not downloaded, and changed becomes true so the rows are
							// redrawn.
							if (cached.downloaded) {
								if (!(storageReady && owner.cachedFileExists(cached.fileName))) {
									owner.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageReady && owner.cachedFileExists(cached.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cached.state;
							// Queued entries start downloading only with auto-download on and only
							// for downloadable, non-live tracks; a playing or streaming state left
							// on any row other than the active current track becomes STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									owner.audioCacheService.downloadSimple(track.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
							      || state == CacheItem.CacheState.STREAMING)
							      && (!playlistIsActive || !isCurrentTrack)) {
								owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track takes the player's state: STREAMING or PLAYING while
						// playing, PAUSED when paused, and no change in any other state.
						if (playlistIsActive && isCurrentTrack) {
							CacheItem.CacheState playerState;
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									playerState = CacheItem.CacheState.STREAMING;
								} else {
									playerState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!owner.audioService.isPaused()) {
									continue;
								}
								playerState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setStatus(uri, playerState);
							changed = true;
						}
					}
				} else {
					// Without a service, rows whose flag and file agree are skipped; the rest are
					// corrected as in the loop above.
					int size = owner.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem track = owner.playlist.getItem(index);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (owner.audioCacheService.contains(uri)) {
							CacheItem cached = owner.audioCacheService.getItem(uri);
							if (cached.downloaded) {
								if (storageReady && owner.cachedFileExists(cached.fileName)) {
									continue;
								}
								owner.audioCacheService.setDownloaded(uri, false);
							} else {
								if (cached.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageReady && owner.cachedFileExists(cached.fileName)) {
									owner.audioCacheService.setDownloaded(uri, true);
								} else {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
	    protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
