/*
 * Drives a playlist screen for bundled audio tracks: it builds or loads the playlist, shows it in
 * a RecyclerView, sends play, pause, stop, next and previous requests as intents to a bound
 * AudioService, and reflects the service's state back through local broadcasts. The playlist comes
 * either straight from resource arrays or, when expandable, from Audio71221_PlaylistManager, which
 * loads, expands and saves a JSON file and reports results by broadcast. Shuffle and repeat modes
 * persist in shared preferences and are mirrored onto both the local and the service playlist.
 * Track context menus set ringtones after storage and system-settings permission checks, share
 * titles, manage a download cache and open a metadata dialog filled by background tasks. Service
 * binding and receiver registration happen in onStart and are undone in onStop, so UI updates from
 * the service arrive only between those two calls.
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
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's
 * row-click and context-menu listener, so row taps, long-press menus and the control bar all route
 * back into the playlist and AudioService handling below.
 */
public class Audio71221 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Private constants ==========================================================================

    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.AudioActivity";

    /**
     * Saved-instance-state keys for whether the track info dialog was open and how far its scroll
     * view was scrolled; onCreate reads them back so the dialog can be rebuilt after recreation.
     */
    private static final String DIALOG_DATA_TRACK_INFO = "ShowingTrackInfo";
    private static final String DIALOG_DATA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saved-instance-state key for statusText, so the title line survives recreation before the
     * service reconnects.
     */
    private static final String STATE_TRACK_TITLE = "StatusText";

    /**
     * These three keys live in the activity's own getPreferences file, written by
     * saveListPosition; the repeat and shuffle keys below go to the named file from getPrefs
     * instead, so the two groups never overwrite each other.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Stored values are enum constant names such as OFF or SHUFFLE, parsed back with valueOf in
     * loadRepeatPref and loadShufflePref.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Single file name passed in every load, save and expand request to
     * Audio71221_PlaylistManager, so all three operate on the same persisted playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio71221_playlist.json";

    /**
     * Context menu group ids. Each menu item's own id carries the playlist index of the
     * long-pressed row, and onContextItemSelected switches on the group to pick the action, so
     * every group value must stay distinct from the others in this list.
     */
    private static final int CTX_MENU_RINGTONE_GROUP = 1;
    private static final int CTX_MENU_NOTIFICATION_GROUP = 2;
    private static final int CTX_MENU_ALARM_GROUP = 3;
    private static final int CTX_MENU_SHARE_GROUP = 4;

    private static final int CTX_MENU_TRACK_INFO_GROUP = 6;
    private static final int CTX_MENU_CACHE_AND_PLAY_GROUP = 11;
    private static final int CTX_MENU_CACHE_GROUP = 12;
    private static final int CTX_MENU_STOP_DOWNLOAD_GROUP = 13;
    private static final int CTX_MENU_PLAY_GROUP = 14;
    private static final int CTX_MENU_STREAM_GROUP = 15;
    private static final int CTX_MENU_PAUSE_GROUP = 16;
    private static final int CTX_MENU_STOP_GROUP = 17;

    /**
     * Also used as context menu group ids in onContextItemSelected, next to the CTX_MENU_*_GROUP
     * values, so they share the same distinctness requirement.
     */
    private static final int CTX_MENU_KEEP_CACHED_OFF = 18;
    private static final int CTX_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog address the dialogs by these values.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Each value plays three roles: the type stored in pendingRingtoneType, the request code
     * passed to requestPermissions, and the case label that onRequestPermissionsResult maps to a
     * RingtoneManager type (1 to ringtone, 2 to notification, 3 to alarm).
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it differs from the permission codes 1 to
     * 3 so onActivityResult can recognise this particular return.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Lowercases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    // Private data ===============================================================================

    private static boolean enabled = true;

    /**
     * One checker held statically and shared by every instance of this activity, consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once through
     * AppInfo, and both share actions use it for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so broadcasts only reach this screen while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;

    private String statusText;
    /**
     * Set when an expansion starts before the options menu has created refreshItem;
     * onCreateOptionsMenu checks it and expands the refresh action at that point.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be loaded and expanded through
     * Audio71221_PlaylistManager instead of being built directly from resource arrays; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service are ready; consumed by refreshList
     * or onServiceConnected, whichever finds both present first.
     */
    private boolean autoPlayPending;
    /**
     * When 0 or more, a specific track index from the launching intent; it takes priority over
     * autoPlayPending and is reset to -1 once handled, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the info dialog should be open; OK and cancel clear it, and onCreate uses it to
     * decide on restoring the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int infoScrollY;

    /**
     * Text for the info dialog sections; an empty or null field hides its section. showTrackInfo
     * fills them and onSaveInstanceState stores them so the dialog can be rebuilt with the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ringtone request awaiting a permission or settings result; -1 in either field means nothing
     * is pending. Both are set before any dialog or permission request and reset on every exit
     * path of that flow.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected or by a manager-loaded one in PlaylistManagerReceiver, and most controls
     * do nothing while it is null.
     */
    private Playlist currentPlaylist;

    /**
     * Views looked up lazily on first use and cached; onStop clears trackTitleView and seekBar so
     * they are found again after the activity restarts.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View infoDialogView;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Refresh menu item kept so showRefreshButton and hideRefreshButton can expand or collapse its
     * action view; null before the menu exists or when the item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused Toast, so a new message replaces the text of the one already showing instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Track whose info is being fetched; it is saved as a Parcelable and restored in onCreate,
     * which makes the progress dialog come back after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Last stream URI that failed with a bad-HTML or content-type error; volatile so a value
     * written from the task callback is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    private CacheSession cacheSession;

    /**
     * Both start as the same translucent white; applyThemeColors replaces activeColor with a theme
     * or swatch colour and derives inactiveColor from it, and the mode indicators use active for
     * on and inactive for off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a bind
     * call in flight, so onStart does not issue a second bind before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context and options menus; a false value removes the matching entry
     * and makes its handler do nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the paused-time blink, flipped on each run of the blink runnable.
     */
    private boolean blinkState = false;

    /**
     * Each receiver is non-null only while registered; onStart creates and registers it when null
     * and onStop unregisters and clears it, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created during activity construction on the main thread, so runnables posted to it run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Set when the bound service connects and cleared in onDestroy; every use checks it for null
     * first because the screen also works without a service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Tracks the cache service connection; while audioCacheService is null the cache actions fall
     * back to starting the service with intents.
     */
    private boolean cacheServiceBound;

    // Private methods ============================================================================

    private String buildTrackTitle(AudioItem item) {

        // Builds share text as the title plus an optional bracketed artist, album and year, with
        // the URI appended for remote items, falling back to the bare URI when there is no title.
        // For title "Track", artist "A", no album and year "2000" the text is "Track (A, 2000)",
        // which is then passed through the listening_to format string.
        String titleText = "";

        if (item != null) {

            String name = item.title;
            if ((name != null) && (name.length() > 0)) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                String appendString = "";

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The bracket is added only when at least one of the three parts is present, and
                // commas go only between parts that exist, so artist-less input gives "(album,
                // year)" or "(year)" with no leading comma.
                if (haveArtist || haveAlbum || haveYear) {

                    appendString += " (";

                    if (haveArtist) {
                        appendString += artist;

                        if (haveAlbum) {
                            appendString += ", " + album;
                        }

                        if (haveYear) {
                            appendString += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            appendString = appendString + album;

                            if (haveYear) {
                                appendString += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            appendString +=  year;
                        }
                    }

                    appendString += ")";
                }

                // Capacity is the exact length before any URI is appended, so the builder only has
                // to grow for remote items.
                int stringLen = name.length() + appendString.length();
                StringBuilder builder = new StringBuilder(stringLen);
                builder.append(name).append(appendString);

                // URL items get their address appended
                if (item.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }

                    builder.append(item.uri);
                }

                titleText = builder.toString();
            }
            else {
                // No title: the URI stands in for it, and an item with neither leaves titleText
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    titleText = item.uri;
                }
            }
        }

        // Always formatted, even when titleText is empty, so callers get the listening_to text
        // with an empty argument rather than an empty string.
        return getString(R.string.listening_to, titleText);
    }

    private void setRingtoneWithPermission(int type, int trackIndex) {

        // Stores the request as pending, then performs it at once when storage write permission is
        // held, or asks for permission with the ringtone type as request code. When the platform
        // says a rationale is due, a confirm dialog comes first and only its OK button issues the
        // request; cancel, back or Cancel clear the pending request. onRequestPermissionsResult
        // later completes it using pendingTrackIndex.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Check if we have ext. storage write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The request code here is pendingRingtoneType, which equals the type just stored,
                // so the result lands in the matching case of onRequestPermissionsResult.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int buttonId) {

                        switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio71221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            }
            else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {

            // We already have permission
            switch (type) {

                // Permission already held: the PERMISSION_SET_* code is translated to the matching
                // RingtoneManager type and passed on with the track index; any other code does
                // nothing.
                case PERMISSION_SET_RINGTONE:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow on this path.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio71221_PlaylistManager to load the saved playlist file, passing an age limit in
     * milliseconds; onCreate passes 0 when a track info dialog is being restored and 86400000 (one
     * day) otherwise, and onRestart passes one day. The outcome arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {

        Intent loadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.action.LOAD",
                null, this, Audio71221_PlaylistManager.class);

        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * Called when metadata arrives or its fetch fails. The work is posted to the main-thread
     * handler: it closes the progress dialog, fills the trackInfo fields from the item and
     * metadata, marks the info dialog as showing and opens it, which makes onPrepareDialog lay the
     * fields out.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Cleared before posting, so a later cancel of the progress dialog finds no task to
        // cancel.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // Null metadata or the shared empty instance, compared by identity, both take
                    // the else branch and give a title-only dialog with no stream section.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {

                        // Use platform-appropriate newline separator
                        String lineSeparator = System.getProperty("line.separator");

                        final String title;
                        // A non-empty stream title is appended after a blank line, so the title
                        // reads item title, empty line, stream title.
                        if (metadata.getStreamTitle().length() > 0)
                            title = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        else
                            title = item.title;

                        trackInfoTitle = title;

                        final String streamStatus = getString(metadata.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines joined with the platform separator: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, each from a
                        // format string; a stream with 12 current and 9 unique listeners fills
                        // both numbers into the second line.
                        trackInfoShoutcast = streamStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These sections are always blank on this path, so onPrepareDialog hides their
                    // headings and divider lines.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly shown dialog always starts scrolled to the top.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle button: SHUFFLE uses activeColor, while SEQUENTIAL or any other mode
     * also resets the icon and keeps inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            int color = inactiveColor;

            switch (playlistMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, reshuffling it when turning shuffle on, then
     * to the service's playlist, then repaints the indicator, persists the mode name and
     * optionally shows a toast. The local playlist is shuffled first so the service copy can be
     * compared against its new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = playlistMode;

                boolean shuffle = (playlistMode == Playlist.ShuffleMode.SHUFFLE);

                // The service's playlist is only re-shuffled if it differs from the current one
                if (shuffle) {
                    if (currentPlaylist != null) {
                        if (!playlist.hasSameOrder(currentPlaylist))
                            playlist.shuffle();
                    }
                    else
                        playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // Persisted as the enum name, e.g. "SHUFFLE", which getShuffleMode reads back ahead of any
        // playlist value; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, playlistMode.name());
                editor.commit();
            }
        }

        // Only non-empty text is shown; menu selections pass null and stay silent, while the
        // indicator button passes a message.
        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Picks the repeat icon and tint: OFF shows the plain icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, ALL_TRACKS the plain icon in activeColor; the filter applied
     * after the switch sets the final tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

            int color = inactiveColor;

            switch (playlistMode) {

                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, repaints the indicator,
     * persists the mode name to the named preferences and optionally shows a toast; a null service
     * or playlist is simply skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = playlistMode;
        }

        updateRepeatIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one click listener that tells them
     * apart by button id, while dismissal by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play or pause. Pause appears only when the caller reports playback and
     * the service is on this screen's playlist, so a service playing another playlist leaves play
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the relative path is non-empty and the file
     * it resolves to exists on disk; CacheSyncTask uses it to check cache entries.
     */
    private boolean cachedFileExists(String relativeFilePath) {
        return audioCacheService != null && relativeFilePath != null && relativeFilePath.length() > 0
                && new File(audioCacheService.getFilePath(relativeFilePath)).exists();
    }

    /**
     * False for a null URI or for the URI last recorded as failing with bad HTML or a wrong
     * content type; onPrepareDialog uses it to skip a second fetch of a stream that already failed
     * and to show its info without metadata.
     */
    private boolean hasNewHtml(String uri) {
        String lastUri = lastBadHtml;
        return (uri != null && (!uri.equals(lastUri)));
    }

    /**
     * Stores the request as pending and asks the user to open the system write-settings screen; OK
     * launches it for a result with REQUEST_WRITE_SETTINGS, and Cancel or back clears the pending
     * request. onActivityResult rechecks the permission and resumes with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI narrows the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                    Audio71221.this.pendingRingtoneType = -1;
                    Audio71221.this.pendingTrackIndex = -1;

                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                Audio71221.this.pendingRingtoneType = -1;
                Audio71221.this.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    // Syncs the given playlist with the one the AudioService is playing, then hands it to the service
    private void syncServicePlaylist(Playlist playlist) {

        // Nothing happens unless both the service and the new playlist exist. When the service
        // already holds a playlist that is neither equal to currentPlaylist nor matches the new
        // one, the method returns early and the service keeps its own playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at it is the service's
                    // current item; otherwise that item is located in the new playlist by
                    // identity, then by URI. E.g. a current item found by URI at index 4 makes 4
                    // the new current index, while -1 leaves the index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so list rows can show
                // whether the track is playing or paused.
                playlist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist; the service then takes this one, and
            // startIndex is reset to 0 as in every other hand-off.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the Toast once on first use and afterwards only updates its text, so repeated calls
     * replace the visible message instead of stacking toasts; null or empty text is ignored.
     */
    private void showToast(String text) {

        if ((text != null) && (text.length() > 0)) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour: activeColor then comes from the toolbar theme's primary colour,
     * or keeps its current value when the theme attribute is missing. inactiveColor starts equal
     * to activeColor and is replaced with a variant from ThemeUtils.getInactiveColor when the
     * theme is available.
     */
    private void applyThemeColors(int vibrantColor) {

        if (vibrantColor == -1) {

            final int swatchTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0) {

                vibrantColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, swatchTheme));

                activeColor = vibrantColor;
            }
        }
        else {

            activeColor = vibrantColor;
        }

        inactiveColor = activeColor;

        int inactiveTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (inactiveTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                            ThemeUtils.getThemedContext(this, inactiveTheme),
                    activeColor);
        }

        // Transport buttons and time labels take activeColor, while the shuffle and repeat
        // indicators start inactive until updateModeIndicators repaints them for the saved modes.
        ImageView b = (ImageView) findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(activeColor);
        }

        b = (ImageView) findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(activeColor);
        }
    }

    /**
     * Validates before handing off: external storage must be mounted, a playlist and a valid index
     * must exist, the track must not be a live stream, and a ringtone needs isNotGsmPhone to be
     * true. Each failure shows a long toast; success starts SetRingtoneService with the item,
     * playlist folder and RingtoneManager type.
     */
    private void setRingtoneOfType(int selectedIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (currentPlaylist != null) {

                AudioItem item = null;

                if (currentPlaylist.isValidIndex(selectedIndex)) {
                    item = currentPlaylist.getItem(selectedIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {

                        Toast.makeText(Audio71221.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        // A ringtone can't be set on a device without telephony
                        if ((!isNotGsmPhone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {

            Toast.makeText(Audio71221.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; does nothing when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current in the local playlist, hands the whole playlist to the service with
     * auto-start off, and sends a PLAY intent carrying the index, so the service starts that track
     * explicitly. Nothing reaches the service when the adapter has no item at the index or no
     * service is bound, though the local current index has already moved.
     */
    private void playTrack(int itemIndex) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);

        if (item != null && audioService != null) {

            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio71221.this, audioService.getClass());

            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                    itemIndex);

            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind and onServiceConnected refreshes
            // the controls; when already bound they are refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Same lazy lookup and caching as setTotalTimeText, for the elapsed-time label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        final int stringResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringResId);
    }

    /**
     * statusText records the text even when the view is missing, because it is saved across
     * recreation and compared against the no_track string in several places.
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
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A skeleton
     * playlist carrying the current shuffle and repeat modes is stored in the manager before
     * startService, so it is in place when the request runs. Completion arrives as a
     * PLAYLIST_EXPANDED broadcast, and meanwhile the refresh action shows progress.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio71221_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio71221/playlist_496147_504518_71221";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Set the playlist to work on in Audio71221_PlaylistManager
        Audio71221_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four parallel resource arrays give file, title, description and type for each track.
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71221_track_files);

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71221_track_titles);

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71221_track_descriptions);

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71221_track_types);

        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager is also asked to save the expanded result to PLAYLIST_FILENAME, so a later
        // load can reuse it.
        expandIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * Installs or updates the adapter with currentPlaylist, restores the scroll position, then
     * performs at most one pending auto-play. Auto-play only starts when the service is stopped,
     * or paused on a different playlist; with autoPlayTrack 3 and the service paused on this same
     * playlist, nothing starts and the request is dropped. Without a service, both requests stay
     * pending for onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio71221));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {

                boolean servicePlaylistMatch = currentPlaylist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!servicePlaylistMatch))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // No specific track and no general auto-play request: return before the pending
                // flag is touched.
                if (!autoPlayPending) {
                    return;
                }

                boolean servicePlaylistMatch = currentPlaylist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!servicePlaylistMatch))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the repeat and shuffle modes, separate from the per-activity
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The persisted preference wins; only a null from loadRepeatPref falls back to the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = loadRepeatPref();
        if (playlistMode == null) {
            if (currentPlaylist != null)
                playlistMode = currentPlaylist.repeatMode;
            else {
                if (audioService != null)
                    playlistMode = audioService.getRepeatMode();
                else
                    playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShufflePref();
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                playlistMode = currentPlaylist.shuffleMode;
            }
            else {
                if (audioService != null)
                    playlistMode = audioService.getShuffleMode();
                else
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {

        Playlist.RepeatMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            playlistMode = Playlist.RepeatMode.valueOf(mode);
        }

        return playlistMode;
    }

    /**
     * Same as loadRepeatPref for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShufflePref() {

        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String mode = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            playlistMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return playlistMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
     * was saved.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, substituting 0 when none is fully visible and the call
     * returns -1, together with the playlist's playback state name and current index.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the elapsed-time label without touching the total.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist matching currentPlaylist, whether playing, paused
     * or stopped; it guards the sending of transport actions and the mirroring of service state.
     */
    private boolean isCurrentPlaylistPlaying() {

        return (audioService != null) &&
                (currentPlaylist != null) &&
                (currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * From Android M (API 23) changing system settings such as the default ringtone needs the
     * user-granted write-settings permission; earlier versions always report true.
     */
    private boolean canWriteSettings() {

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    (Settings.System.canWrite(this)) : true);
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than PHONE_TYPE_NONE, and false only for a device that reports no phone radio.
     */
    private boolean isNotGsmPhone() {

        TelephonyManager phoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((phoneManager == null) ||
                (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts the paused-state blink of the elapsed-time label.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only, unmounted or removed storage all return
     * false.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; when the menu does
     * not exist yet the request is remembered in startProgressWhenActionReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshButton() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the deferred request, so a later
     * menu creation does not show stale progress.
     */
    private void hideRefreshButton() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Re-syncs seek bar, times, title and buttons with the service. Controls are live only when
     * the service holds this playlist; otherwise they are disabled, reset to zero and no_track,
     * blinking stops and the list redraws. The live path also installs the seek listener and
     * starts the one-second progressUpdater while playing.
     */
    private void refreshPlaybackControls() {

        SeekBar sb = (SeekBar) findViewById(R.id.seekbar);
        seekBar = sb;

        if (seekBar != null) {

            if ((audioService != null) && (isCurrentPlaylistPlaying())) {

                sb.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The seek bar range equals the service's duration, so progress values are
                    // positions in the same units the service reports and seekTo accepts.
                    sb.setMax(audioService.getDuration());

                    // Recover the real title if it was lost while unbound
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service cannot report a position; bar and label fall back to
                    // zero.
                    int position = audioService.getCurrentPosition();
                    String posStr;
                    if (position != -1) {
                        posStr = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        posStr = "0:00";
                    }

                    sb.setProgress(position);
                    setCurrentTimeText(posStr);

                    int duration = audioService.getDuration();
                    String durStr;
                    if (duration != -1) {
                        durStr = TimeFormatter.format(duration);
                    } else {
                        durStr = "0:00";
                    }

                    setTotalTimeText(durStr);

                    // Starts the periodic updater one second later; it reschedules itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying()) {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    sb.setProgress(0);
                }

                // A new listener is installed on every refresh. Only user drags seek, and only
                // while the service is on this playlist; the label follows the drag either way.
                sb.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar bar, int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        }
                );

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // AudioService not instantiated, OR track is not current track
                sb.setEnabled(false);
                // No matching service: disabled bar, zero times and the no_track title.
                sb.setProgress(0);

                // Update the play/pause buttons
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Refresh to remove any "playing" indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores currentPlaylist in the manager's static holder before starting the SAVE request, so
     * the manager writes this playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.action.SAVE",
                null, this, Audio71221_PlaylistManager.class);

        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio71221_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Repaints both indicators from the effective modes, preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops blinking and forces the elapsed label visible so it is not left hidden mid-blink;
     * nothing happens while the label view has not been looked up.
     */
    private void stopBlink() {

        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips blinkState and sets the elapsed label visible or invisible to match,
     * alternating while the timer runs; it starts when the service pauses and stops on play, stop
     * or prepare.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState == true ?
                        View.VISIBLE : View.INVISIBLE));

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Row taps play the tapped index; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {

        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Every entry uses the row index as its item id
     * and a CTX_MENU group as its action, which onContextItemSelected decodes, and each optional
     * entry appears only when its feature flag is set.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {

        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(id))) {

            final AudioItem item = currentPlaylist.getItem(id);

            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(CTX_MENU_TRACK_INFO_GROUP, id, 0, R.string.audio_context_menu_track_info);
            } else {

                // Generic menu title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isNotGsmPhone to be true.
            if (ringtoneEnabled) {
                if (isNotGsmPhone()) {
                    menu.add(CTX_MENU_RINGTONE_GROUP, id, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(CTX_MENU_NOTIFICATION_GROUP, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CTX_MENU_ALARM_GROUP, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CTX_MENU_SHARE_GROUP, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here: the controls stub is inflated before buttons are looked up, saved state
     * is restored before the playlist path is chosen, and autoPlayTrack is read from the intent
     * before refreshList may consume it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71221_activity_title);

        // Inflate the music controls into the inserted parent layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated layout keeps the id declared in its own layout
            // file.
            stub.setInflatedId(-1 /*View.NO_ID*/);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Bind the onClick event handler to the transport control buttons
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout is expected to contain R.id.recycler; fixed size tells RecyclerView that
        // adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state shows the info dialog open or a fetch pending; it then
        // selects an age limit of 0 for the playlist load instead of one day.
        boolean shouldRestoreDialog = false;

        if (savedInstanceState != null) {

            showingTrackInfo =
                    savedInstanceState.getBoolean(DIALOG_DATA_TRACK_INFO);

            shouldRestoreDialog = showingTrackInfo;

            // Restoring the last failing stream URI keeps hasNewHtml from refetching it after
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                shouldRestoreDialog = true;
            }

            // Restore dialog state
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            infoScrollY =
                savedInstanceState.getInt(DIALOG_DATA_TRACK_INFO_SCROLL_Y, 0);

            statusText =
                    savedInstanceState.getString(STATE_TRACK_TITLE);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        final Intent intent = getIntent();
        if (intent != null) {
            // A track requested by the launching intent is honoured only on a fresh start; after
            // recreation -1 prevents replaying it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from a notification
        autoPlayPending = ((savedInstanceState == null) && (fromNotification == false));

        // When the manager is not busy loading, either request a load (expandable playlists) or
        // build the playlist synchronously from resource arrays; when it is loading, only restore
        // the flags and show progress if an expansion is underway, leaving the result to arrive by
        // broadcast.
        if (!Audio71221_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71221_track_types,
                    R.array.Audio71221_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 while a dialog is being restored, otherwise 86400000 ms, i.e. 24 × 60 × 60 ×
                // 1000, one day.
                long timeMillis = (shouldRestoreDialog ? 0 : 86400000L);

                startPlaylistLoad(timeMillis);
            }
            else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio71221/playlist_496147_504518_71221";

                Playlist.PlaylistExpander expander = builder.fromResources(this,
                                R.array.Audio71221_track_files,
                                R.array.Audio71221_track_titles,
                                R.array.Audio71221_track_descriptions,
                                R.array.Audio71221_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // Built synchronously, so refreshList can show it at once; auto-play still waits
                // for onServiceConnected when no service is bound yet.
                currentPlaylist = expander.build();

                refreshList();
            }
        }
        else {

            // Only load the track types if we haven't saved state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio71221_track_types,
                        R.array.Audio71221_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio71221_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Set volume controls to default playback stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colours come from the toolbar theme; onToolbarSwatchReady repaints once a swatch
        // colour is known.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; content is filled in onPrepareDialog each time they are
     * shown. The info view is kept in infoDialogView so onPrepareDialog and onSaveInstanceState
     * can reach its text fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog = null;

        switch (dialogId) {

            case DIALOG_TRACK_INFO_ID:

                infoDialogView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case DIALOG_GETTING_TRACK_INFO_ID:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {

                        // Cancelling the progress dialog cancels the running metadata task and
                        // discards the pending item; with no task running, the dialog is only
                        // dismissed.
                        if (currentTask != null) {

                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            // Remove the dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

                break;

            default:

                dialog = super.onCreateDialog(dialogId);

                break;
        }

        return dialog;
    }

    /**
     * Inflates the audio options, keeps or removes share and refresh according to the flags, and
     * captures refreshItem; a deferred progress request is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();

        // Inflate our audio list-specific options first
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Don't include the menu option
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshButton();
            }
        }
        else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        stopBlink();

        super.onDestroy();
    }

    /**
     * Item id -1 carries no row index and goes to the base class. Otherwise the id is the playlist
     * index and the group selects the action; every handled group returns true even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {

            // Ringtone, notification and alarm share one path: without write-settings permission
            // the user is first sent to the system screen, otherwise the storage permission step
            // runs.
            case CTX_MENU_RINGTONE_GROUP:

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, id);
                    }
                }

                break;

            case CTX_MENU_NOTIFICATION_GROUP:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, id);
                    }
                }

                break;

            case CTX_MENU_ALARM_GROUP:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_ALARM, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM, id);
                    }
                }

                break;

            // Shares the row's title via ACTION_SEND as plain text; a missing playlist or item
            // shows an error toast instead.
            case CTX_MENU_SHARE_GROUP:

                if (shareEnabled) {

                    Intent intent = null;
                    if (currentPlaylist != null) {

                        AudioItem trackItem = currentPlaylist.getItem(id);
                        if (trackItem != null) {
                            String titleText = buildTrackTitle(trackItem);

                            // Fall back to a generic title using the app name
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to,
                                        AppInfo.getAppName(Audio71221.this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Records the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch for pendingItem.
            case CTX_MENU_TRACK_INFO_GROUP:

                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(id);
                    if (trackItem != null) {

                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }

                break;

            // Downloads a non-live track and plays it when done: a PLAY intent for AudioService
            // carrying the index, playlist id, manager action prefix, optional title and a nested
            // PendingIntent for a playlist load is wrapped in a PendingIntent and given to the
            // cache service as the completion action.
            case CTX_MENU_CACHE_AND_PLAY_GROUP:

                if (currentPlaylist != null) {

                    AudioItem trackItem = currentPlaylist.getItem(id);
                    if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            (!trackItem.type.isLiveStream())) {

                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with flags 0 the platform would otherwise return an existing
                        // PendingIntent for an equal intent and keep its old extras, such as
                        // another track index.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = trackItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio71221_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio71221_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {

                            // Calls the bound cache service directly when connected; otherwise the
                            // URI and autoplay PendingIntent travel in a DOWNLOAD intent that
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Download only, no autoplay, through the bound service or a started one, again only
            // for downloadable non-live items.
            case CTX_MENU_CACHE_GROUP:

                if (currentPlaylist != null) {

                    AudioItem trackItem = currentPlaylist.getItem(id);
                    if (trackItem != null &&
                            trackItem.isDownloadable() &&
                            (!trackItem.type.isLiveStream())) {

                        if (audioCacheService == null) {

                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    trackItem.uri);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else {

                            audioCacheService.downloadSimple(trackItem.uri);
                        }
                    }
                }

                break;

            // Cancelling needs a connected cache service; otherwise nothing happens.
            case CTX_MENU_STOP_DOWNLOAD_GROUP:

                if (currentPlaylist != null && audioCacheService != null) {

                    AudioItem trackItem = currentPlaylist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;

            // Play and stream entries both call playTrack with the row index.
            case CTX_MENU_PLAY_GROUP:
            case CTX_MENU_STREAM_GROUP:

                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds; other rows are ignored.
            case CTX_MENU_PAUSE_GROUP:

                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.matches(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(id)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio71221.this, audioService.getClass()));
                }

                break;

            case CTX_MENU_STOP_GROUP:

                if ((audioService != null) && (currentPlaylist != null) &&
                        currentPlaylist.matches(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(id)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(),
                            null, Audio71221.this, audioService.getClass()));
                }

                break;

            // Resets the stored cache progress of the row's URI to 0, also rewinding the service
            // to 0 when that row is the current track, and redraws the list when something
            // changed. Without a cache service only a current-track row is affected.
            case CTX_MENU_KEEP_CACHED_OFF:

                if ((audioService != null) && (currentPlaylist != null)) {

                    boolean changed = false;

                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(id)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUri(id), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {

                        audioCacheService.setProgress2(currentPlaylist.getUri(id), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the row's cached file through the bound cache service or a DELETE intent.
            case CTX_MENU_DELETE_FROM_CACHE:

                if (currentPlaylist != null) {

                    AudioItem trackItem = currentPlaylist.getItem(id);
                    if (trackItem != null) {

                        if (audioCacheService == null) {

                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                    trackItem.uri);

                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(trackItem.uri);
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
     * processed starts true; cases that leave it false also hand the item to the base class
     * through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // Saves the scroll position before re-expansion, so restoreListPosition can scroll
            // back to it when the expanded list arrives.
            case R.id.refresh:

                // Save the list position
                saveListPosition();

                // Start expanding the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Repeat choices need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all:
            {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
            }
            break;

            // Prefers the service's now-playing text, with the URI appended for remote items;
            // otherwise the current playlist item's title; otherwise a generic text with the app
            // name. Now-playing text from a remote item gives the listening_to text, a space and
            // the URI.
            case R.id.share:

                String titleText = "";

                if ((audioService != null) &&
                        (audioService.hasTrack())) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        titleText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (titleText.length() > 0)
                            titleText += " ";

                        titleText += currentItem.uri;
                    }
                }
                else if ((currentPlaylist != null) &&
                        (currentPlaylist.getCurrentIndex() != -1)) {

                    titleText = buildTrackTitle(currentPlaylist.getCurrentItem());
                }

                if (titleText.length() == 0) {

                    // Fall back to a generic title using the app name
                    titleText = getString(R.string.listening_to, AppInfo.getAppName(Audio71221.this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio71221.this, audioService.getClass());

                    startService(serviceIntent);
                }

                break;

            default:

                processed = false;

                break;
        }

        return (processed || super.onOptionsItemSelected(item));
    }

    /**
     * Saves list position and playback bookmark whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Fills a managed dialog just before it shows: the info dialog from the trackInfo fields, and
     * for the progress dialog it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO_ID:

                // Skipped when the dialog is no longer meant to be showing or its view was never
                // created.
                if ((!showingTrackInfo) || (infoDialogView == null)) {
                    break;
                }

                final View dv = infoDialogView;

                TextView view = (TextView) dv.findViewById(R.id.title_text);
                if (view != null) {

                    String title;

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    view.setText(title);
                }

                TextView textView;

                // Each section (artist, album, year, stream, description) has a heading, a divider
                // line and a text view; all three are shown for non-empty text and set to GONE
                // otherwise, so empty sections take no space.
                View v1 = dv.findViewById(R.id.artist_heading);
                View v2 = dv.findViewById(R.id.artist_line);
                textView = (TextView) dv.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = dv.findViewById(R.id.album_heading);
                v2 = dv.findViewById(R.id.album_line);
                textView = (TextView) dv.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = dv.findViewById(R.id.year_heading);
                v2 = dv.findViewById(R.id.year_line);
                textView = (TextView) dv.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = dv.findViewById(R.id.shoutcast_heading);
                v2 = dv.findViewById(R.id.shoutcast_line);
                textView = (TextView) dv.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                v1 = dv.findViewById(R.id.description_heading);
                v2 = dv.findViewById(R.id.description_line);
                textView = (TextView) dv.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the text's height is
                        // known and infoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) dv.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {

                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO_ID:

                // Three fetch paths by item kind: live streams use StreamInfoTask unless the URI
                // already failed, assets open a descriptor for AssetMetadataTask, and other items
                // pass their URI to FileMetadataTask; the stream path calls showTrackInfo directly
                // from its listener.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (hasNewHtml(item.uri)) {

                            pendingItem = item;

                            StreamInfoTask.TrackListener callback = new StreamInfoTask.TrackListener() {

                                @Override
                                public void onMetadata(TrackMetadata trackMetadata) {
                                    showTrackInfo(item, trackMetadata);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only bad-HTML and content-type errors are remembered, so
                                    // hasNewHtml blocks a refetch of that URI while other errors
                                    // leave it retryable.
                                    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;

                            task.execute(new String[] {item.uri});
                        }
                        else {

                            // A URI that failed before opens the dialog straight away with empty
                            // metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {

                        pendingItem = item;

                        TrackInfoCallback callback = new Audio71221TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {

                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;

                            try {
                                String filename = item.uri;

                                // Assets live under the playlist folder when one is set, e.g.
                                // folder "audio" and URI "01.mp3" open "audio/01.mp3".
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // Opening the asset failed, so the task never runs; state is
                                // cleared here and a title-only dialog is shown.
                                e.printStackTrace();

                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {

                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {

                    // No pending item, so the progress dialog is just removed; the removal is
                    // posted so it runs after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Remove the dialog
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Checks the radio entries matching the effective modes each time the menu opens: shuffle off
     * or on, and repeat off, single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {

            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {

                int id = R.id.shuffle_mode_off;

                boolean checkedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                if (!checkedItem)
                    id = R.id.shuffle_mode_on;

                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubItem = repeatModeItem.getSubMenu();
            if (repeatSubItem != null) {
                final Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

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

                MenuItem item = repeatSubItem.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the ringtone request held in pendingTrackIndex when storage permission was
     * granted; an empty result array means the request was cancelled. Pending state is cleared
     * afterwards on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_SET_RINGTONE:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_SET_NOTIFICATION:

                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_SET_ALARM:

                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen with an expandable playlist: reset ads, then re-expand if the
     * manager's status is EXPANDED, or reload with a one-day age limit if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus initialStatus =
                    Audio71221_PlaylistManager.readStatus(this);

            if (initialStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (initialStatus == PlaylistStatus.SAVED) {

                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
                final long dayMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(dayMillis);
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
     * Marks that a configuration change is in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog contents, the pending fetch, the failing stream URI, menu flags and title, all
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(DIALOG_DATA_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        if ((showingTrackInfo) && (infoDialogView != null)) {
            View sv = infoDialogView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt(DIALOG_DATA_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }

        // Save dialog state
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATE_TRACK_TITLE, statusText);
    }

    /**
     * Binds to AudioService with a START action, registers the three local receivers if not
     * already registered, and syncs the controls with what is known now; onServiceConnected
     * refreshes them again once bound.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded by both flags so a bind already in flight is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackControls();
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {

            // Skipped while the manager is already saving, so two saves are not started for the
            // same file.
            if (!Audio71221_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound) {

            // serviceBinding is reset below too, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgotten so the next start looks the views up afresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * A real vibrant colour paints the controls background; the light variant, or -1, drives
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int lightVibrantColor) {
        if (vibrantColor != -1) {

            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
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

    /**
     * Returning from the write-settings screen: if the permission is now held and a request is
     * pending, it resumes with the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 &&
                            pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands currentPlaylist to the service and starts its current
     * index; prev and next go to the service only when it holds this playlist, and otherwise just
     * move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            switch (v.getId()) {

                case R.id.play:

                    if (audioService != null) {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                null, Audio71221.this, audioService.getClass());

                        // Current index of the local playlist, or 0 without one.
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                                (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));

                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                        startService(serviceIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if (audioService != null) {

                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, Audio71221.this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;

                case R.id.stop:

                    if (audioService != null) {

                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, Audio71221.this, audioService.getClass());

                        startService(serviceIntent);
                    }

                    break;

                case R.id.prev:

                    if (isCurrentPlaylistPlaying()) {

                        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                                null, Audio71221.this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                case R.id.next:

                    if (isCurrentPlaylistPlaying()) {

                        Intent serviceIntent = new Intent(audioService.getNextAction(),
                                null, Audio71221.this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    else {
                        if (currentPlaylist != null) {

                            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Toggles between sequential and shuffle, with a toast naming the new state.
                case R.id.indicator_shuffle:

                    Playlist.ShuffleMode newMode;
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;

                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;

                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                case R.id.indicator_repeat:

                    Playlist.RepeatMode newRepeatMode;
                    final Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {

                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;

                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;

                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;

                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            final boolean currentPlaylistPlaying = isCurrentPlaylistPlaying();
            if (!currentPlaylistPlaying) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateStr =
                            intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");

                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show pause and stop blinking; Stopped resets progress and
                // blanks the title; Paused shows play and starts blinking. Every state change
                // redraws the list rows afterwards.
                switch (AudioService.PlaybackState.valueOf(audioStateStr)) {

                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The title is blanked unless it already shows no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Playing:

                        refreshPlaybackControls();

                        updatePlayPauseButtons(true);

                        stopBlink();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlink();

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position comes from the broadcast and updates bar and label together.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Missing or empty text becomes no_track; non-empty text is blanked when the
                // service is stopped and the title does not already show no_track.
                if (nowPlayingStr != null && nowPlayingStr.length() != 0) {

                    // A stopped service clears the title instead of showing stale text
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingStr = "";
                    }
                }
                else {
                    nowPlayingStr = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingStr);
            }
            else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Only an ERROR action reaches here; a present message replaces the title.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces currentPlaylist,
     * keeps the persisted modes, is synced to the service and shown; a missing saved playlist
     * triggers a first expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or its playlist matched the one shown until now, in which case the
                // service is switched to the new instance below.
                boolean matchedCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(currentPlaylist)));

                // Save the old modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes read just before come from preferences first, so the saved choices
                // override whatever the loaded file carried.
                Playlist playlist = Audio71221_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Set the restored modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    // Saved right after loading so the file reflects the modes just applied.
                    savePlaylist();

                    if (matchedCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    // A paused matching service restarts the blinking elapsed time.
                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the existing playlist for the first time
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same ordering as the loaded case: the match is judged against the playlist shown
                // before replacement.
                boolean matchedCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(currentPlaylist)));

                // Save the old modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio71221_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Set the restored modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    updateModeIndicators();

                    if (matchedCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion finished, so the refresh progress is collapsed even if no playlist was
                // available.
                hideRefreshButton();
            }
            else if (!"com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pridetia.quranaudiolengkap30juz.Audio71221.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an ERROR action reaches here; its status names a PlaylistStatus, and only
                // ERROR_EXPANDING has an effect.
                final String statusText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:

                            hideRefreshButton();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect: take the service from the binder, sync controls, then reconcile playlists. A
     * non-empty matching service playlist replaces currentPlaylist so both share one instance;
     * otherwise this playlist is handed to the service without auto-start. Pending auto-play then
     * runs if allowed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((currentPlaylist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (currentPlaylist.matches(servicePlaylist)) {

                        currentPlaylist = servicePlaylist;

                        audioService.startIndex = 0;

                        // Don't start playing this playlist
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    // Don't let the AudioService start playing immediately
                    audioService.setAutoStart(false);
                }

                // Auto-play is allowed when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist keeps its position and the
                // request is dropped.
                boolean servicePlaylistMatch = currentPlaylist.matches(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!servicePlaylistMatch));

                // A specific track from the intent wins over the generic auto-play of track 0;
                // both requests are cleared whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update the repeat/shuffle indicators
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and calls load with "audio_cache.dat" and then
     * mergeAndDelete with "Audio71221_cache.dat", in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71221_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;
            // The disconnect also drops the cache session.
            cacheSession = null;
        }
    };

    /**
     * Runs on the main thread via seekBar.postDelayed: updates bar and elapsed label from the
     * service position, treating -1 as 0:00, and reschedules itself every second only while the
     * service plays, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    final int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);

                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        // -1 is passed through; SeekBar clamps progress to its minimum of 0.
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background reconciliation of cache entries for every playlist item: sets or clears the
     * downloaded flag according to whether the cached file exists and caching is enabled, starts
     * queued auto-downloads, and, with a service present, records which item is playing, streaming
     * or paused. It reports whether anything changed so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio71221 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean listChanged = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {

                // Settings are read once per run, so a change during the run applies only to the
                // next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playlistMatch = activity.currentPlaylist.matches(activity.audioService.getPlaylist());

                    // Without a playlist match the empty item stands in, so no item counts as
                    // current.
                    final AudioItem currentItem = (playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;

                            boolean isCurrent = item.isSameAs(currentItem);

                            // Update audio cache info
                            if (activity.audioCacheService.contains(uri)) {

                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // Downloaded flag set but the file is gone or caching disabled:
                                // clear the flag. An entry marked downloaded whose file was
                                // deleted flips to not downloaded and flags a list change.
                                if (cacheItem.downloaded) {

                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);

                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // State says DOWNLOADED but the flag is clear: set the flag if
                                    // the file exists, else reset the state to NONE; either way
                                    // the row changes.
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;

                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream; entries still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item fall back to STOPPED.
                                if (downloadingEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistMatch || !isCurrent)) {

                                    // Item is marked as playing but is no longer the current track
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);

                                    listChanged = true;
                                }
                            }

                            // Update AudioItem state-of-play in cache
                            if (playlistMatch && isCurrent) {

                                // For the current item, record STREAMING or PLAYING while playing
                                // and PAUSED when paused; a stopped service leaves the state
                                // untouched.
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, state);

                                listChanged = true;
                            }
                        }
                    }
                }
                else {

                    // No service: only the downloaded flag and DOWNLOADED state are reconciled,
                    // and playback states are left alone.
                    final int numItems = activity.currentPlaylist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Update audio cache info
                            if (activity.audioCacheService.contains(uri)) {

                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {

                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                listChanged = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws only for an uncancelled run that changed something, and only while the list
            // still exists.
            final Boolean cacheChanged = (Boolean) result;

            // Only refresh if the cache actually changed
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
