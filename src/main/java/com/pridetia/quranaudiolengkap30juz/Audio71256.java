/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by starting a bound AudioService with action intents. The playlist
 * is built straight from resource arrays, or, when it is expandable, it comes from the playlist
 * manager service, which reports back through local broadcasts handled by PlaylistManagerReceiver.
 * Playback state returns through AudioServiceReceiver broadcasts and a one-second progressUpdater
 * loop, and all of these paths share the playlist, audioService and cacheService fields. onCreate
 * builds or requests the playlist, onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the two playlists and runs any pending autoplay, and onStop
 * unbinds and unregisters. Context menu items set a track as ringtone, notification or alarm sound
 * through a two-step permission flow: first write-settings access, then storage access.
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

public class Audio71256 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * The list of tracks; its adapter is created on first use by refreshList and swapped or
	 * redrawn by the playback and cache handlers.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Looked up again on every refreshPlaybackUi call and set to null in onStop, so a handler that
	 * runs while it is null skips the seek bar update.
	 */
	private SeekBar progressBar;

	/**
	 * Resolved lazily by setCurrentTime; stopBlinking and the blink runnable do nothing while it
	 * is still null.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Resolved lazily by setTrackTitle; playTrackAt and onStop reset it to null, which makes
	 * refreshPlaybackUi replace the title unconditionally the next time.
	 */
	private TextView trackTitleView;

	/**
	 * The play and pause buttons are resolved lazily here and in updatePlayPauseButtons, which
	 * keeps exactly one of them visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate fills it once, and the share paths use it to name the
	 * app when no track text is available.
	 */
	int appNameResId = -1;
	
	/**
	 * Codes 1 to 3 serve two purposes: they are the type passed to setAsWithPermission and the
	 * request code for requestPermissions, and onRequestPermissionsResult maps them back to
	 * RingtoneManager types.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending ringtone request.
	 */
	private static final int APP_SETTINGS_REQUEST_CODE = 50;
	
	/** A pending permission request, or -1 if no request is pending. */
	private int pendingPermissionRequest = -1;
	
	/** A pending permission request track, or -1 if no request is pending. */
	private int pendingTrackIndex = -1;
	
	/** The type of player to use. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** A text string with the current track name or count */
	private String statusText;
	
	/** A toast message. We keep this around so that messages don't stack up. */
	private Toast toast = null;
	
	/** The accent color used for active elements. */
	private int activeColor = -536870913;
	
	/** The accent color used for inactive elements. */
	private int inactiveColor = -536870913;
	
	/** true while bound to the media player service. */
	private boolean serviceBound = false;
	
	/** true while a binding to the media player service is in progress. */
	private boolean serviceBinding = false;
	
	/** true while bound to the audio cache service. */
	private boolean cacheBound;
	
	/** The menu item to refresh the list, if necessary. */
	private MenuItem refreshMenuItem;
	
	/** The current refresh action state of the action bar. */
	private boolean progressPending;
	
	/** true if there is a playlist expansion available, false otherwise */
	private boolean refreshNeeded;
	
	/** true to show the ringtone context menu, false to hide it */
	private boolean ringtoneMenuEnabled = true;
	
	/** true to show the notification sound context menu, false to hide it */
	private boolean notificationMenuEnabled = true;
	
	/** true to show the alarm sound context menu, false to hide it */
	private boolean alarmMenuEnabled = true;
	
	/** true to show the share context menu, false to hide it */
	private boolean shareMenuEnabled = true;
	
	/** true to show the share options menu, false to hide it */
	private boolean shareActionEnabled = true;

	
	/** The service connection to the background service */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs when the bind from onStart or playTrackAt completes. It caches the service,
		// refreshes the controls, and then reconciles playlists: a non-empty service playlist that
		// matches ours replaces our instance, an empty or null one receives ours, and a
		// non-matching one is left alone. Any pending autoplay request is then handled, and
		// finally the indicators are redrawn from the saved modes.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// The service instance comes out of the binder's serviceRef, and the later steps still
			// test audioService for null before they use it.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

			// serviceBinding is not cleared here; both flags are reset together only in onStop.
			serviceBound = true;
			
	    	// Must follow the assignment above, because refreshPlaybackUi reads audioService to
	    	// decide between showing live progress and resetting the controls to "no track".
	    	refreshPlaybackUi();
			
			// If the player is paused for this playlist, start blinking the time display.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// A pause that happened while the activity was away is shown by blinking the time
				// display, just as the Paused broadcast does for later pauses.
				if (blinker != null) {
					blinker.start();
				}
			}
			
			// If we have a playlist, use it; otherwise, get one from the service.
			if (playlist != null && audioService != null) {

				// Reconciliation and autoplay need both a local playlist and a service; if the
				// playlist arrives later, refreshList performs the same autoplay check.
				Playlist temp = audioService.getPlaylist();
				
				if (temp != null && temp.size() != 0) {
					
					// Adopting the service's own instance means the list shows the service's
					// current index and state, and later changes made through either reference
					// agree.
					if (playlist.matches(temp)) {
						
						// Use the playlist from the service.
						playlist = temp;
						// Resets the service's start index to 0 and turns its auto-start flag off
						// before anything is played from here.
						audioService.startIndex = 0;
						
						audioService.setAutoStart(false);
						
						// The adapter still points at the old local playlist, so it is switched to
						// the adopted instance; with no adapter yet, refreshList sets it up later.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(temp);
						}
					}
					
				} else {
					
					// If the service doesn't have a playlist, push ours to the service.
					audioService.setPlaylist(playlist);
					// Our playlist becomes the service's playlist, with the same start index and
					// auto-start reset as in the matching branch.
					audioService.startIndex = 0;
					
					audioService.setAutoStart(false);
				}
				
				// If called from external source (widget, context menu, etc.), play specified track.
				// Autoplay runs only when the service is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
				// Autoplay never interrupts another playlist that is playing, and it never
				// restarts this playlist while it is paused. Example: the service is paused on
				// this playlist and autoPlayTrack is 3, so canAutoPlay is false, track 3 is not
				// started, and the request is still consumed.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					// Both requests are consumed whether or not playback started, so a later
					// reconnect, such as after onStop and onStart, does not replay them.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				// Otherwise if called from the app list, play first track
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			
			// Both getters read getPrefs first, so the indicators show the stored modes once the
			// service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Scroll offset of the track info dialog's ScrollView. It is saved in onSaveInstanceState,
	 * restored in onCreate, applied by onPrepareDialog, and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	
	/**
	 * The trackInfo strings are the texts shown by dialog 2. showTrackInfo fills them,
	 * onSaveInstanceState saves them and onCreate restores them, so an open dialog survives
	 * recreation.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/** format a description of a track */

	private String describeTrack(AudioItem audioItem) {
		
		// Returns "title (album, artist, year)", keeping only the parts that are present. Remote
		// items also get their uri appended, and an item without a title falls back to its uri.
		// Example: title "A", no album, artist "B", year "2001" gives "A (B, 2001)".
		String title = "";
		
		if (audioItem != null) {
		
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Whenever one of album, artist or year is present, one of the three branches
				// below runs and sets separator, so the closing parenthesis is always added.
				boolean separator = false;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = trackTitle + " (";
					if (hasAlbum) {
						title += album;
						separator = true;
						// Artist and year follow the album, each after ", ".
						if (hasArtist) {
							title += ", " + artist;
							separator = true;
						}
						if (hasYear) {
							title += ", " + year;
							separator = true;
						}
					} else if (hasArtist) {
						title += artist;
						separator = true;
						if (hasYear) {
							title += ", " + year;
							separator = true;
						}
					} else if (hasYear) {
						title += year;
						separator = true;
					}
					if (separator) {
						title += (")");
					}
				} else {
					title = trackTitle;
				}
				
				// A remote item gets its uri after a space, for example "A (B) " followed by the
				// uri, so that shared text carries a playable address.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				// Without a title, only the uri is used and the other fields are ignored; a null
				// item leaves title empty.
				String canonicalUriString = audioItem.uri;
				if (canonicalUriString != null && canonicalUriString.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		
		// Even an empty title goes through the listening_to format string.
		return getString(R.string.listening_to, title);
	}

	/** Sets a track as a sound, requesting the storage permission first if necessary. */
	private void setAsWithPermission(int type, int trackIndex) {
		
		// The type and index are stored before any asynchronous step, so that the rationale
		// dialog, onRequestPermissionsResult and onActivityResult can read them later. If storage
		// access is already granted, the track is set immediately and the pending fields are
		// cleared.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		
		// WRITE_EXTERNAL_STORAGE is checked here; canWriteSettings has already passed before this
		// method runs from the context menu or onActivityResult.
		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
		if (permission != PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// The rationale dialog passes a single listener for both buttons, so the listener
				// switches on which button was pressed.
				showConfirmDialog(getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {

								switch (which) {

									// OK button
									case DialogInterface.BUTTON_POSITIVE:
									
										// Uses pendingPermissionRequest, which holds the type
										// stored above, as the request code; the result comes back
										// through onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio71256.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);	
										break;
	
									// Cancel button
									case DialogInterface.BUTTON_NEGATIVE:
									default:
											// Declining, or any other button, drops the pending
											// request so a later result cannot act on a stale
											// track.
											pendingPermissionRequest = -1;
											pendingTrackIndex = -1;
										break;
								}
							}
						},
												
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
									// Dismissing with back or an outside touch clears the request
									// in the same way as Cancel.
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);	
			}
			
		} else { 
			
			// Maps the request code to the RingtoneManager type. An unknown type does nothing, but
			// the pending request is still cleared below.
			switch (type) {
			
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);       			
					break;
					
				case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
			}
			
			// The request was handled synchronously, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Tries a playlist load.
	 * 
	 * @param maxAge the maximum acceptable age, in milliseconds
	 */
	
	private void requestPlaylistLoad(long maxAge) {
		
		// Asks the playlist manager service to load the saved JSON playlist. The reply comes as
		// PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist. The callers pass 0 or 86400000 ms, which is 24 hours.
		Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.action.LOAD", null, this, Audio71256_PlaylistManager.class);

		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71256_playlist.json");
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	
		startService(serviceIntent);
	}
	
	/**
	 * String expression of the shuffle mode key
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	

	@Override
	protected String getActivityTitleForAnalytics() {

		// The activity title from resources serves as the analytics title.
		return getString(R.string.Audio71256_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		
		// Fixed analytics type; getEventName lowercases the same word.
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		// Tells the base activity not to apply a custom window color for this screen.
		return false;
	}
	
	/**
	 * Sets the status text
	 * 
	 * @param statusText the text to show
	 */
	
	private void setTrackTitle(String statusText) {
		
		// statusText is stored even when the view cannot be found yet, because onSaveInstanceState
		// saves it and the broadcast handlers compare against it.
		this.statusText = statusText;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}
	
	/**
	 * Updates the time display
	 * 
	 * @param timeString
	 */
	
	private void setCurrentTime(String timeString) {
	
		// Resolved on first use; after onStop only the view fields are reset, and this one is
		// looked up again only while it is still null.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * Updates the total time display
	 * 
	 * @param timeString
	 */
	
	private void setTotalTime(String timeString) {
	
		// Same lazy lookup for the total duration label, which refreshPlaybackUi updates.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	/**
	 * Returns a lowercase event name for the current activity type.
	 */
	
	private static String getEventName() {
		
		// Always returns "audio_event": "Audio" lowercased with "_event" appended.
		String eventName = "";
		
		eventName = "Audio".toLowerCase();
		eventName += "_event";
		
		return eventName;
	}
	
	/**
	 * Requests the playlist manager to expand the playlist.
	 */
	private void expandPlaylist() {
		
		// Asks the playlist manager to rebuild the playlist from the track resource arrays and
		// save it afterwards. The reply comes as PLAYLIST_EXPANDED, or as ERROR with
		// ERROR_EXPANDING; both hide the refresh spinner shown at the end of this method.
		Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71256_PlaylistManager.class);
		
		// The expander starts without tracks and carries only the id, the current modes and this
		// class name as owner; the track data travels as resource ids in the extras below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String sourceDir = "Audio71256/playlist_496147_504518_71256";
		expander.id = sourceDir;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		
		// The starting playlist is stored with the manager before the intent is sent.
		Audio71256_PlaylistManager.setCurrentPlaylist(expander.build());
		
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71256_track_files);
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71256_track_titles);
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71256_track_descriptions);
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71256_track_types);
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71256_playlist.json");
		
		// SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);	
		
		startService(serviceIntent);

		// Show the refresh progress
		showRefreshAction();
	}
	
	
	@Override
	public String[] getParentClassNamesArray() {
		
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		
		return false;
	}
	
	/** The current display rotation.  */
	private int displayRotation = -1;

	/**
	 * Returns true if the parent activity is reachable.
	 */
	
	@Override
	protected boolean isParentReachable() {
		
		// Whether the parent can be reached is decided by the shared static checker.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}
	
	/** Handle the result of an activity. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
	    // Returning from the write-settings screen: the grant is read through canWriteSettings,
	    // not from resultCode. If it was granted and a ringtone request is pending, the flow
	    // continues with the storage permission step; otherwise the request is dropped.
	    if (requestCode == APP_SETTINGS_REQUEST_CODE) {
	    	if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setAsWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
	    	} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
	    	}
	    }
	    
	    // Every request code, including 50, is passed on to the base class afterwards.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	

	/**
	 * The metadata lookup started by dialog 3. It is cancelled when that dialog is cancelled or in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask metadataTask;
	
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. It is taken only on a fresh
	 * create, and whichever of onServiceConnected or refreshList first sees both a playlist and a
	 * service consumes it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * If true, the activity should auto-play the first track.
	 */
	private boolean autoPlayOnStart;

	@Override
	public void onBackPressed() {
		
		// Delegates straight to the base class.
		super.onBackPressed();
	}

	
	@Override
	public final void onItemClick(int position) {
		
		// Negative positions, such as -1 for a row without a position, are ignored.
		if (position < 0) {
			return;
		}

		// playTrackAt moves the current index and sends PLAY to the service, binding first if
		// needed.
		playTrackAt(position);
		
		getEventName();	
		getActivityTitleForAnalytics();
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		if (v != null) {
		
		
			switch (v.getId()) {
			
				// Play pushes this activity's playlist to the service each time, then sends PLAY
				// with the playlist's current index (0 without a playlist). If the service is not
				// bound yet, the click does nothing.
				case R.id.play:
				
					if (audioService != null) {
						
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
			
						 // Start playing
						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						// Player type 0 is sent here, as in onStart and getPlayPendingIntent.
						serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						
						getEventName();	
						getActivityTitleForAnalytics();
					}
					break;
					
				case R.id.pause:
					// Pause and stop are sent to the bound service whichever playlist it is
					// playing; with no service the click is ignored.
					if (audioService != null) {
						// Pause the player
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
						
					break;
					
				case R.id.stop:
					if (audioService != null) {
						// Stop the player
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					
					break;
					
				case R.id.next:
					
					// When the service is playing this playlist, the service advances. Otherwise
					// only the local current index moves, as a MANUAL advance, and the list is
					// redrawn without starting playback. With no playlist, an error toast is
					// shown.
					if (isPlayingThisPlaylist()) {

						Intent serviceIntent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final int message = R.string.error_no_playlist;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					
					break;
					
				case R.id.prev:
					
					// Mirrors next: the service goes back if it plays this playlist, otherwise
					// only the local index moves back.
					if (isPlayingThisPlaylist()) {

						Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						
					} else if (playlist != null) {
						
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						final int message = R.string.error_no_playlist;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					
					break;
					
				case R.id.indicator_shuffle:
					
					final String message;
					Playlist.ShuffleMode shuffleMode;
					
					// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
					// becomes SEQUENTIAL.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						message = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						message = getString(R.string.audio_shuffle_is_off);
					}
					
					// setShuffleMode updates both playlists, the indicator, the saved preference
					// and the toast.
					setShuffleMode(shuffleMode, message);
					break;	
					
				case R.id.indicator_repeat:

					Playlist.RepeatMode nextRepeatMode;
					Playlist.RepeatMode currentRepeatMode = getRepeatMode();
					
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; any other
					// value leaves the mode unchanged.
					switch (currentRepeatMode) {

						case OFF:
							nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							nextRepeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
							break;
							
						default:
							break;
					}
					
					break;
				default:
					break; 
			}
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
			
		// Each entry's group id encodes the action and its item id carries the track index, which
		// onContextItemSelected decodes. For a null playlist or an invalid index, no entries are
		// added.
		if (playlist != null && playlist.isValidIndex(index)) {
		
			AudioItem item = playlist.getItem(index);
		
			// Track info is offered only for a non-null item; otherwise the menu gets the generic
			// header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Hide the ringtone context menu item if the device is not a phone.
			if (ringtoneMenuEnabled && isPhoneDevice()) {
				// Ringtone needs both the flag and telephony support, so the entry is hidden on
				// devices without telephony.
				menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
			}
		}
			
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The index is the item ID
		int index = item.getItemId();
		
		// An item id of -1 carries no track index, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		
		} else {
		
			// Branches that need the service without calling it directly set serviceIntent, which
			// is started once after the switch. playbackEvent marks the actions that begin
			// playback, and any handled group returns true even if nothing happened.
			Intent serviceIntent = null;
			boolean refreshList = false;
			boolean playbackEvent = false;
			
			switch (item.getGroupId()) {
				
				// Track info
				case Menu.FIRST + 5:
					
					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is stored first, because onPrepareDialog for dialog 3 reads
							// pendingItem to start the metadata lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}				
					break;
					
				// Set as ringtone
				case Menu.FIRST:
					
					if (ringtoneMenuEnabled) {
			
						// Step one is write-settings access (always treated as granted before API
						// 23). Without it, requestWriteSettings opens the system screen, and
						// onActivityResult then resumes with the storage step.
						if (canWriteSettings()) {
							
							setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
							
						} else {
							
							requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
					
					break;
					
				// Set as notification sound
				case Menu.FIRST + 1:
				
					if (notificationMenuEnabled) {
			
						if (canWriteSettings()) {
							
							setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
								
						} else {
							
							requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
						}
					}	
					break;
					
				// Set as alarm sound
				case Menu.FIRST + 2:
				
					if (alarmMenuEnabled) {
			
						if (canWriteSettings()) {
							
							setAsWithPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
							
						} else {
							
							requestWriteSettings(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
						}
					}		
					
					break;
					
				// Share
				case Menu.FIRST + 3:
					
					if (shareMenuEnabled) {

						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {

								// describeTrack wraps the text in listening_to; if the result is
								// still empty, the app name is used in the same format.
								String title = describeTrack(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								// Send intent to share audio
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								final int message = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							final int message = R.string.error_no_playlist;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}

						// Send intent to share track
						if (shareIntent != null) {
							startActivity(shareIntent);
						}			
					}
					break;
					
				// Cache and play
				case 11:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Only remote, non-live items can be cached. The PendingIntent passed
						// along starts playback of this index once the download has finished.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code stops PendingIntents for different tracks from
							// being merged: PendingIntent matching ignores extras, so equal
							// actions with the same code would reuse one intent and its
							// TRACK_INDEX.
							int id = IdGenerator.next();
							PendingIntent autoPlay = getPlayPendingIntent(id, playlist, audioItem.title, index);
							if (autoPlay != null) {
								
								// When the cache service is bound it is called directly; otherwise
								// a DOWNLOAD intent carrying the same autoplay PendingIntent is
								// started after the switch.
								if (cacheService != null) {

									cacheService.download(audioItem.uri, false, true, autoPlay);
									
								} else {
								
									serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
										
									// Pass the intent as an autoPlay parameter.
									serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoPlay);
								}
								
								playbackEvent = true;
							} else {
						
								// For some reason we were unable to create the autoplay intent.
								final int message = R.string.error_unable_to_start_audio_service;
								// getPlayPendingIntent returned null, so no download is started.
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}
					
					break;
					
				// Cache
				case 12:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// Cache without autoplay: the DOWNLOAD intent sets AUTOPLAY to false,
							// and the bound path uses downloadSimple.
							if (cacheService == null) {
								serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
							} else {
								cacheService.downloadSimple(audioItem.uri);
							}
						}
					}
					
					break;
					
				// Skip
				case 13:
					
					// Cancelling a download needs the bound cache service; with none bound this
					// does nothing.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					
					break;
					
				// Play
				case 14:
				case 15:
					
					// Groups 14 and 15 both start the selected track.
					playTrackAt(index);  		
					playbackEvent = true;
					
					break;
					
				// Pause
				case 16:
					
					if (audioService != null && playlist != null) {
							
						// Pause, stop and restart act only when the service plays a matching
						// playlist and the selected row is its current track; any other row is
						// ignored.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
				
					break;
					
				// Stop
				case 17:
				
					if (audioService != null && playlist != null) {
							
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
				
					break;
					
				// Restart the track: its saved position goes back to 0
				case 18:
					
					if (audioService != null && playlist != null) {
						
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							// Playback is rewound before the saved position is reset.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							refreshList = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							refreshList = true;
						}
						
						if (refreshList) {
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
					
				// Uncache
				case 19:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null) {

							// Uncache deletes directly through the bound cache service, or sends a
							// DELETE intent to it otherwise.
							if (cacheService == null) {
								serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
							} else {
								cacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;
					
				default:
					
					// Groups not listed above go to the base class, which decides the return
					// value.
					return super.onContextItemSelected(item);
			}
			
			// A single start covers every branch that built an intent instead of calling a bound
			// service.
			if (serviceIntent != null) {
				startService(serviceIntent);
			}	

			// getEventName and getActivityTitleForAnalytics are called here only for their
			// results, which are not kept.
			if (playbackEvent) {
				getEventName();	
				getActivityTitleForAnalytics();
			}
		}
		
		return true;
	}
	

	/** Displays a message to the user. */
	private void showToast(String message) {

		// Null or empty messages are dropped. The single Toast is reused, so a new message
		// replaces the one on screen instead of queuing behind it.
		if (message != null && message.length() > 0) {

			// Initialize the toast if necessary
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {

				// Set the text and show.
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/** Shows a dialog with a message, OK and cancel buttons. */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		
		// The same listener serves OK and Cancel, so each caller's listener must switch on the
		// button id; the cancel listener covers back and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Last primary color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	
	/** Applies theme colors; -1 derives the active color from the toolbar theme. */
	private void applyThemeColors(int backgroundColor) {
		
		// -1 means the color is derived from the toolbar theme's primary color. Without a toolbar
		// theme, activeColor keeps its previous value. The inactive color is then derived from the
		// active one.
		if (backgroundColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = backgroundColor;
			}
		} else {
			activeColor = backgroundColor;
		}				
		
		// The inactive color defaults to the active color when no toolbar theme is found.
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView statusView = (TextView)findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(activeColor);
		}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
		
		view = (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}		
		
		// The shuffle and repeat indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator re-tint them by mode when they run.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Updates the shuffle indicator for the specified shuffle mode.
	 * @param shuffleMode the shuffle mode
	 */
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		
	   // SHUFFLE keeps the current drawable and gets the active tint. SEQUENTIAL and any other
	   // mode reset the drawable and use the inactive tint.
	   ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleIndicator != null) {
				switch (shuffleMode) {
				
					case SEQUENTIAL:
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
						break;
						
					case SHUFFLE:
						shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
						break;
						
					default:
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
						shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
						break;
				}
			}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The order matters: the controls stub is inflated before its buttons are looked up, and
		// the recycler and layout manager exist before refreshList runs for a non-expandable
		// playlist.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71256_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The control bar layout is inflated into the stub; if inflation yields nothing, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID makes the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton control = (ImageButton)findViewById(R.id.prev);
		if (control != null) {
			control.setOnClickListener(this);
		}
		
		control = (ImageButton)findViewById(R.id.next);
		if (control != null) {
			control.setOnClickListener(this);
		}
		
		control = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setOnClickListener(this);
		}
		
		control = (ImageButton)findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout when only item contents change, which matches
		// the frequent notifyDataSetChanged calls.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		boolean showingTrackInfo = false;
		boolean savedGettingTrackInfo = false;
		
		// Restores the track info dialog state, the pending metadata item, the title text and the
		// refresh-action flags saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");		
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				savedGettingTrackInfo = true;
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
				// The restored title is put straight into the view so it shows before the service
				// reconnects.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Check for the autoplay track extra and whether we were launched from a notification.
		boolean forwarded = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is honoured only on a fresh create, so a rotation does not replay the
			// track. The "fromNotification" extra suppresses autoplay of the first track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			forwarded = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && !forwarded);
		
		// Create the playlist, unless the playlist manager is already handling it.
		if (!Audio71256_PlaylistManager.isLoading(this)) {

			Playlist.PlaylistExpander expander;
			String sourceDir;
			
			// Non-expandable playlists are built synchronously from the four resource arrays and
			// shown right away. Expandable ones are requested from the manager, and refreshNeeded
			// keeps the refresh menu item.
			playlistExpandable = 	Playlist.isExpandable(this, R.array.Audio71256_track_types, R.array.Audio71256_track_files);

			if (!playlistExpandable) {
				expander = new Playlist.PlaylistExpander(this);
				sourceDir = "Audio71256/playlist_496147_504518_71256";
				expander.id = sourceDir;
				
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this, 
						R.array.Audio71256_track_files, 
						R.array.Audio71256_track_titles,
						R.array.Audio71256_track_descriptions,
						R.array.Audio71256_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				// The playlist exists before refreshList, so the adapter is created with its
				// tracks.
				this.playlist = resourceExpander.build();
					
				refreshList();
				
			} else {
				
				// Try to load the saved playlist.
				
				refreshNeeded = true;
				
				// When restoring track info, load regardless of age. Otherwise, load only if the cache timeout has not expired.
				requestPlaylistLoad(showingTrackInfo || savedGettingTrackInfo ? 0L : 86400000L);
			}
			
		} else {
			
			// The manager is already busy. On a fresh create the expandable flags are recomputed;
			// after a recreate they came from the saved state.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = 
						Playlist.isExpandable(this, 
							R.array.Audio71256_track_types, R.array.Audio71256_track_files);
			}
			
			// Manager is available. If it is currently loading a playlist, show the activity spinner.
			if (Audio71256_PlaylistManager.isLoading(this)) {
				// The spinner is hidden again by the PLAYLIST_EXPANDED or ERROR broadcast.
				showRefreshAction();
			}

		}		
		
		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Records the current rotation; it stays -1 if there is no default display.
			displayRotation = display.getRotation();
		}	
		
		// Apply initial theme colors.
		applyThemeColors(-1);
	}
		
	/**
	 * The item whose metadata dialog 3 is fetching. It is parcelled as "GettingTrackInfo" across
	 * recreation and cleared by showTrackInfo, dialog cancel and onDestroy.
	 */
	AudioItem pendingItem;
	
	/**
	 * Checks if the given stream uri differs from the last one without stream info.
	 *
	 * @param html the uri to check
	 * @return true if the uri is valid and has changed
	 */
	private boolean isNewHtml(String html) {
		
		// True only for a non-null value that differs from lastHtml; null always gives false.
		// Example: lastHtml is null and the uri is "x", so the result is true.
		return html != null && !html.equals(lastHtml);
	}
	
	/**
	 * Restored from and saved under "LastBad7Html"; marked volatile so reads from other threads
	 * see the latest value.
	 */
	volatile String lastHtml;
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		// Managed dialogs: id 2 is the track info view and id 3 is the progress dialog while
		// metadata loads. A dialog is created once per id until removeDialog, and onPrepareDialog
		// runs before each show.
		switch (id) {
		
			case 2:

				// The inflated view is kept so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Closing clears the flag, so onSaveInstanceState no longer saves the
						// dialog as open.
						showingTrackInfo = false;
					}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;

					}}).create();
				break;
				
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info)); 
				
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {

						// Cancelling stops the lookup and removes dialog 3 so the next show
						// recreates it. With no task running, pendingItem stays set.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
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

	private View trackInfoView;
	boolean showingTrackInfo;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		TextView textView;
		
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2:
			
				// Each optional section (artist, album, year, stream info, description) appears
				// with its heading and divider only when its text is non-empty, and is removed
				// from the layout otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title text instead.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :  getString(R.string.track_has_no_title));
					}
					
					View textLabel = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					textLabel = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					
					textLabel = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					textLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					textLabel = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textLabel != null) {
							textLabel.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// scrolling earlier would not hold.
								scrollView.post(new Runnable() { 
								      @Override
								      public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
								      }
								 });
							}
						}
					} else {
						if (textLabel != null) {
							textLabel.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
				
			case 3:

				// Preparing dialog 3 starts the lookup for pendingItem. Live streams are queried
				// with StreamInfoTask; asset and file tracks have their metadata read by the
				// matching task. Each task gets a listener or callback built with this activity
				// and the item.
				final AudioItem audioItem = pendingItem;
				
				if (audioItem != null) {

					// A live stream whose uri equals lastHtml is not queried again, and its basic
					// info is shown at once.
					if (audioItem.type.isLiveStream()) {
												
						// Only query a stream that has not previously failed to deliver stream info.
						if (isNewHtml(audioItem.uri)) {
							// Save the item for processing.
							pendingItem = audioItem;
							StreamInfoTask task = new StreamInfoTask(new Audio71256MetadataListener(this, audioItem));
							
							metadataTask = task;
							task.execute(new String[] {audioItem.uri});
						} else {
							// Show dialog with basic info.
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
						
					} else {
						
						// Remember this item for later processing.
						pendingItem = audioItem;
						
						TrackInfoCallback callback = new Audio71256TrackInfoLoadedCallback(this, audioItem);
						
						if (audioItem.isAsset()) {
							
							AssetMetadataTask task = new AssetMetadataTask(callback);
							metadataTask = task;

							try {

								// The asset path is prefixed with the playlist folder when there
								// is one. Example: folder "Audio71256" and uri "a.mp3" open
								// "Audio71256/a.mp3".
								String asset = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									asset = folder + "/" + asset; 
								}

								// openFd throws IOException for a missing asset; the catch then
								// clears the lookup and shows basic info instead.
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(asset)});
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								
								// Posted, because this runs while dialog 3 is still being prepared
								// and showTrackInfo removes that dialog.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, TrackMetadata.empty());
										}
									});
								}
							}
							
						} else {

							FileMetadataTask task = new FileMetadataTask(callback);
							metadataTask = task;
							task.execute(new String[] {audioItem.uri});
						}
					}
				} else {
					// Nothing to show; close the progress dialog.
					if (handler != null) {
						// With no pending item there is nothing to look up, so dialog 3 is removed
						// once preparation has finished.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
				
			default:
				break;
		}
	}

	/** Fills in the track info fields and shows the track info dialog. */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackInfo) {

		// The lookup fields are cleared at once, so state saved after this no longer records a
		// lookup in progress.
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// The handler was created with the activity on the main thread, so the dialog work
			// below runs there whichever thread calls showTrackInfo.
			handler.post(new Runnable() {
							
				@Override
				public final void run() {
					
					// The progress dialog closes before the info dialog opens.
					removeDialog(3);

					String info;
					
					// Only the exact instance returned by TrackMetadata.empty() counts as "no
					// data"; any other metadata object is formatted.
					if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
						final String eol = System.getProperty("line.separator");
						
						// A non-empty stream title goes under the track title after a blank line.
						trackInfoTitle = (trackInfo.getStreamTitle().length() > 0) ?
								trackItem.title + eol + eol + trackInfo.getStreamTitle() :
								trackItem.title;
								
						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate, joined with the platform line separator.
						info = new StringBuilder()
								.append(getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(eol)
								.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
								.append(eol)
								.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
								.append(eol)
								.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
								.append(eol)
								.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
								.toString();
					} else {
						trackInfoTitle = trackItem.title;
						info = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) runs onPrepareDialog, which reads the fields set just above.
					showDialog(2);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/** A broadcast receiver to receive intents. */
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop. Every
	 * broadcast is ignored unless the service is playing a playlist that matches this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
		    String action = intent.getAction();
		    
		    // Only process actions if this activity is active.
		    if (!isPlayingThisPlaylist()) {
		    	return;
		    }
		    
			if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
				intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws for a null or unknown state string, so the sender must
				// supply a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				
					// Preparing shows the new title, switches to the pause button, stops blinking
					// and resets the position to 0:00.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						
						break;
						
					case Stopped:
						
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// The "no track" placeholder is kept; any other title is cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						
						// Playing reruns refreshPlaybackUi, which restarts the one-second
						// progressUpdater loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
						
					case Paused:

						updatePlayPauseButtons(false);
						// Paused keeps the position but blinks the time display until stopBlinking
						// runs.
						if (blinker != null) {
							blinker.start();
						}
						
						break;
						
					default:
						break;
				}
				
				// After any state change the list is redrawn so the rows reflect the current
				// track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
				
				// Position updates are dropped while the seek bar has not been resolved.
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
				
				// An empty text shows the no_track placeholder. While the service is stopped and a
				// real title is already shown, the title is cleared to "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
					
						// If the track has been stopped and there is a previously set track title, don't set another one.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
				
				String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
				
				// A non-null error message replaces the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/** A broadcast receiver to receive playlist intents. */
	private PlaylistManagerReceiver playlistReceiver;
	
	/** A broadcast receiver to receive ringtone intents. */
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Updates the indicators for the specified repeat mode.
	 * @param repeatMode the repeat mode
	 */

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		// OFF and any unknown mode show the plain repeat icon with the inactive tint; ONE_TRACK
		// shows the repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
						
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Updates the progress bar, times and title from the player state.
	 */
	
	private void refreshPlaybackUi() {
		
		// Looked up afresh each time, because onStop sets the field to null. When the service
		// plays this playlist, the method sets the range, position, times and title, and attaches
		// the seek listener. Otherwise it disables the bar and shows zeros and "no track".
		progressBar = (SeekBar)findViewById(R.id.seekbar);

		if (progressBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {
				
				progressBar.setEnabled(true);
				
				// Without a loaded track only the position is reset; the range and times stay as
				// they were.
				if (audioService.hasTrack()) {
				
					progressBar.setMax(audioService.getDuration());
	
					// With the view already cached, only an empty or placeholder title is
					// replaced. When the view field is null, as after playTrackAt or onStop, the
					// title is always replaced.
					if (trackTitleView != null) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
					} else {
						setTrackTitle(audioService.getNowPlayingText());
					}
						
					int seekPosition = audioService.getCurrentPosition();
					String seekPositionString;
	
					// -1 means the service has no position, which is shown as 0 and "0:00"; the
					// duration below follows the same rule.
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						seekPositionString = TimeFormatter.format(seekPosition);
					} else {
						progressBar.setProgress(0);
						seekPositionString = "0:00";
					}
					
					setCurrentTime(seekPositionString);

					int totalTime = audioService.getDuration();
					
					String totalTimeString =  totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					
					setTotalTime(totalTimeString);
	

					if (audioService.isPlaying()) {
						// Starts the one-second loop; progressUpdater keeps reposting itself while
						// the service reports playing.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					
				} else {
					progressBar.setProgress(0);
				}
				
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags seek, so the programmatic setProgress calls elsewhere do
						// not feed back into the service. The time label follows the drag even
						// when the seek itself is skipped.
						if (fromUser && audioService != null) {
							
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}		
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					
					}
				});
				
				// Decides between the play and pause buttons; updatePlayPauseButtons also checks
				// isPlayingThisPlaylist.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The list is redrawn so rows lose any playing-state display.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Performs a periodic update of the progress bar */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			// Runs on the main thread through the seek bar's post queue and stops rescheduling
			// once the service is no longer playing.
			if (audioService != null ) {
			
				if (progressBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						// A -1 position is passed to the seek bar as it is; ProgressBar clamps
						// progress into its range.
						progressBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * The service connection to the audio cache service.
	 */
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {

			// Loads "audio_cache.dat" first and then merges "Audio71256_cache.dat" into it; the
			// order means the second file's entries are added on top of the loaded cache.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

			cacheBound = true;
			
			// Load the cache.
			cacheService.load("audio_cache.dat");
			cacheService.mergeAndDelete("Audio71256_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// A disconnect leaves cacheService set and drops only the flag and cacheProxy.
			cacheProxy = null;
		}
	};
	
	/**
	 * Created on the main thread with the activity, so work posted to it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/** The media player service. */
	private AudioService audioService;
	
	/** The cache service. */
	private AudioCacheService cacheService;
	
	private CacheSession cacheProxy;

	/** Stops the time display from blinking */
	private void stopBlinking() {
		// Needs both the timer and the time view. The time is made visible again so a stop in
		// mid-blink does not leave it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flips on every blink tick; the runnable shows the time when it is true and hides it
	 * otherwise.
	 */
	private boolean blinkVisible = false;

	private BlinkTimer blinker = new BlinkTimer( 
			
			new Runnable() {

				@Override
				public final void run() {
					
					if (currentTimeView != null) {
					
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/** Returns true if the cached file exists. */
	private boolean cacheFileExists(String filename) {
		
		// False when the cache service is not bound or the name is null or empty; otherwise it
		// checks whether the service's path for that name exists on disk.
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}
	
	/**
	 * Background pass that makes cache entries agree with the files on disk, the caching settings
	 * and current playback. The activity field must be set before execute. It returns a Boolean
	 * telling whether anything changed, and onStop cancels it through syncTask.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio71256 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			
			Playlist playlist = activity.playlist;
			
			// Returns true if the cache items have been changed.
			boolean changed = false;

			final int playListCount;
			
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// is then false.
			if (playlist != null && activity.cacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					
					// Unless the service plays a matching playlist, current is AudioItem.empty(),
					// so no row counts as the current item.
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					playListCount = activity.playlist.size();
					for (int i = 0; i < playListCount && !isCancelled(); i++) {
						
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							
							String uriNoQuery = audioItem.uri;
							
							boolean isCurrentItem = audioItem.isSameAs(current);
							
							if (activity.cacheService.contains(uriNoQuery)) {
	
								CacheItem cacheItem = activity.cacheService.getItem(uriNoQuery);
								
								// Rules for each cached entry: the downloaded flag stays only
								// while caching is on and the file exists. An entry in state
								// DOWNLOADED without the flag gets the flag if its file is
								// present, and is reset to NONE if it is not.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										// Either not available, or caching has been disabled, so remove.
										activity.cacheService.setDownloaded(uriNoQuery, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Make sure the file still exists
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(uriNoQuery, true);
									} else {
										activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
			
								// Check if a download was interrupted, or playback moved on.
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-download on, a QUEUED remote, non-live item is
								// downloaded again, which covers a download interrupted earlier.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadSimple(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
									activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The service's current item is marked STREAMING, PLAYING or PAUSED to
							// match the service, whether or not the cache already knew it.
							if (isCurrent && isCurrentItem) {
								
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.PLAYING);
									}
									
									changed = true;
									
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}					
					}
				} else {
					// Without a service only the file checks run, and no playback state is
					// changed.
					playListCount = activity.playlist.size();
					for (int i = 0; i < playListCount && !isCancelled(); i++) {
						
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem == null) {
							continue;
						}
						
						String uriNoQuery = audioItem.uri;
						
						if (activity.cacheService.contains(uriNoQuery)) {
	
							CacheItem cacheItem = activity.cacheService.getItem(uriNoQuery);
							
							if (cacheItem.downloaded) {
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(uriNoQuery, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(uriNoQuery, true);
								} else {
									activity.cacheService.setStatus(uriNoQuery, CacheItem.CacheState.NONE);
								}
							}
							
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}
		
		@Override
		protected final void onPostExecute(Object returnValue) {
			
			Boolean changed = (Boolean) returnValue;
			
			// A cancelled task or an unchanged cache skips the redraw; the activity's recycler may
			// already be null.
			if (!isCancelled() && changed && activity.recyclerView != null) {
					
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Shows the refresh progress on the action bar, or defers it until the menu item exists.
	 */
	
	private void showRefreshAction() {
		
		// The menu item exists only after onCreateOptionsMenu, so an early call sets
		// progressPending and onCreateOptionsMenu expands the item later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	
	/**
	 * Called to hide the refresh progress on the action bar.
	 */

	private void hideRefreshAction() {
		
		// progressPending is cleared even without a menu item, so a deferred spinner is not shown
		// afterwards.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressPending = false;
	}

	/** The current playlist. */
	private Playlist playlist;
	
	/**
	 * Initializes the UI for the current playlist
	 */
	
	private void refreshList() {
		
		// Creates the adapter on the first call and swaps the playlist into it afterwards, then
		// restores the saved scroll row. Finally, if a service is bound, it runs the same autoplay
		// rule as onServiceConnected.
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
					playlist, R.layout.audio_list_row_audio71256));
	
		} else {
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}

		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null) {

			// Example: autoPlayTrack is 2 and the service is stopped, so track 2 plays. Either way
			// the index is cleared, and execution falls through to clear autoPlayOnStart as well.
			if (autoPlayTrack >= 0) {
				
				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && !isCurrent)) {
					
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
			} else if (autoPlayOnStart) {

				boolean isCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrent)) {
					
					playTrackAt(0);
				}
			} else {
				// With no autoplay request pending, the method ends here.
				return;
			}
			
			autoPlayOnStart = false;
		}
	}
	
	/**
	 * Plays the track at the specified index.
	 * @param index the track index
	 */
	private void playTrackAt(int index) {
		
		if (playlist != null) {
			// The local current index moves even when the service is missing, so the list
			// highlights the chosen row.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		// The item comes from the adapter; with no adapter, or an index the adapter returns no
		// item for, nothing is sent to the service.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		
		if (item != null && audioService != null) {
				
			 // Call service to start playback immediately
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			
			 // Start playing
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// PLAY carries the index; the service gets the playlist object directly just above.
			serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
			
			startService(serviceIntent);

			// Clearing the cached view makes refreshPlaybackUi write the new track title
			// unconditionally.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the same intent lets onServiceConnected refresh the UI once the
				// service is up; when already bound, the UI refreshes right away.
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	

	/**
	 * The playback mode key
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Sets the repeat mode, both for the activity and the current playlist
	 * @param repeatMode the repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		
		// Updates the service, the local playlist, the indicator and the saved preference, then
		// shows the optional message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
	
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				// Stored by enum name; loadRepeatPref reads it back with valueOf. commit writes
				// synchronously.
				edit.putString(REPEAT_MODE, repeatMode.name());
				
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Shows either the play or the pause button.
	 */
	
	private void updatePlayPauseButtons(boolean isPlaying) {

		// The pause button shows only while the service is playing this activity's playlist; in
		// every other case the play button shows, and exactly one of the two is visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}	
		
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Sets the shuffle mode, both for the activity and the current playlist
	 * @param shuffleMode the shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Only SHUFFLE reorders the lists; switching to SEQUENTIAL changes the mode field but
			// leaves the current order as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist tempPlaylist;
		
		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		} else {
			tempPlaylist = null;
		}
	
		if (tempPlaylist != null) {

			tempPlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled unless hasSameOrder reports it matches our
				// playlist; with no local playlist it is always reshuffled.
				boolean needsShuffle = playlist != null ? !tempPlaylist.hasSameOrder(playlist) : true;
				if (needsShuffle) {
					tempPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				// Saved under PLAYLIST_MODE by enum name, read back by loadShufflePref.
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}	
	
	/**
	 * Gets a preferences handler for this class.
	 * 
	 * @return the prefs
	 */
	private SharedPreferences getPrefs() {

		// A named preference file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from
		// getPreferences(), which holds the list position.
		return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Returns the saved repeat mode.
	 */
	private Playlist.RepeatMode loadRepeatPref() {

		// The default of OFF means this returns non-null whenever getPrefs does, so getRepeatMode
		// falls back to the playlist or service only when getPrefs returns null. valueOf throws if
		// the stored text is not a RepeatMode name.
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String settingString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(settingString);
		}
		
		return repeatMode;
	}
	
	/**
	 * Returns the current repeat mode.
	 */
	
	private Playlist.RepeatMode getRepeatMode() {
		
		// If there is a preference for this activity, return that value.
		Playlist.RepeatMode savedRepeatMode = loadRepeatPref();
		
		if (savedRepeatMode != null) {
			return savedRepeatMode;
		}
		
		// No preference for this activity. If there is a playlist, use its repeat mode.
		Playlist.RepeatMode repeatMode;
		
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			
			// Otherwise, if there is a service, use its repeat mode.
			repeatMode = audioService.getRepeatMode();

		} else {
			repeatMode = Playlist.RepeatMode.OFF;

		}
		
		return repeatMode;
	}
	
	/**
	 * Returns the saved shuffle mode.
	 */
	private Playlist.ShuffleMode loadShufflePref() {

		// Same pattern as loadRepeatPref, with SEQUENTIAL as the default.
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String settingString = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(settingString);
		}
		
		return shuffleMode;
	}
	
	/**
	 * Returns the current shuffle mode.
	 */
	
	private Playlist.ShuffleMode getShuffleMode() {
		
		// If there is a preference for this activity, return that value.
		Playlist.ShuffleMode savedShuffleMode = loadShufflePref();
		
		if (savedShuffleMode != null) {
			return savedShuffleMode;
		}
		
		// No preference for this activity. If there is a playlist, use its shuffle mode.
		Playlist.ShuffleMode shuffleMode;
		
		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		} else if (audioService != null) {
			
			// Otherwise, if there is a service, use its shuffle mode.
			shuffleMode = audioService.getShuffleMode();
		} else {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	
	/**
	 * Restores the playlist position from the list saved with saveListPosition.
	 */
	
	private void restoreListPosition() {

		// getPreferences() is private to this activity and separate from getPrefs.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// The row saved under "listIndex", defaulting to 0, is scrolled into view.
		if (preferences != null) {
			int firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}
	

	/**
	 * Saves the playlist position so it can be restored when an activity is restarted.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor ps = preferences.edit();
				if (ps != null) {
					ps.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						// The playback state and current track are written with the scroll row in
						// the same commit.
						ps.putString("playerState", playlist.playbackState.name());
						ps.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ps.commit();
				}
			}
		}
	}
	
	/**
	 * Hands the newly loaded playlist to the player service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		
		// Called after this.playlist has already been replaced by newPlaylist, so the isEqualTo
		// check compares the service's playlist with the new one. A different but matching
		// playlist inherits the service's current track; a non-matching one makes the method
		// return early, leaving the service unchanged. With no service playlist, the new one is
		// handed over directly.
		if (audioService != null && newPlaylist != null) {
			
			Playlist playbackPlaylist = audioService.getPlaylist();
			
			if (playbackPlaylist != null) {
				
				Playlist.prepare();
				
				if (!playbackPlaylist.isEqualTo(playlist)) {
					
					// If the playlist is different from the playback playlist,
					// they should be compatible.
					if (!playbackPlaylist.matches(newPlaylist)) {
						return;
					}
					
					int index = playbackPlaylist.getCurrentIndex();
					
					// If the service's index is -1 or no longer points at its current item, the
					// current item is found in the new playlist, first as an item and then by uri.
					// Example: the service is on index 4 but playing another item, so indexOf
					// locates it.
					if (index == -1 || !AudioItem.areSame(playbackPlaylist.getItem(index), audioService.getCurrentItem())) {
						
						// The playback playlist has moved onto another track; find
						// the equivalent track in the new playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);		
					}
				}
				
				// The new playlist takes over the service's playback state so the list shows
				// playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	
	/**
	 * Handles activity restarts; reloads or re-expands the playlist if necessary.
	 */
	@Override
	protected void onRestart() {
		// On restart an expandable playlist is refreshed according to the manager's saved status:
		// EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
		// does nothing.
		super.onRestart();
		
		if (playlistExpandable) {
			
			AdHelper.reset();
			
			PlaylistStatus playlistStatus = Audio71256_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	private boolean playlistExpandable;

	/**
	 * Handles activity resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handles activity pauses.
	 */
	@Override
	public void onPause() {
		
		// Saves the scroll row each time the activity leaves the foreground and clears
		// configRetained, which onRetainCustomNonConfigurationInstance sets again.
		super.onPause();
		
		saveListPosition();
		configRetained = false;
	}
	
	/** true to retain the configuration when the activity restarts */
	private boolean configRetained;
	
	/**
	 * Handles activity stops.
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the sync task, unbinds, unregisters the three receivers, drops the cached views
		// and hides the spinner.
		if (playlistExpandable && !Audio71256_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();

		}
				
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbind from the background service
		if (serviceBound) {
			// Unbinding clears both flags, so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister broadcast receivers.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	
		// The views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		progressBar = null;
		
		// Hide the refresh action
		hideRefreshAction();
	}
		
	@Override
	public void onDestroy() {
		
		// The running metadata lookup is cancelled so it does not report into a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;
		
		stopBlinking();
		
		// The service reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Checks whether the player service is using this activity's playlist.
	 * 
	 * @return true if it is, false if not
	 */
	
	private boolean isPlayingThisPlaylist() {
		
		// Compares with matches, not identity, so an equivalent playlist loaded separately still
		// counts as this one.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Saves the current playlist
	 */
	
	private void savePlaylist() {
	
		// Send a save intent
		Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.action.SAVE", null, this, Audio71256_PlaylistManager.class);
		// The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
		// is sent; the PLAYLIST_SAVED reply needs no action.
		serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71256_playlist.json");	
		Audio71256_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Cache sync task
	 */
	private CacheSyncTask syncTask;
	
	/**
	 * Handles activity starts.
	 */
	@Override
	public void onStart() {
		
		// Binds once, as the two flags prevent a second bind, and registers each receiver only
		// while its field is null. refreshPlaybackUi here may still see no service and show "no
		// track" until onServiceConnected calls it again.
		super.onStart();
		
		// Read from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			
			serviceBinding = true;
		
			Intent intent =  new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
			// Binding with BIND_AUTO_CREATE creates the service if needed; playback starts only
			// through later PLAY intents.
			intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection ,Context.BIND_AUTO_CREATE);
		}
		
		// Set up broadcast receivers
		if (audioServiceReceiver == null) {
			
			// Filters for the broadcasts handled by AudioServiceReceiver; TRACK_CHANGED is
			// received, but its branch does nothing.
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
		
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {

			// The playlist manager's replies for this activity; PLAYLIST_SAVED is accepted and
			// ignored.
			IntentFilter playlistLoaded = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoaded.addAction("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoaded.addAction("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoaded.addAction("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistLoaded.addAction("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.ERROR");

			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistLoaded);
			}
		}
		
		refreshPlaybackUi();
	}
		
	/** Receives intents from the ringtone setting service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
			
			}
		}
	}
	
	/** Receives intents from the Playlist Manager Service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		    // Loaded and expanded playlists take the same path: remember whether the service
		    // followed the old playlist, capture the saved modes, adopt the manager's playlist,
		    // sync the service, and rebuild the list and indicators.
		    String action = intent.getAction();
		    
			if ("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Was the audio service playing this playlist?
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// Save these now in case we are refreshing after a configuration change.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				
				final Playlist loadedPlaylist = Audio71256_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					
					// Must run after playlist is reassigned; refreshList may then autoplay,
					// because the service already holds a compatible playlist.
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// A loaded playlist is saved again after the modes are applied; expansion
					// saves through SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					
					// Now switch the service to match.
					if (wasPlaying) {
						// The service is switched only if it followed this playlist before, so
						// another playlist that is playing is left alone.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}					
				}
				

			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved playlist could be loaded, so it is built by expansion instead.
				expandPlaylist();
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Was the audio service playing this playlist?
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				
				// Save these now in case we are refreshing after a configuration change.
				Playlist.RepeatMode oldRepeat = getRepeatMode();
				Playlist.ShuffleMode oldShuffle = getShuffleMode();

				final Playlist loadedPlaylist = Audio71256_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Now switch the service to match.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;	
					}
				}
				
				// Expansion finished, so the spinner started by expandPlaylist is hidden even when
				// no playlist came back.
				hideRefreshAction();
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
				// Nothing more to do at this point
				
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71256.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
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
 
	@Override
	public void onSaveInstanceState(Bundle savedState) {
			
		// The keys must match the ones onCreate reads back. The scroll offset is read live from
		// the dialog's scroll view only while the dialog is marked as showing.
		super.onSaveInstanceState(savedState);
		
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		savedState.putString("LastBad7Html", lastHtml);

		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedState.putString("StatusText", statusText);

	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // Sharing is forced to always show as an action with its icon; when disabled, the item is
	    // removed.
	    if (shareActionEnabled) {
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
	    
	    // The refresh item exists only for expandable playlists, and a spinner requested before
	    // the menu existed is shown now.
	    if (refreshNeeded) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    
		    if (progressPending) {
		    	showRefreshAction();
		    }
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    boolean result;
	    
	    // The base class variant takes the inflater and a false flag; its result is what this
	    // method returns.
	    result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
	
		// -1 means no primary color, which leaves the control bar background unchanged. The
		// secondary color always goes to applyThemeColors, where -1 derives it from the toolbar
		// theme.
		if (primaryColor != -1) {
			
			toolbarColor = primaryColor;
			
			LinearLayout llay = (LinearLayout)findViewById(R.id.music_controls);
			if (llay != null) {
				llay.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(secondaryColor);
	}
   
	@Override
    protected void setContentView() {
	
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;
		boolean result;
		
		// Ticks the shuffle submenu entry that matches the saved mode: "off" for SEQUENTIAL and
		// "on" for any other mode.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				MenuItem subItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				
				MenuItem subItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int itemId;
				
				// Any mode other than ONE_TRACK or ALL_TRACKS ticks the "off" entry.
				switch (repeatMode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				subItem = subMenu.findItem(itemId);
				
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set while the activity is being recreated for a configuration change; onPause resets it.
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	
		super.onRestoreInstanceState(savedInstanceState);
	
	}

	/**
	 * Creates a PendingIntent that starts playback of the given track.
	 * @param requestCode the request code of the pending intent
	 * @param playlist the playlist
	 * @param trackTitle the track title
	 * @param index the track index 
	 * @return the pending intent, or null if error
	 */
	
	private PendingIntent getPlayPendingIntent(int requestCode, Playlist playlist, String trackTitle, int index) {

		 // Start playing
		Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
		playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
		 
		if (playlist != null) {
			playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);	
		}
		
		String managerPrefix = Audio71256_PlaylistManager.getActionPrefix();
		playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
	
		if (trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);	
		}
		
		// Add the Load Playlist intent so the service can load the playlist if necessary
		
		Intent loadIntent = Audio71256_PlaylistManager.buildLoadIntent(this, "Audio71256_playlist.json");
		// The nested intent gets its own fresh request code so it is not merged with another
		// track's load intent.
		PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
		playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		// Return the Pending Intent.
		return PendingIntent.getService(this, requestCode, playIntent, 0);
	}
	
	/** Called when the user has responded to a permission request. */
	 
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {

	    // The storage codes 1 to 3 set the pending track as the matching sound only when the first
	    // result is a grant; an empty result array means the request was cancelled. Other codes go
	    // to the base class, and the pending request is cleared on every path.
	    switch (requestCode) {
	    
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
	        
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            
	            	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            
	            break;

	        }
	        
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
	            
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			
		           	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            
	            break;

	        }
	        
	        case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
	        	
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	
	            	setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            
	            break;

	        }
	        
	        default: {
	        	
	        	super.onRequestPermissionsResult(requestCode,
        		    permissions, grantResults);
	        }
	    }
	    
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Sets the specified track as a ringtone, notification sound or alarm sound.
	 * @param trackIndex the track index
	 * @param type the RingtoneManager constant
	 */
	
	private void setTrackAs(int trackIndex, int type) {
		
		final int message;
		
		// Checks in order: external storage mounted, a playlist present, a valid index, not a live
		// stream, and telephony for ringtones. Only then is SetRingtoneService started with the
		// item, folder and type; each failed check shows its own toast.
		if (!isExternalStorageMounted()) {
			
			// External storage not available
			final String storageMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, storageMessage, Toast.LENGTH_LONG).show();
			
		} else if (playlist != null) {
			
			AudioItem audioItem = null;
			
			// Set the specified track as the resource
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			
			if (audioItem != null) {
				
				// Live stream can't be set as ringtone
				if (audioItem.type.isLiveStream()) {
					
					// The item is a live stream
					final String liveStreamMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(this, liveStreamMessage, Toast.LENGTH_LONG).show();
					
				} else {
					
					// Devices without telephony can't set ringtones.
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						
						// Not a phone
						final int phoneMessage = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, phoneMessage, Toast.LENGTH_LONG).show();
						
					} else {
				
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						// The item, the playlist folder and the type travel to the service in the
						// intent, so the service needs nothing else from this activity.
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
	
						startService(intent);
					}
				}
			} else {

				// For some reason we didn't get a track.
				message = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
		    		
			// There is no playlist to set a track from.
			message = R.string.error_no_playlist;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Requests permissions for ringtone settings by launching the system
	 * write settings activity.
	 * 
	 * @param type
	 *            the permission request type
	 * @param trackIndex
	 *            the track index
	 */

	private void requestWriteSettings(int type, int trackIndex) {

		// Stores the request like setAsWithPermission. OK opens the system write-settings screen
		// for this app's package with code 50, and onActivityResult continues from there; Cancel
		// or dismiss drops the request.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		final int messageId = R.string.write_settings_permission_request;
		final String message;
		message = getString(messageId);

		showConfirmDialog(message,

				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {

							// OK button
							case DialogInterface.BUTTON_POSITIVE:
								{
									// Show the settings activity.
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
									startActivityForResult(intent, APP_SETTINGS_REQUEST_CODE);	
								break;
							}

						// Cancel button
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},

				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	
	/**
	 * Checks whether the app may modify system settings.
	 * @return true if permission is granted, false if not
	 */
	private boolean canWriteSettings() {
		boolean granted;
		
		// Before API 23 writing settings needs no runtime grant, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		} else {
			granted = true;
		}
		
		return granted;
	}

	/** Determine whether this is a phone or Wifi device */
	private boolean isPhoneDevice() {

		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
		// without telephony.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		if (tm == null) {
			return true;
		}
		
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
	    // Only the MEDIA_MOUNTED state counts; read-only mounts and every other state give false.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Return a human readable string representing the ringtone type
	 * @param type the RingtoneManager constant
	 * @return the label, if the type is valid
	 * @exception IllegalArgumentException if the type is invalid
	 */
	
	private String getTypeLabel(int type) {
		
		final int resourceId;
		
		// Maps the RingtoneManager type to a label for toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
		
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		
		return getString(resourceId);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		
		switch (item.getItemId())   {
            
			// Options menu
			
			case R.id.goto_current_track:
				
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				
				break;
			
		
			case R.id.refresh: 

				// The scroll row is saved before expansion replaces the list, so refreshList can
				// restore it.
				saveListPosition();
				
				// Expand the playlist
				expandPlaylist();

				getEventName();	
				getActivityTitleForAnalytics();

				handled = true;
	
				break;
				

	        case R.id.share:

	        	String title = "";
	        	
		        // Prefers the service's now-playing text plus a remote uri, even if the service is
		        // on another playlist. Otherwise it describes the local current item, and as a
		        // last fallback it names the app.
		        if (audioService != null && audioService.hasTrack()) {
					String playbackTitle = audioService.getNowPlayingText();
					
					if (playbackTitle != null && playbackTitle.length() > 0 &&
	        			!playbackTitle.equals(getString(R.string.no_track))) {

						title = getString(R.string.listening_to, playbackTitle);
	        		}
		        	
		        	// Append the track uri if it can be shared.
		        	
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						
						title += audioItem.uri;
					}
					
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        	title = describeTrack(playlist.getCurrentItem());
		        }
		        
		        if (title.length() == 0) {
		        	title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
		        }

	        	// Send intent to share the track
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				
				startActivity(shareIntent);

	        	handled = true;
				
				break;
				
			case R.id.stop:
				
				if (audioService != null) {
					// Stop the player
					Intent serviceIntent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				
				handled = true;
				
				break;
				
			// Shuffle mode submenu
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the base class's
				// onOptionsItemSelected result is returned for them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat mode submenu
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; otherwise the item falls
				// through to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} 

				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} 

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} 
				
				break;

			default:
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);

	}


}
