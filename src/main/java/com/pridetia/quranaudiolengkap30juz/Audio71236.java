/*
 * Drives a screen that lists one fixed playlist of audio tracks and lets the user play, pause,
 * seek, shuffle and repeat them through a bound AudioService, with per-track actions such as
 * setting a ringtone, sharing, downloading and showing track details. onCreate builds the playlist
 * straight from resource arrays, or, when the resources call for expansion, asks the playlist
 * manager service to load or expand it; the results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Whenever a playlist arrives or the service connects, the two are
 * reconciled so the list highlight, buttons and seek bar follow the service's current track, and
 * AudioServiceReceiver keeps the controls current as playback changes. Shuffle and repeat modes
 * live in a shared preferences file and are pushed to both the local playlist and the service's.
 * Binding and receiver registration happen in onStart and are undone in onStop, which also saves
 * an expandable playlist.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu listener; refreshList passes it to PlaylistAdapter in all three roles.
 */
public class Audio71236 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Context menu items carry their action in the group id and the row position in the item id,
     * so onContextItemSelected reads both back; the group values must stay distinct because the
     * switch there dispatches on them alone.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_OVER = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request codes 1 to 3 each stand for one sound type (ringtone, notification, alarm) and
     * travel through requestPermissions so onRequestPermissionsResult can tell which setAsSound
     * call to finish.
     */
    private static final int STORAGE_PERMISSION_REQUEST_1 = 1;
    private static final int STORAGE_PERMISSION_REQUEST_2 = 2;
    private static final int STORAGE_PERMISSION_REQUEST_3 = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen; onActivityResult
     * checks for this code before resuming a pending sound request.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * the dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created while the activity is constructed, so posted work runs on the thread that built the
     * activity; showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether later updates may
     * overwrite the title.
     */
    private String statusText = null;
    /**
     * The metadata task currently running for the track info dialog, kept so the progress dialog's
     * cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask infoTask = null;
    /**
     * Item whose details are being fetched; it is saved in the instance state, and onCreate treats
     * a restored value as a pending info request.
     */
    AudioItem pendingInfoItem = null;

    /**
     * Inflated once per dialog in onCreateDialog and refilled by onPrepareDialog each time the
     * dialog is shown.
     */
    private View trackInfoView = null;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled; it
     * is saved across restarts so the dialog contents and scroll position can be restored.
     */
    boolean showingTrackInfo = false;
    /**
     * Vertical scroll of the info dialog's description area, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY = 0;
    /**
     * The info fields hold the text shown in the track info dialog; showTrackInfo fills them and
     * onPrepareDialog hides every section whose text is null or empty.
     */
    String infoTitle = null;
    String infoAlbum = null;
    String infoArtist = null;
    String infoYear = null;
    String infoShoutcast = null;
    String infoDescription = null;
    /**
     * Compared with a live stream's location by isNewHtml to decide whether stream details are
     * fetched; it is persisted in the instance state under the "LastBad7Html" key.
     */
    volatile String lastBadHtml = null;

    /**
     * Set only on a fresh launch that did not come from the notification; refreshList or
     * onServiceConnected consumes it once both a playlist and the service exist.
     */
    private boolean shouldAutoPlay = false;

    /**
     * Both are created in onCreate; several methods call recyclerView directly and rely on
     * onCreate having set it.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /**
     * Found only when needRefreshAction is set; startRefreshSpinner and stopRefreshSpinner change
     * nothing visible while it is null.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Records that a spinner start was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built; it is also saved in the instance
     * state.
     */
    private boolean refreshAnimating = false;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh action only in
     * that case.
     */
    private boolean needRefreshAction = false;
    /**
     * Decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * Current local playlist; it may be replaced by the manager's loaded or expanded copy or by
     * the service's own instance in onServiceConnected, so other code must not hold on to an old
     * reference.
     */
    private Playlist playlist = null;
    private CacheSession cacheHandle = null;
    private boolean blinkVisible = false;
    /**
     * A pending sound request survives the permission dialogs through these two fields; -1 in
     * either means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Set when the configuration is being retained and reset in onPause.
     */
    private boolean retainingConfig = false;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null, so repeated onStart calls do not register twice.
     */
    private LocalBroadcastManager broadcastManager = null;
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Toast that is reused for status messages
    private Toast toast = null;
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Feature switches: each gates both the context menu entry and its handler, and
     * shareMenuEnabled decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
    /**
     * Resource id of the app name, looked up once in onCreate and used as the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Registered in onStart for the two result actions of the ringtone service, and unregistered
     * in onStop with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one and is reconciled with the service, a missing saved playlist triggers expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Taken before the playlist field is replaced below, so it reflects the old
                // playlist: true when the service exists and either has no playlist or is on one
                // matching ours; && binds tighter than ?:, so the expression is just that
                // condition. The modes are read now too, and because the saved preference wins in
                // getRepeatMode and getShuffleMode, the loaded playlist's own modes are
                // overwritten with the saved choice.
                boolean alreadyPlaying = (audioService != null) &&
                       (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;

                // Get our adapter's RepeatMode and ShuffleMode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist; null
                // means there is nothing to apply and the broadcast has no effect.
                Playlist loadedPlaylist = Audio71236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // From here on playlist is the loaded instance; the sync below moves its
                    // current index to the service's track before the list is redrawn, so the
                    // highlight follows playback rather than the index stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize our loaded playlist with AudioService's playlist
                    syncWithServicePlaylist(playlist);

                    // Refresh the list, repeat and shuffle icons
                    refreshList();
                    // The icons are redrawn from the saved modes just written into the playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // savePlaylist above writes the playlist back through the manager with these
                    // modes. When the service was idle or already on this playlist, it is pointed
                    // at the new instance with its start index reset to 0.
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek UI and buttons
                    updateSeekUi();

                    // Blink the current time if the current track is paused
                    if (audioService != null && isCurrentPlaylistPlaying())
                    {
                        // A paused track of this playlist starts the time display blinking, the
                        // same cue onServiceConnected and the state receiver give.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We're loading the default playlist
                expandPlaylist();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Get the expanded playlist
                boolean alreadyPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;

                // Get our adapter's RepeatMode and ShuffleMode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same reconciliation as the loaded branch, but without saving, because
                // expandPlaylist already asks the manager to save after expanding, and without a
                // seek bar refresh.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio71236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize our expanded playlist with AudioService's playlist
                    syncWithServicePlaylist(playlist);

                    // Refresh the list, repeat and shuffle icons
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The refresh spinner is stopped after this block whether or not a playlist
                    // came back.
                    if (alreadyPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh spinner if spinning
                stopRefreshSpinner();

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name, and valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING has an effect:
                // it stops the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Points AudioService at newPlaylist while keeping the service's current track selected in it.
     * If the service holds a playlist of another kind (matches is false), it returns without
     * touching the service, which keeps its own list. For the same kind, the service's current
     * index is reused when that slot still holds the service's current item; otherwise the item is
     * searched in newPlaylist, first as an item and then by uri. Example: the service's index is
     * -1 but it plays a track whose uri sits at position 5 of newPlaylist, so newPlaylist's
     * current index becomes 5.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Compares with the playlist field, which the receiver has already set to
                // newPlaylist, so an identical playlist skips the index search.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // A stale index (-1, or a slot that now holds another track) falls back to the
                    // search below; a null current item sets the index to -1.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // Sync our playlist with AudioService's playlist
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // Copies the service's state so the list shows the right playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service exists and newPlaylist is not null, except for the
            // early return above, so in those cases the service ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text for a track as "title (album, artist, year) location", leaving out
     * empty parts, and the brackets when all three are empty, and adding the uri only for remote
     * items. Example: title "A", no album, artist "B", year "1999", local file, gives "A (B,
     * 1999)". Without a title it uses the uri alone, or an empty description. The result always
     * goes through the listening_to format string, even for a null item.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            String artist = null;
            String album = null;
            String year = null;
            // Album, artist and year are only looked at when a title exists.
            if (title != null && title.length() > 0)
            {
                // Get info from the track item
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                }
                if (hasAlbum)
                {
                    title += album;
                    if (hasArtist)
                    {
                        title += ", ";
                        title += artist;
                    }
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                } else if (hasArtist)
                {
                    title += artist;
                    if (hasYear)
                    {
                        title += ", ";
                        title += year;
                    }
                } else if (hasYear)
                {
                    title += year;
                }
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += ")";
                }

                if (item.isRemote())
                {
                    // Named location - include it
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                description = title;
            } else
            {
                // We don't have a title - use location
                String location = item.uri;
                if (location != null && location.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, description);
        return text;
    }

    /**
     * Finishes a set-as-sound request once WRITE_EXTERNAL_STORAGE is held. The request code and
     * track index are stored first so the dialog callbacks and onRequestPermissionsResult, which
     * receive neither directly, can complete or clear them. Without the permission it either shows
     * an explanation first, when the platform says a rationale should be shown, or asks for the
     * permission at once; with it, the matching setAsSound call runs immediately.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK asks for the permission with the stored request code, leaving
                                // the pending fields for onRequestPermissionsResult to use and
                                // clear; Cancel and any other button drop the request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio71236.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Back or a touch outside counts as refusal and clears the pending
                            // request.
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Permission is denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else
            {
                // Request permission
                ActivityCompat.requestPermissions(Audio71236.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else
        {
            // We already have permission
            // Call the method that uses permission to do its job
            switch (requestCode)
            {
                // Each request code maps to one RingtoneManager type; an unknown code runs nothing
                // but still clears the pending fields below.
                case STORAGE_PERMISSION_REQUEST_1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * as an extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Load the playlist
        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.LOAD", null, this, Audio71236_PlaylistManager.class);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71236_playlist.json");
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the info fields from the item and the fetched metadata and switches from the progress
     * dialog to the info dialog. The task and pending item are cleared first so the progress
     * dialog's cancel handler no longer cancels a finished task. All dialog work is posted through
     * the handler, so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clean up
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            // Remove the 'Getting track info' dialog and show the 'Track info' dialog
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    // Null, or the very object TrackMetadata.empty() returns (compared by
                    // identity), means no stream details, and only the item's title and
                    // description are used.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        // Metadata is empty - use the track's fields
                        infoTitle = item.title;
                        infoYear = "";
                        infoArtist = "";
                        infoAlbum = "";
                        infoShoutcast = "";
                        infoDescription = item.description;

                    } else  {
                        // Shoutcast metadata is not empty
                        infoTitle = ((metadata.getStreamTitle().length() > 0) ? item.title + newLine + newLine + metadata.getStreamTitle() : item.title);

                        // Album, artist and year are always set empty in this branch, so
                        // onPrepareDialog hides those sections; the stream title, when present,
                        // follows the item title after two line breaks.
                        infoYear = "";
                        infoArtist = "";
                        infoAlbum = "";
                        infoDescription = item.description;

                        // A non-zero online value picks the online label; listener counts, peak
                        // and maximum listeners and bitrate follow, one per line.
                        String onlineStatus = getString((metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        infoShoutcast = onlineStatus + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Starting at scroll 0 keeps a new dialog from reusing the previous track's
                    // description position; showingTrackInfo lets onPrepareDialog fill the dialog
                    // and lets a restart show it again.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle button: the active color when shuffling, otherwise the inactive color and
     * the plain shuffle drawable. The SHUFFLE case keeps whatever drawable is already set, and a
     * missing button is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int backgroundColor = 0;
            switch (mode)
            {
                // Shuffle is on - get the active color
                case SHUFFLE:
                    backgroundColor = activeColor;
                    break;

                // Shuffle is off - get the inactive color
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    backgroundColor = inactiveColor;
                    break;
            }

            // Update the shuffle icon
            shuffleIcon.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, redraws the
     * icon, persists the mode under "PLAYLIST_MODE" and shows the message when one is given; the
     * options menu passes null so no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Update the playlist's mode
        if (playlist != null)
        {
            // Turning shuffle on reorders the local playlist immediately; turning it off only
            // records the mode here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from ours or there
                // is no local playlist, so a service list already in our order is not shuffled
                // into a different one.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    // Shuffle the service's playlist unless it has the same tracks as ours
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Save the ShuffleMode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the mode is stored before this returns;
                // readSavedShuffle reads the same key.
                editor.commit();
            }
        }

        // Show the message
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Picks the drawable and tint for the repeat button: OFF uses the plain repeat drawable in the
     * inactive color, ONE_TRACK the repeat-one drawable and ALL_TRACKS the plain drawable, both in
     * the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int backgroundColor = 0;
            int resId = 0;
            // Load the drawable that's appropriate for the RepeatMode
            switch (mode)
            {
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    backgroundColor = activeColor;
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    backgroundColor = activeColor;
                    break;

                case OFF:
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    backgroundColor = inactiveColor;
                    break;
            }

            // Update the repeat icon
            repeatIcon.setImageDrawable(getResources().getDrawable(resId));
            repeatIcon.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, redraws the icon and
     * persists the mode under "REPEAT_MODE", which readSavedRepeat reads back. Unlike shuffle, the
     * service's playlist object is not edited here; the service is told through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Update the icons
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Save the RepeatMode
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One click listener serves both buttons and must tell them apart by its which argument; back
     * or an outside touch goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button instead of play only when isPlaying is true and this playlist is the
     * one the service holds. Example: the service playing another screen's playlist still leaves
     * play shown here. The buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean isCurrent = (isPlaying ? isCurrentPlaylistPlaying() : false);
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is not bound or the name is null or empty; otherwise checks
     * that the path the cache service builds for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null location other than lastBadHtml; onPrepareDialog uses it to decide
     * whether to start a stream info fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Write-settings access is granted on a system settings screen rather than through
     * requestPermissions, so this stores the pending request and, after confirmation, opens that
     * screen for this package; onActivityResult then checks canWriteSettings and resumes through
     * setSoundWithPermission. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Permission is denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    /**
     * Shows a short message through one reused Toast, so a new message replaces the text of the
     * last instead of creating another toast. Null or empty messages are ignored; the
     * do/while(false) only exists so the checks can leave early with break.
     */
    private void showToast(String message)
    {
        do {
            if (message == null || message.length() == 0)
                break;

            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast == null)
                break;

            toast.setText(message);
            toast.show();
        } while (false);
    }

    /**
     * Starting tints; applyColors replaces both from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Sets the active and inactive tints and applies them to the control views. A color of -1
     * means the toolbar theme's primary color; if that theme attribute is missing, activeColor
     * keeps its previous value. The inactive color is derived from the active one through the
     * theme when it exists and equals it otherwise. Shuffle and repeat get the inactive tint here;
     * updateShuffleIcon and updateRepeatIcon recolor them to match their modes later.
     */
    private void applyColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Update the icons
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) { icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) { icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(activeColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(activeColor); }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) { icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) { icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) { icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) { icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(activeColor); }
    }

    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra, -1 when none; read only
     * on a fresh create and reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Hands one track to SetRingtoneService for the given RingtoneManager type after checking that
     * external storage is mounted, a playlist and the item exist, the item is not a live stream
     * and, for ringtones only, that the device has phone service. Each failed check shows its own
     * long toast instead. The service receives the item, the playlist's folder and the type.
     */
    private void setAsSound(int position, int ringctoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range position yields null and the "could not get selected item"
                // message.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't set a ringtone on a live stream - cancel the operation
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringctoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringctoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // No phone service - cannot set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringctoneType);
                        startService(intent);
                    }

                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else
            {
                // There is no playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else
        {
            // External storage is not mounted - cannot set sound
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringctoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up again on every updateSeekUi call and cleared in onStop, so position broadcasts and
     * the progress updater stop touching it until the screen is shown again.
     */
    private SeekBar seekBar;
    /**
     * Cached by setCurrentTime and setTotalTime on first use.
     */
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts the track at position: the local playlist's current index is set, the service gets
     * this playlist and a play action carrying the index. If the service is not bound yet, binding
     * starts with the same intent and bindRequested is set so onStart does not bind again;
     * otherwise the seek UI is refreshed at once. Nothing is sent when the adapter has no item at
     * that position or the service reference is missing.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekUi replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else
            {
                updateSeekUi();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * and the callers here only pass the three supported types.
     */
    private String getSoundLabel(int soundType)
    {
        int labelResId = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(labelResId);
    }

    /**
     * Cleared by playTrack and onStop; updateSeekUi treats null as a sign that the title needs
     * refreshing.
     */
    private TextView trackTitleView = null;

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * built from an expander holding only the fixed id, the saved modes and this class as owner is
     * published as the manager's current playlist before the service starts, and the manager is
     * told to save after expanding. The refresh spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        // Launch the PlaylistManager to expand the playlist
        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71236_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71236/playlist_496147_504518_71236";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio71236_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71236_track_files);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71236_track_titles);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71236_track_descriptions);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71236_track_types);
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71236_playlist.json");
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the refresh spinner
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and reuses it afterwards. An explicit autoPlayTrack from
     * the launch intent wins over shouldAutoPlay. Either is consumed once both a playlist and the
     * service exist, even when nothing is started. Playback starts only when the service is
     * stopped, or paused on a playlist of another kind, so a paused session of this playlist is not
     * restarted.
     */
    private void refreshList()
    {
        // Without the list view there is nothing to show and auto-play is not attempted.
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity in all three listener roles; later calls
        // only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71236));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreScroll();

        // Without a playlist or the service, both auto-play fields are left as they are, so
        // onServiceConnected can consume them when the service arrives.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on this playlist, so isSame is true and nothing
                // starts; paused on another playlist, the requested track starts.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else
            {
                if (!shouldAutoPlay)
                    return;

                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }

            }
            // Reached only by the autoPlayTrack branch or when shouldAutoPlay was set, so either
            // way the default auto-play is used up.
            shouldAutoPlay = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, whereas the scroll and player
     * state go through getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Returns the saved repeat mode; the playlist, the service and finally OFF are consulted only
     * when readSavedRepeat returns null, which happens only if no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeat();
        if (repeatMode == null)
        {
            // Didn't get the saved repeat mode, so get from playlist if we have one
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved mode, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = readSavedShuffle();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key defaults to OFF, so the result is non-null whenever preferences exist; a
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeat()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Same as readSavedRepeat, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readSavedShuffle()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Scrolls to the list position saved by saveScroll, or to 0 when nothing was saved.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible list position, using 0 when no row is fully visible (-1), plus
     * the playlist's playback state and current index when a playlist exists.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this only checks that the service holds a playlist matching ours; it is
     * also true while the service is paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) ? true : false);
    }

    /**
     * Below API level M write-settings access needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            hasPhoneService = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only storage counts as not mounted.
     */
    private static boolean isStorageMounted()
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in refreshAnimating so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears the pending-start flag, so a later
     * menu rebuild does not restart it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the seek bar, times, title and play buttons in line with the service. When the
     * service holds our playlist, the bar is enabled and filled from the service's position and
     * duration, and a progress update is scheduled while playing; otherwise everything is reset to
     * "0:00" and the no_track title. The seek listener is installed again on each call.
     */
    private void updateSeekUi()
    {
        // Looked up every time because onStop clears the field and the view may have been
        // recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Update the maximum position
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is replaced only when the view was not cached, no title is set
                        // or it shows no_track, so an error message or a title set by a broadcast
                        // is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the current position
                    String positionText = "0:00";
                    int position = audioService.getCurrentPosition();
                    // A position of -1 leaves the bar at 0 and the text at "0:00"; the same rule
                    // applies to a duration of -1 below.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionText);

                    // Update the total duration
                    positionText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        positionText = TimeFormatter.format(duration);
                    }
                    setTotalTime(positionText);

                    // While we're on-screen, update the time
                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every second while the service is playing
                        // and stops by itself once it is not.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else
                {
                    // Update the current position
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, so progress set by code or broadcasts does
                        // not feed back into seekTo. Seeking happens only for our own playlist,
                        // but the time text follows the thumb either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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

                // The buttons follow the actual playing state, whereas the bar and title follow
                // the playlist match.
                boolean isPlaying = false;
                if (audioService != null)
                    isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);

            } else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Resetting to no_track lets the next updateSeekUi or broadcast write a real
                // title.
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraws the rows so none keeps a playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist and then asks the manager
     * service to save it to the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.action.SAVE", null, this, Audio71236_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71236_playlist.json");
        Audio71236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set by onServiceConnected and cleared only in onDestroy, so it can outlive the binding
     * between onStop and the next connection.
     */
    private AudioService audioService = null;
    /**
     * serviceBound is true from connection until onStop unbinds; bindRequested keeps onStart and
     * playTrack from binding twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The service object comes from the binder's serviceRef; the steps below all check
            // audioService for null.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Draws the controls as soon as the service is known, before the playlists are
            // reconciled below.
            updateSeekUi();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Sync loaded playlist with AudioService's playlist
            if (playlist != null && audioService != null)
            {
                // An empty service gets our playlist, while a service already on a playlist of the
                // same kind wins: its instance replaces ours and goes into the adapter, so the
                // list shows the service's order and current track. A service on a playlist of
                // another kind is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // AudioService doesn't have a playlist yet - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.matches(servicePlaylist))
                {
                    // Same playlist type
                    playlist = servicePlaylist;
                    // From here playlist and the service's playlist are the same object, so
                    // changes to one, such as its shuffle mode, show in both.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Get the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Set the adapter
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start the current track if we are auto-playing, only when the service is
                // stopped or paused on another playlist
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Auto-play is decided here once the service exists. It starts the requested
                // track, or track 0, only when the service is stopped or paused on another
                // playlist; either way the request is consumed so it does not fire again on a
                // later reconnect.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;

                } else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn from the saved modes once the service is known.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; while it is null, download and delete actions start the cache
     * service with an intent instead of calling it.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheServiceBound = false;
    /**
     * On connect, loads the shared "audio_cache.dat" file and then passes this screen's cache file
     * name to mergeAndDelete. On disconnect the bound flag and cacheHandle are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Load the persistent audio cache file
            cacheService.load("audio_cache.dat");

            cacheService.mergeAndDelete("Audio71236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, giving the paused-time
     * blink; runs change nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Toggle the visibility of the current time
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and leaves the time visible. Both steps need currentTimeView to be known;
     * before setCurrentTime has found it, the call does nothing.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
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

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds a playlist
     * matching ours; broadcasts are dropped before the action is examined otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't do anything if we aren't playing this playlist
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; valueOf throws for any
                // other.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    case Playing:
                    {
                        // updateSeekUi refreshes position, duration and title and schedules
                        // progress updates; the pause button is then forced visible.
                        updateSeekUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        // A paused track shows the play button and starts the blink that the
                        // Playing, Preparing and Stopped cases stop.
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    case Preparing:
                    {
                        // While preparing, the title already shows the new track and the time
                        // restarts at "0:00" before any position is known.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // onStop clears the field, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A stopped player clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Let the list know we have changed state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track state, so every state change redraws the list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored when the seek bar field has been cleared; a missing position extra
                // counts as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The track content has changed - display the new title
                String newTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Chooses the title to show: an empty text becomes no_track; otherwise the text is
                // used unless the player is stopped and the title shows something other than
                // no_track, in which case the title is cleared. Example: stopped, current title
                // "Track A", new text "Track B" gives ""; playing, new text "Track B" gives "Track
                // B".
                do
                {
                    if (newTitle == null || newTitle.length() == 0)
                    {
                        // We have no title for this track
                        newTitle = getString(R.string.no_track);
                        break;
                    }

                    if (audioService == null)
                        break;

                    // The track has title text
                    if (audioService.getState() != AudioService.PlaybackState.Stopped)
                        break;

                    // Clear the title if the player is stopped
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        break;

                    newTitle = "";

                } while (false);

                setTrackTitle(newTitle);

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
            {

            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                // Playback had an error - display the error message
                String newTitle = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged; a shown message stays while the
                // title view is cached, because updateSeekUi only overwrites empty or no_track
                // titles then.
                if (newTitle != null)
                {
                    setTrackTitle(newTitle);
                }
            }
        }
    }

    /**
     * Copies the service's position to the seek bar and time text once a second; it reposts itself
     * only while the service is playing, and stops once the service reference or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;
            String positionText;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background job that reconciles the cache service's record for each playlist track with the
     * files on disk and with what AudioService is playing, and redraws the list when anything
     * changed. The activity field must be set before execute, since doInBackground reads the
     * activity's playlist and services from the worker thread. isCancelled is checked between
     * tracks so onStop's cancel ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio71236 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // With caching disabled, every downloaded file counts as missing in the checks
                // below.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Get the current item so we can tell which track is playing
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Tracks are compared with the service's current item only when the service is
                    // on this playlist; otherwise they are compared with AudioItem.empty().
                    AudioItem item = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Sync the service's cache with each track in this playlist
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(item);
                        if (activity.cacheService.contains(uri))
                        {
                            // Get the cache item from the cache service
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A record flagged downloaded whose file is missing, or any flagged
                            // record while caching is disabled, is unflagged. Example: caching off
                            // and the file present still gives setDownloaded(uri, false).
                            if (cacheItem.downloaded)
                            {
                                if (!(enabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    // The file is missing - update the cache status
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A record in the DOWNLOADED state without the flag gets the flag
                                // when its file exists and drops back to NONE otherwise.
                                if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // The downloaded file exists - mark it as downloaded
                                    activity.cacheService.setDownloaded(uri, true);
                                } else
                                {
                                    // The file is missing - update the cache status
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // With auto-download on, a queued downloadable non-live track starts
                            // downloading; a record marked playing or streaming while the service
                            // is not on that track is set to STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.cacheService.downloadSimple(track.uri);
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!isSame || !isCurrent))
                            {
                                // This track is marked as playing, but AudioService says otherwise
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Sync the status of the current item with AudioService
                        if (isSame && isCurrent)
                        {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it unchanged here.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else
                {
                    // Without the service only the file checks run; playback states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (enabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the writes above, since both unchanged
                            // cases continue to the next track.
                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task skips the redraw,
            // and the list is redrawn only when something changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        do
        {
            if (position < 0)
                break;
            playTrack(position);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        } while (false);
    }

    /**
     * Builds the row context menu. Each item's id is the row position, which onContextItemSelected
     * reads back with getItemId, and its group says which action it is. A null playlist or
     * out-of-range position leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        do
        {
            if (playlist == null || !playlist.isValidIndex(position))
                break;
            AudioItem item = playlist.getItem(position);

            // Set the menu title
            if (item != null)
            {
                // Track info is offered only when the row has an item.
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneEnabled && hasPhoneService())
            {
                // The ringtone entry needs phone service, matching the check setAsSound makes for
                // ringtones.
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        } while (false);
    }

    /**
     * The following overrides answer the base activity's hooks: analytics title and type, no
     * custom window color, parent class names from resources, and an enabled toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71236_activity_title);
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
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared checker, with "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the system write-settings screen: if access is now granted and a request is
     * pending, continue with the storage permission step; otherwise drop the request. Every result
     * still goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                // Continue with the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
     * Handles the control buttons. Play hands our playlist to the service and plays its current
     * index; pause and stop send the service's actions. Previous and next go to the service only
     * when it holds our playlist and otherwise just move the list highlight. The shuffle button
     * toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Set the playlist on AudioService and start playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop)
            {
                // Stop the player
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev)
            {
                // isCurrentPlaylistPlaying checks audioService for null, so the service calls here
                // are only reached with a service.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    // Change the current track to the previous track
                    if (playlist != null)
                    {
                        // Moving the highlight without the service needs a redraw so the new
                        // current row shows.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    // Change the current track to the next track
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        // There is no playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle)
            {
                // Get the current ShuffleMode and toggle it
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Toggle shuffle and save the mode
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // The current mode comes from preferences, so the toggle works even before a
                    // playlist exists.
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat)
            {
                // Get the current RepeatMode and update it to the next mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF -> ONE_TRACK -> ALL_TRACKS -> ...
                String statusText = null;
                // Example: the saved mode ONE_TRACK becomes ALL_TRACKS with the "repeating all
                // songs" toast. The local statusText hides the field of the same name, so the
                // track title is untouched.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        statusText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, statusText);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        statusText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, statusText);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        statusText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, statusText);
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu. The item id is the row position and the
     * group id the action; an id of -1 or an unknown group goes to the base class, and each known
     * group returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Get the position of the item in the list for which the context menu applies
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        AudioItem item = null;
        switch (groupId)
        {
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // Setting a sound is a two-step grant: write-settings access first, through
                    // the system screen if needed, then the storage permission inside
                    // setSoundWithPermission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(STORAGE_PERMISSION_REQUEST_1, position);

                    } else
                    {
                        // Try requesting the permission
                        requestWriteSettings(STORAGE_PERMISSION_REQUEST_1, position);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(STORAGE_PERMISSION_REQUEST_2, position);

                    } else
                    {
                        requestWriteSettings(STORAGE_PERMISSION_REQUEST_2, position);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(STORAGE_PERMISSION_REQUEST_3, position);

                    } else
                    {
                        requestWriteSettings(STORAGE_PERMISSION_REQUEST_3, position);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    int errorMessageId = 0;
                    // The do/while(false) lets each failure set its message and break out; exactly
                    // one of sendIntent and errorMessageId ends up set.
                    do
                    {
                        if (playlist != null)
                        {
                            // Get the selected item
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                // Build the subject
                                String subject;
                                subject = describeTrack(selectedItem);
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                // Build the share intent
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

                            } else
                            {
                                // Couldn't get the selected item
                                errorMessageId = R.string.error_could_not_get_selected_item;
                                break;
                            }

                        } else
                        {
                            // There is no playlist
                            errorMessageId = R.string.error_no_playlist;
                            break;
                        }
                    } while (false);

                    // Either send the intent or display an error message
                    if (sendIntent != null)
                    {
                        // Sent as plain text so any app that accepts ACTION_SEND text can receive
                        // it.
                        startActivity(sendIntent);
                    } else
                    {
                        Toast.makeText(Audio71236.this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    // Get the selected item
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Only the item is recorded here; onPrepareDialog for the progress dialog
                        // starts the fetch for it.
                        pendingInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    // Live streams and items that cannot be downloaded are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one and would keep the first request's extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // Intent that starts playing the track once it is downloaded
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71236_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }
                        // The play request also carries a PendingIntent for loading this screen's
                        // playlist file, alongside the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio71236_PlaylistManager.createLoadIntent(this, "Audio71236_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent that carries the same play
                            // PendingIntent and the autoplay flag.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else
                            {
                                // Start the cache service
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Same bound-or-start choice as above, without autoplay.
                        if (cacheService == null)
                        {
                            // Start the cache service
                            Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                        {
                            cacheService.downloadSimple(item.uri);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Play and stream both go through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
            {
                playTrack(position);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only on the row that is the service's current track of this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    // Pause AudioService
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    // Stop AudioService
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_START_OVER:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reloadList = false;
                    // For the current track the service seeks to 0; for any track the saved
                    // progress is reset through the cache service and the list is redrawn to show
                    // it. Without a cache service a non-current row is left unchanged.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Seek to the beginning of the track
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reloadList = true;

                    } else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        reloadList = true;
                    }
                    if (reloadList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    item = playlist.getItem(position);
                    if (item != null)
                    {
                        // Same bound-or-start choice as downloads, with the DELETE action.
                        if (cacheService == null)
                        {
                            // Start the cache service
                            Intent deleteIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else
                        {
                            cacheService.delete(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores dialog and title state from a saved bundle, decides whether to auto-play, and
     * obtains the playlist either directly from resources or from the playlist manager. Binding to
     * the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71236_activity_title);

        // Inflate the Music Controls ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls must be inflated before the buttons below are looked up, because they live
        // in the music_controls layout; with NO_ID the inflated view keeps the id from its own
        // layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View preparedView = stub.inflate();
            if (preparedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the player buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the application name resource
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restore the player from savedInstanceState
        boolean trackInfoPending = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was in progress, counts as pending track
            // info.
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                trackInfoPending = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the auto-play state from the intent
        // Don't auto-play after rotating or from the notification bar
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Both values apply only to a fresh create. fromNotification suppresses only the
            // default auto-play of track 0, not an explicit AutoPlayTrack, because refreshList and
            // onServiceConnected check autoPlayTrack first.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = (savedInstanceState == null && !fromNotification ? true : false);

        // When the manager reports it is already loading, no new request is sent and the result
        // arrives through the receiver registered in onStart.
        if (!Audio71236_PlaylistManager.isLoading(this))
        {
            // isExpandable inspects the track type and file arrays; expandable playlists go
            // through the manager, others are built here directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71236_track_types, R.array.Audio71236_track_files);
            if (playlistExpandable)
            {
                // The playlist is expandable - load it and show the refresh action
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while a track info dialog is showing or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else
            {
                // Playlist is not expandable - create the playlist from the lists in the resource file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71236/playlist_496147_504518_71236";
                // Unlike expandPlaylist, this expander is filled from the resource arrays here, so
                // the playlist is ready without the manager.
                expander = expander.fromResources(this, R.array.Audio71236_track_files, R.array.Audio71236_track_titles, R.array.Audio71236_track_descriptions, R.array.Audio71236_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // Update playlist and refresh the list
                playlist = expander.build();
                // audioService is still null in a new activity, so refreshList only fills the list
                // and leaves auto-play to onServiceConnected.
                refreshList();
            }

        } else
        {
            // The playlist is being loaded - get the current state
            if (savedInstanceState == null)
            {
                // On a restart these flags came from the bundle; on a fresh start they are
                // computed from resources.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71236_track_types, R.array.Audio71236_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71236_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Set the hardware volume control to change the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertising
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Display rotation at creation time.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // Apply colors
        applyColors(-1);
    }

    /**
     * Creates the two dialogs. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog, and both its OK button and its cancel handler clear showingTrackInfo so it
     * is not shown again after a restart. The progress dialog is indeterminate, and cancelling it
     * cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Create the track info view and store it for onPrepareDialog()
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                // This will be a spinner of infinite duration, just to show that we're working on it
                progressDialog.setIndeterminate(true);

                // Give it an onCancel handler
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task running, cancelling just dismisses the dialog and leaves
                        // pendingInfoItem as it is.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share item always visible when sharing is on, and keeps
     * the refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the sharing menu item if we are configured for it
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is
            // available.
            if (refreshAnimating)
            {
                startRefreshSpinner();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Create the menu
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task, stops the blink and drops the service reference; unbinding and
     * receiver cleanup are done in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Stop the track info task if it is still running
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Stop the current time blinking
        if (blinker != null)
            blinker.stop();

        // Clear the audioService reference
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. Refresh, share, stop and the current-track item are consumed
     * here; shuffle items apply their mode but still pass to the base class, and repeat items are
     * consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean consumed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;
            }

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
            {
                // Save the scroll position so we can restore it after loading
                saveScroll();

                // Expand the playlist
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // Set the new ShuffleMode and save it
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Left unconsumed so the base class's handler also runs.
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Set the new ShuffleMode and save it
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    // Set the new RepeatMode and save it
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                // Without a playlist the mode is not changed and the item goes to the base class.
                consumed = playlist != null;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    // Set the new RepeatMode and save it
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                consumed = playlist != null;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    // Set the new RepeatMode and save it
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                consumed = playlist != null;
                break;
            }

            case R.id.share:
            {
                // Get the title of the current track
                String subject = "";
                // Share text: with a track in the service, its now-playing text (unless it is
                // no_track) in the listening_to format, plus the uri for remote items; otherwise
                // the highlighted track's description; otherwise the app name. Example: now
                // playing "Track A" from remote uri "u" gives the listening_to text for "Track A"
                // followed by " u".
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, title);

                    // Append the URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // A track is highlighted but not being played - add it to the title
                    subject = describeTrack(playlist.getCurrentItem());
                }

                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                // Build the share intent
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);

                consumed = true;
                break;
            }

            case R.id.stop:
            {
                // Stop the player
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
        }

        if (!consumed)
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    /**
     * Saves the list scroll each time the screen leaves the foreground and clears the retaining
     * flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the scroll position
        saveScroll();
        retainingConfig = false;
    }

    /**
     * Fills a dialog just before it is shown. For the info dialog each optional section shows its
     * heading, separator and text only when its text is non-empty. For the progress dialog it
     * starts the metadata fetch for pendingInfoItem: stream info for live streams, asset metadata
     * for bundled assets and file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        do
        {
            switch (dialogId)
            {
                case DIALOG_TRACK_INFO:
                {
                    if (showingTrackInfo && trackInfoView != null)
                    {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // An empty title shows the track_has_no_title text instead of a blank
                            // line.
                            titleText.setText((infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title)));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView contentTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (contentTextView != null)
                            {
                                contentTextView.setText(infoArtist);
                                contentTextView.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (contentTextView != null)
                                contentTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        contentTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (contentTextView != null)
                            {
                                contentTextView.setText(infoAlbum);
                                contentTextView.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (contentTextView != null)
                                contentTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        contentTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (contentTextView != null)
                            {
                                contentTextView.setText(infoYear);
                                contentTextView.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (contentTextView != null)
                                contentTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        contentTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (contentTextView != null)
                            {
                                contentTextView.setText(infoShoutcast);
                                contentTextView.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (contentTextView != null)
                                contentTextView.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        contentTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (contentTextView != null)
                            {
                                contentTextView.setText(infoDescription);
                                contentTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    // The scroll is restored in a posted runnable so it runs after
                                    // the dialog's layout; it is only restored when a description
                                    // is shown.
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
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (contentTextView != null)
                                contentTextView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case DIALOG_GETTING_TRACK_INFO:
                {
                    do
                    {
                        final AudioItem item = pendingInfoItem;
                        // The removal is posted so it runs after this prepare call returns.
                        if (item == null)
                        {
                            // Nothing to fetch - remove the progress dialog
                            if (handler != null)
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

                        // For live streams, stream info is fetched only for a location other than
                        // lastBadHtml; for that location the dialog opens at once without stream
                        // details.
                        if (item.type.isLiveStream())
                        {
                            // Only fetch the stream info if the location is new
                            if (isNewHtml(item.uri))
                            {
                                pendingInfoItem = item;

                                StreamInfoTask.TrackListener callback = new Audio71236MetadataListener(this, item);
                                StreamInfoTask task = new StreamInfoTask(callback);
                                infoTask = task;
                                task.execute(new String[]{item.uri});

                            } else
                            {
                                // Show the info without stream metadata
                                showTrackInfo(item, TrackMetadata.empty());
                                break;
                            }

                        } else
                        {
                            // It stays set while the task runs and is saved with the instance
                            // state.
                            pendingInfoItem = item;

                            TrackInfoCallback callback = new Audio71236TrackInfoLoadedCallback(this, item);

                            // Start the task appropriate for the track file
                            if (item.isAsset())
                            {
                                AssetMetadataTask task = new AssetMetadataTask(callback);
                                infoTask = task;
                                try
                                {
                                    String assetFolder = playlist != null ? playlist.folder : null;
                                    // Asset paths are relative to the playlist folder when it is
                                    // non-empty. Example: folder "audio" and uri "a.mp3" give
                                    // "audio/a.mp3"; a null or empty folder uses the uri alone.
                                    String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + item.uri : item.uri;
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                                } catch (IOException ex)
                                {
                                    // An asset that cannot be opened still opens the info dialog,
                                    // with only the item's own title and description.
                                    ex.printStackTrace();
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showTrackInfo(item, TrackMetadata.empty());
                                            }
                                        });
                                    }
                                }

                            } else
                            {
                                // Any item that is neither a live stream nor an asset has its uri
                                // handed to the file metadata task.
                                FileMetadataTask task = new FileMetadataTask(callback);
                                infoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    } while (false);

                    break;
                }
            }
        } while (false);
    }

    /**
     * Ticks the submenu items matching the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem item;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the current repeat mode menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, ticks the repeat-off item.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Completes or drops a storage permission request. An empty result array, which happens when
     * the request is interrupted, counts as refusal. The pending fields are cleared after every
     * result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case STORAGE_PERMISSION_REQUEST_1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's saved status when the screen comes back:
     * EXPANDED triggers a new expansion and SAVED reloads the file with a 24-hour age limit; any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Refresh the advertising
            AdHelper.reset();

            PlaylistStatus status = Audio71236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED)
            {
                // Load the existing playlist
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
     * Marks that the configuration is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            // Save the item whose track info is being fetched
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the current scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService when no binding exists or is pending, registers the three local
     * receivers and refreshes the controls. LocalBroadcastManager only delivers broadcasts sent
     * within this app's process.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the player type saved in preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71236.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes from whatever service reference is still held; onServiceConnected refreshes
        // again once the binding completes.
        updateSeekUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again. Stopping the spinner also clears any pending spinner start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the expanded playlist if we're not in the process of saving it already
        if (playlistExpandable)
        {
            if (!Audio71236_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // Cancel the CacheSyncTask
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound)
        {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister from AudioService broadcasts
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from SetRingtoneService broadcasts
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from PlaylistManager broadcasts
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear our UI references
        trackTitleView = null;
        // Clearing the seek bar stops position updates until updateSeekUi looks it up again.
        seekBar = null;

        // Get rid of the refresh spinner
        stopRefreshSpinner();
    }

    /**
     * Last toolbar swatch color applied to the controls' background.
     */
    private int toolbarColor;

    /**
     * Called by the base activity with the toolbar swatch colors: -1 as the background means none,
     * leaving the controls' background unchanged. The icon color goes to applyColors, where -1
     * again means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchIconColor)
    {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlView != null)
            {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(toolbarSwatchIconColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as the layout for the base activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
