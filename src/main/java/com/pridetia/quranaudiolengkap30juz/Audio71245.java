/*
 * Runs a screen that lists a fixed set of audio tracks, controls their playback through a bound
 * AudioService, and tracks download state through AudioCacheService. The playlist is either built
 * directly from resource arrays or requested from Audio71245_PlaylistManager. That manager answers
 * with local broadcasts that PlaylistManagerReceiver turns into the shared playlist field. onStart
 * binds the audio service and registers the receivers, and onStop undoes both. In between,
 * audioConnection reconciles this activity's playlist with the service's and consumes the autoplay
 * flags. Buttons, list taps and context-menu entries become intents to the services, and
 * AudioServiceReceiver mirrors playback state back into the seek bar, time labels, title and list
 * rows.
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
 * The activity is its own click listener for the transport buttons and also serves as the
 * adapter's item-click and context-menu listener, so list taps arrive in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio71245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener{
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static ParentChecker navHelper = new ParentChecker();

    private LocalBroadcastManager broadcastManager;

    /**
     * Track whose info dialog is being fetched. It is set from the context menu, consumed in
     * onPrepareDialog, and cleared by showTrackInfo or by cancelling. It is saved under
     * GETTING_TRACK_INFO so that a fetch interrupted by recreation is restarted.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL compared against by isNewMetadataUrl; it is volatile so a write from another
     * thread is seen by the UI thread. It survives recreation under the LAST_HTML key.
     */
    volatile String lastMetadataUrl;

    /**
     * Text for the track-info dialog, filled by showTrackInfo and read by onPrepareDialog. These
     * fields go into the instance state so a reopened dialog shows the same content after
     * rotation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows, reapplied in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int infoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it;
     * onSaveInstanceState and onCreate use it to keep the dialog across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several handlers
     * compare it with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    private View infoView;

    /**
     * Managed dialog ids routed through showDialog, onCreateDialog and onPrepareDialog;
     * GET_TRACK_INFO_ID is the progress spinner shown while metadata loads.
     */
    static final int TRACK_INFO_ID = 2;
    static final int GET_TRACK_INFO_ID = 3;

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String LAST_HTML = "LastBad7Html";
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with its group set to one of
     * these and its item id set to the track index, and onContextItemSelected switches on the
     * group and uses the item id as the index.
     */
    private static final int CONTEXT_MENU_REGION_RINGTONE = 1;
    private static final int CONTEXT_MENU_REGION_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_REGION_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_REGION_SHARE = 4;
    private static final int CONTEXT_MENU_REGION_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_REGION_STREAM_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_REGION_STREAM_AND_SAVE = 12;
    private static final int CONTEXT_MENU_REGION_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_REGION_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_REGION_PLAY_AGAIN = 15;
    private static final int CONTEXT_MENU_REGION_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_REGION_STOP_SINGLE_TRACK = 17;
    private static final int CONTEXT_MENU_REGION_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_REGION_DELETE_DOWNLOAD = 19;

    private int swatchColor;
    /**
     * Playlist shown in the list. It can be replaced by a loaded or expanded playlist in
     * PlaylistManagerReceiver, or by the service's own instance in audioConnection when the two
     * match.
     */
    private Playlist playlist;
    private CacheSession pendingRequest;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView titleView;
    /**
     * Also read by saveListState and restoreListScroll to persist the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    /**
     * Resource id of the app name, resolved lazily in onCreate and used as the share fallback
     * text.
     */
    int appLabelId = -1;
    /**
     * Carry a ringtone, notification or alarm request across the permission dialog and the system
     * settings screen; -1 in either field means no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused by showToast, so each new message updates
     * the same toast.
     */
    private Toast toast = null;
    /**
     * Default tints, replaced by applyThemeColor once the theme or toolbar colour is known.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * audioBound is true only between onServiceConnected and onStop or disconnect. serviceStarted
     * marks a bind already requested, so onStart and playTrack do not bind twice before the
     * connection arrives.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean serviceStarted = false;
    /**
     * Feature switches that decide both which context-menu entries are added and whether their
     * handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist comes through the playlist manager (load or expand) rather than
     * straight from resources. It decides saving in onStop, reloading in onRestart and keeping the
     * refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Phase of the paused-state blink; each BlinkTimer tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True only for a fresh launch not opened from the notification. Whichever of refreshList or
     * audioConnection first has both a playlist and a service consumes it, so autoplay happens at
     * most once per launch.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * ignored after recreation.
     */
    private int autoPlayTrack = -1;
    /**
     * progressPending remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it. refreshPending decides whether the refresh item stays in
     * the menu.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null,
     * startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Because a default name is passed, this returns null only when getPrefs returns null. A
     * stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same pattern as getSavedRepeatMode. The key is PLAYLIST_MODE with SEQUENTIAL as the default,
     * and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return null;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are consulted only when
     * the saved lookup yields null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: saved preference first, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity-private file used by getPreferences for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads listIndex written by saveListState from this activity's private preferences; with
     * nothing saved it scrolls to row 0.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Quietly does nothing before onCreate has set recyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist, so the existing
        // adapter and its listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71245));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the adapter has its data so the saved row index refers to the
        // new list.
        restoreListScroll();
        // Autoplay runs only once both a playlist and a bound service exist. When onCreate calls
        // this before binding, audioService is null and the flags stay set for audioConnection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing is restarted.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when playback was not started, so a later
                // refresh cannot replay it.
                autoPlayTrack = -1;
            }
            else {
                // Without an intent track, track 0 is autoplayed only on a fresh, non-notification
                // launch.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared on both branches so neither refreshList nor audioConnection autoplays again.
            shouldAutoPlay = false;
        }
    }

    /**
     * False whenever the service is unbound or no playlist is loaded. Many UI paths use this to
     * ignore a service that is busy with another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            return playlist.matches(audioServicePlaylist);
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so there is
     * nothing to ask for.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as unable to ring.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The intent carries only the action and the file name. The playlist itself is handed over
     * through the manager's static cache just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.action.SAVE", null, this, Audio71245_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71245_playlist.json");
        // The cache must be filled before startService so the manager finds this playlist when it
        // handles SAVE.
        Audio71245_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.action.LOAD", null, this, Audio71245_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71245_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Unlike the non-expandable branch of onCreate, fromResources is not called here. The resource
     * array ids travel in the intent, and the manager posts PLAYLIST_EXPANDED or ERROR when done.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71245_PlaylistManager.class);
        // The id, modes and owner set here match those used in onCreate, so the expanded playlist
        // carries the same identity and the user's current shuffle and repeat choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71245/playlist_496147_504518_71245";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        final Playlist expandedPlaylist = expander.build();
        Audio71245_PlaylistManager.setCachedPlaylist(expandedPlaylist);
        // Four parallel resource arrays (files, titles, descriptions, track types) describe the
        // tracks index by index.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71245_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71245_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71245_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71245_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71245_playlist.json");
        // Asks the manager to write the expanded result to Audio71245_playlist.json, which is why
        // the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Background task that reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state. It reports whether anything changed so onPostExecute can
     * redraw the rows. It reads the outer activity's fields directly through its activity field,
     * and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71245 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loop checks isCancelled on every item, so cancelling from onStop stops the walk
            // between items rather than mid-item.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAllowed = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is busy with another playlist, the empty item is compared
                    // instead, so no row counts as current.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded is cleared when caching is off, the
                                // file name is missing or empty, or the file no longer exists
                                // under the cache service's path.
                                if (cacheItem.downloaded) {
                                    if (!storageAllowed || activity.cacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() == 0 ||
                                            !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ready = (storageAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (ready) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                // Queued items start a download only with auto-download enabled,
                                // for downloadable items that are not live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadSimple(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record copies the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean ready = (storageAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!ready) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ready = (storageAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (ready) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled task skips it and leaves the
         * list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean changed = ((Boolean)result).booleanValue();
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Type codes here are 1 ringtone, 2 notification and 4 alarm, matching what applyRingtone
     * receives. Any other value, including 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch(type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a telephony-capable device. Each failure shows its own long
     * toast, and only when all pass is SetRingtoneService started.
     */
    private void applyRingtone(int index, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to install as a sound, so the toast names the
                    // requested sound type via getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && (type == 1)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // The service gets the item, the playlist's asset folder and the type; its
                        // result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * If the options menu is not built yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu starts it once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu rebuild does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the whole control strip from the service. It runs from onStart, from
     * audioConnection, after playlist loads, on the Playing broadcast and after playTrack when
     * already bound.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop nulls the field; that null
        // field is also what stops progressUpdater.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service or with the service on another playlist, the controls are reset to
            // the idle "no track" look and the rows are redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // The seek bar range is the track duration, so progress and seekTo both use the
                // same units as getDuration and getCurrentPosition.
                if (audioService.hasTrack()) {
                    String timeString;
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it reads no_track. playTrack nulls titleView to force this
                    // replacement after starting a new track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown, and it is shown as 0:00; the same rule
                    // applies to the duration below.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        timeString = TimeFormatter.format(totalLength);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // Starts the once-per-second progressUpdater loop, which keeps re-posting
                    // itself only while the service stays playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress updates from the updater and
                        // broadcasts are ignored. The time label follows the drag even when the
                        // service is on another playlist, but no seek is sent then.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Null never counts as new. Otherwise any URL different from lastMetadataUrl does, so
     * live-stream metadata is fetched again only for a different stream.
     */
    private boolean isNewMetadataUrl(final String url) {
        return (url != null && !url.equals(lastMetadataUrl));
    }

    /**
     * SEQUENTIAL, and any unexpected value via the default label, restores the plain icon with the
     * inactive tint. SHUFFLE keeps the current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint; ONE_TRACK swaps in
     * the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles this activity's playlist immediately, and the service's
     * playlist gets the same mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder reports it does not
            // already follow this one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode sees the new mode at once, including
        // from onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist field is assigned
     * directly. The choice is then persisted so getRepeatMode reads it back first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * instance state and later comparisons.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A service playing another playlist counts as not playing here, so this screen offers Play
     * for its own list. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && !isPlayingThisPlaylist()) {
            isPlaying = false;
        }

        { // play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (isPlaying) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }
        { // pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (isPlaying) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Empty or null text is ignored, so callers may pass null to skip the toast, as the menu
     * handlers do.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a reloaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to this activity's, no index
                // search is needed. Otherwise the handover continues only if the service playlist
                // matches the loaded one, so a service on a different playlist keeps it.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item
                    // actually playing. Otherwise the playing item is looked up in the loaded
                    // list, first as the same item, then by URI. Example: index 3 now holds
                    // another item, the playing item sits at 5, so indexOf returns 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An item missing from the reloaded list leaves index -1, and the loaded
                    // playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets the list rows show playing or paused marks for
                // the reloaded playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case the loaded one
            // is handed over as is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the cached playlist,
     * NOT_LOADED falls back to expanding, and ERROR stops the refresh animation after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. A service without any playlist counts as playing this one and
                // will receive the new one.
                final boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap so the user's current shuffle and repeat choices
                // override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71245_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back right after loading so the stored file carries the modes just
                    // applied.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // A service paused on this playlist resumes the blinking time label, as the
                    // Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was stored, so the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, but without savePlaylist, since the expand
                // request already asked for saving, and without a playback UI refresh.
                final boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio71245_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the cache held no playlist, so a finished expansion
                // never leaves it running.
                stopRefreshAnimation();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as an enum name; a name that is not a PlaylistStatus constant
                // makes valueOf throw. Only ERROR_EXPANDING changes the UI.
                final String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Types here are 1 ringtone, 2 notification and 3 alarm, matching the context-menu groups. The
     * type doubles as the permission request code, so onRequestPermissionsResult can route the
     * answer and map 3 to the alarm code 4.
     */
    private void setSoundAfterPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started; with it already
        // granted, the sound is applied right away in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the user confirms first; otherwise the system
            // prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The default label falls into the negative case, so any button other than
                        // OK drops the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType equals the type set above, so the request code
                                // matches the direct request below.
                                ActivityCompat.requestPermissions(Audio71245.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // The alarm entry (3) becomes sound type 4 for applyRingtone. Example: alarm on track
            // 5 with permission granted gives applyRingtone(5, 4).
            switch (pendingSoundType) {
                default:
                    break;
                case 1:
                    applyRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    applyRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    applyRingtone(pendingTrackIndex, 4);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult checks the permission again and continues into setSoundAfterPermission, so
     * the storage permission is asked next.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        // OK and Cancel share one listener and are told apart by which, as in
        // setSoundAfterPermission.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped while the
     * service plays a different playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and selects which controls to reset, show or
                // blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    default:
                        break;
                    // On stop the position and time return to zero. The title is blanked unless it
                    // reads no_track, so the "no track" text stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // The pause button shows as soon as preparation starts, before any audio
                    // plays, and the position is reset for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    // Paused starts the time label blinking; hideTrackTitleBlink on the other
                    // states stops it and makes the label visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Rows are redrawn after every state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A non-empty one is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // A service error replaces the title, where it stays until the next title update.
                final String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the seek bar and current time once per second. It stops re-posting itself when the
     * service stops playing, or silently when onStop has nulled the seek bar or the service is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // onStop sets seekBar to null, which ends this loop without removing the posted
            // callback.
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            String timeString;
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeString = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            // Re-posted from the seek bar only while playing, so a pause ends the loop until
            // updatePlaybackUi starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The local playlist cursor moves first so the list highlights the tapped row. The item is
     * then read through the adapter, so playback needs refreshList to have created it, and
     * playback needs a bound service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }

        // With no adapter item or no service, only the local cursor changes and nothing is
        // started.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // TRACK_INDEX picks the track within the playlist handed over just above, so the
            // service plays from this activity's list.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached view makes the next updatePlaybackUi take the new track's
            // now-playing text.
            titleView = null;
            // If the connection has not arrived yet, the play intent itself is bound, and
            // audioConnection refreshes the UI once connected.
            if (!audioBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the controls, restores saved dialog and menu state, reads the autoplay hints from the
     * intent, and chooses the playlist source. Binding and receivers wait for onStart, so any
     * answer from the playlist manager is handled once the receiver is registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71245_activity_title);

        // The playback controls are inflated from a ViewStub into the screen layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is required from here on; refreshList, playTrack and several receivers use
        // it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was open or a fetch was in progress at recreation; a restored
        // pendingItem also counts.
        boolean metadataFetched = false;
        if (savedInstanceState != null) {
            metadataFetched = savedInstanceState.getBoolean(Audio71245.SHOWING_TRACK_INFO);
            showingTrackInfo = metadataFetched;
            lastMetadataUrl = savedInstanceState.getString(Audio71245.LAST_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(Audio71245.GETTING_TRACK_INFO);
            if (pendingItem != null) {
                metadataFetched = true;
            }
            infoTitle = savedInstanceState.getString(Audio71245.TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(Audio71245.TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(Audio71245.TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(Audio71245.TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(Audio71245.TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(Audio71245.TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(Audio71245.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Audio71245.STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(Audio71245.START_PROGRESS);
            refreshPending = savedInstanceState.getBoolean(Audio71245.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio71245.EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is honoured only on first creation, so a rotation does not replay
            // it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification means playback already exists, so no autoplay is
        // attempted.
        shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
        // one is built right here from resources. When the manager is busy, its pending broadcast
        // will deliver the playlist.
        if (!Audio71245_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71245_track_types, R.array.Audio71245_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86,400,000 ms is 24 hours. When track info was involved, 0 is passed as the
                // maximum age instead.
                long maxAge = 86400000;
                if (showingTrackInfo || metadataFetched) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Built with the same id, source, modes and owner as expandPlaylist, so both paths
                // yield playlists with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71245/playlist_496147_504518_71245";
                expander = expander.fromResources(this, R.array.Audio71245_track_files, R.array.Audio71245_track_titles, R.array.Audio71245_track_descriptions, R.array.Audio71245_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // audioService is still null here because binding happens in onStart, so
                // refreshList only fills the list and leaves autoplay to audioConnection.
                refreshList();
            }
        }
        else {
            // On recreation these flags were restored from the Bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71245_track_types, R.array.Audio71245_track_files);
                refreshPending = playlistExpandable;
            }
            // Shows the spinner for an expansion already running, for example one started before a
            // rotation.
            if (Audio71245_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The display's current rotation is recorded at creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the tint from the toolbar theme; onToolbarSwatchReady
        // repeats this with a real colour later.
        applyThemeColor(-1);
    }

    /**
     * Builds the toolbar menu: share stays only when showShareAction is set, and refresh stays
     * only while refreshPending, that is, for a manager-supplied playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Once the refresh item exists, a request recorded earlier in progressPending is replayed,
        // which also clears that flag.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                shuffleModeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                // Unexpected values fall through to OFF via the default label.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                repeatModeItem = submenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id holds the track index set in onCreateItemContextMenu, and the group id selects
     * the action. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The progress dialog's preparation starts the metadata fetch for pendingItem;
                // showTrackInfo later swaps it for the info dialog.
                case CONTEXT_MENU_REGION_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(Audio71245.GET_TRACK_INFO_ID);
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_PLAY_TRACK:
                case CONTEXT_MENU_REGION_PLAY_AGAIN:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Each sound entry first needs write-settings access. Without it the settings
                // screen is opened, and the request continues from onActivityResult.
                case CONTEXT_MENU_REGION_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    return true;
                // Downloads the track and hands the cache service a PendingIntent that plays it
                // afterwards. Live streams and non-downloadable items are skipped without a
                // message.
                case CONTEXT_MENU_REGION_STREAM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Two fresh request codes keep these PendingIntents distinct from
                                // others, since PendingIntents that differ only in extras would
                                // otherwise be treated as the same one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The manager prefix and the load intent let the service reload
                                // this playlist from Audio71245_playlist.json when the play intent
                                // fires.
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71245_PlaylistManager.getIntentPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio71245_PlaylistManager.createLoadIntent(this, "Audio71245_playlist.json");
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A bound cache service takes the request directly. Otherwise an
                                // explicit DOWNLOAD intent carries the URI and the autoplay
                                // PendingIntent.
                                if (contentIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, contentIntent);
                                    } else {
                                        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", contentIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_STREAM_AND_SAVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadSimple(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // For the track the service is currently on in this playlist, playback also seeks
                // to 0. For any other track only the stored progress is reset, and that needs the
                // cache service.
                case CONTEXT_MENU_REGION_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Both the playlist match and the current index are required, so resetting
                        // a different row never moves the running playback.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Without a cache service nothing is reset here, and the rows are not
                            // redrawn.
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Pause and stop act only on the row that is current in the service's playlist,
                // when that playlist is this one; other rows do nothing.
                case CONTEXT_MENU_REGION_PAUSE_TRACK:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_REGION_STOP_SINGLE_TRACK:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Shares plain text describing the track, falling back to "listening to" plus the
                // app name when the description is empty.
                case CONTEXT_MENU_REGION_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String subject = describeTrack(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty. A remote item gets
     * its URI appended, and a track without a title is described by its URI alone. Example: title
     * "Track 1", album "A", no artist, year "2010", local item, gives "Track 1 (A, 2010)".
     */
    private String describeTrack(final AudioItem item) {
        String subject = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The parentheses are added only if at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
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
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items append their URI after a space so the recipient can open the
                // stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                subject = title;
            }
            else {
                // With no title, the URI alone is used. An empty URI leaves the subject empty
                // before it is formatted below.
                final String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    subject = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when the
        // subject is empty.
        subject = getString(R.string.listening_to, subject);

        return subject;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Acts only once the time label has been cached by setCurrentTimeText, and leaves the label
     * visible after stopping the timer.
     */
    private void hideTrackTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; the tick rate is set
     * inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Transport buttons. Play, pause and stop become intents to the bound service. Previous and
     * next either drive the service or, when it plays another playlist, move only the local
     * cursor. The indicators toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands over this playlist and resumes from its current index, or
                    // from 0 when no playlist is loaded.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                String message = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                    }
            }
        }
    }


    /**
     * Toolbar actions. Share describes the service's current track, refresh re-expands the
     * playlist, the submenus set modes without toasts, and stop sends the stop action. Unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareUri = "";
                // Whenever the service has a track, that track is shared, even one from another
                // playlist; its URI is added for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareUri = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareUri.length() > 0) {
                            shareUri += " ";
                        }
                        shareUri += audioItem.uri;
                    }
                } else {
                    // Without a service track, the local playlist's current item is described,
                    // provided a current index is set.
                    if (playlist != null) {
                        int trackNum = playlist.getCurrentIndex();
                        if (trackNum != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareUri = describeTrack(audioItem);
                        }
                    }
                }
                String subject = shareUri;
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before the list is rebuilt so restoreListScroll can
            // return to it afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The repeat submenu items act only when a playlist is loaded; otherwise they fall
            // through to the superclass.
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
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
     * Marks a configuration-change recreation; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog content, the pending fetch and the menu flags so onCreate can restore
     * them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(Audio71245.GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(Audio71245.LAST_HTML, lastMetadataUrl);

        outState.putBoolean(Audio71245.SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is captured only while it is on screen; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && infoView != null) {
            final View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(Audio71245.TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }

        outState.putString(Audio71245.TRACK_INFO_TITLE, infoTitle);
        outState.putString(Audio71245.TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(Audio71245.TRACK_INFO_ARTIST, infoArtist);
        outState.putString(Audio71245.TRACK_INFO_YEAR, infoYear);
        outState.putString(Audio71245.TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(Audio71245.TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(Audio71245.START_PROGRESS, progressPending);
        outState.putBoolean(Audio71245.NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(Audio71245.EXPANDABLE, playlistExpandable);
        outState.putString(Audio71245.STATUS_TEXT, statusText);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 means no explicit colour, so the active tint is taken from the primary colour of the
     * toolbar theme. Any other value is used as given.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeTint = color;
        }
        // The inactive tint starts equal to the active one and is replaced by a theme-derived
        // variant when the toolbar theme resolves.
        inactiveTint = activeTint;

        {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeTint);
            }
        }

        // Transport buttons and time labels take the active tint.
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Request codes 1 to 3 come from setSoundAfterPermission. A grant applies the sound, with 3
     * mapped to alarm type 4, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Undoes onStart: saves the playlist, cancels cache work, unbinds the audio service and
     * unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio71245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is reset with the binding so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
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

        // Dropping the cached views makes later lookups find them fresh, and the null seek bar
        // ends progressUpdater.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Receives the audio service. It first refreshes the controls, then reconciles this activity's
     * playlist with the service's and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            // The binder is cast to ServiceBinder, and the service instance is read from its
            // serviceRef.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // An empty or missing service playlist takes this activity's playlist. A matching one
            // replaces the local instance, so both sides share the same object, its order and its
            // current index.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The intent's track takes priority over the plain autoplay of track 0. Both flags
                // are consumed here or in refreshList, whichever first runs with both a playlist
                // and a service. As in refreshList, playback starts only when the service is stopped
                // or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // The indicators are refreshed after the reconciliation so they show the modes now in
            // effect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Receives the cache service; cacheBound and pendingRequest follow its connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is loaded first, then this screen's own cache file is merged
            // into it.
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71245_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Class names of the possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name from the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A delayed ad load fills the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsThenSet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // With access granted and a request still pending, the flow continues to the
                    // storage-permission step; without access the request is dropped.
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundAfterPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the audio service and registers the three local receivers. Each step is skipped when
     * already done, so repeated onStart calls without onStop do not duplicate them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and
        // PLAYER_TYPE 0 are only passed along in the bind intent.
        if (!audioBound && !serviceStarted) {
            serviceStarted = true;
            final Intent receiverIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            receiverIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(receiverIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts are registered with LocalBroadcastManager, so only senders inside
        // this process reach AudioServiceReceiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // SetRingtoneService results are registered the same way.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results; this receiver must be registered before any answer to the load
        // or expand started in onCreate can be handled.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71245.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this first pass shows the idle state until
        // audioConnection refreshes it.
        updatePlaybackUi();
    }

    /**
     * A swatch of -1 means none is available: the control background stays, but the tints are
     * still updated from titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative index is ignored; any other index starts that track.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its region as the group id and the track index as the item id, which
     * onContextItemSelected decodes. Invalid indexes get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only for a real item; otherwise the header falls back
                    // to the generic title.
                    menu.add(CONTEXT_MENU_REGION_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with telephony; notification and
                // alarm entries are not filtered.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_REGION_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_REGION_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_REGION_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_REGION_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * For a manager-supplied playlist, the manager's last status decides what to reload on return:
     * EXPANDED re-expands, SAVED loads with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71245_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Cancels a running metadata fetch, stops the blink and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track in the
     * activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback fields are written only with a playlist loaded; listIndex is saved
                    // regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the managed dialogs once per id. The info dialog's view is kept in infoView, and
     * onPrepareDialog fills both dialogs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once and reused, so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Indeterminate spinner shown while metadata loads. Cancelling it stops a running
            // task, drops pendingItem and removes the dialog so it is recreated next time.
            case GET_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO_ID);
                                }
                            }
                        }
                );
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the info fields, or starts the metadata fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_ID: {
                // Content is filled only when showTrackInfo has prepared it; a missing title shows
                // the track_has_no_title text.
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                        // Each optional section hides its heading, rule and text together when its
                        // value is empty, so no empty labels remain.
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(infoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }


                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(infoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }

                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(infoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(infoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }

                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(infoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog is laid out.
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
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
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks a metadata source: a stream query for live streams, an asset task for packaged
            // audio, and a file task otherwise. Each task reports back through a callback.
            case GET_TRACK_INFO_ID: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    // A live stream whose URL equals lastMetadataUrl is not queried again and
                    // shows the plain item info directly.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewMetadataUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.TrackListener callback = new Audio71245MetadataTrackListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback callback = new TrackInfoDialogCallback(this, audioItem);

                        // Asset tracks live under the playlist's folder when one is set. Example:
                        // folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            infoTask = assetMetadataTask;
                            try {
                                AudioItem item = audioItem; // local assets
                                AssetFileDescriptor afd = null;
                                String uri = item.uri;
                                String audioFolder = (playlist != null ? playlist.folder : null);
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                afd = getAssets().openFd(uri);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the info dialog is shown with empty metadata instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Posted so the dialog removal happens after this preparation has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_ID);
                                            TrackMetadata metadata = TrackMetadata.empty();
                                            showTrackInfo(audioItem, metadata);
                                        }
                                    });
                                }
                            }
                        }
                        else { // files
                            // Any non-asset, non-stream item is read as a file from its URI.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            infoTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With nothing pending, for example a restored dialog whose fetch already
                    // finished, the spinner is dismissed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Called with the fetched metadata. It clears the fetch state, then on the handler's thread
     * swaps the spinner for the info dialog built from the item and the metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        // The UI work is posted to the handler created with the activity, so callers on other
        // threads can use this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_ID);

                    String shoutcast = "";
                    // Empty metadata is detected by reference to TrackMetadata.empty(); then only
                    // the item title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");

                        infoTitle = item.title;
                        String streamTitle = metadata.getStreamTitle();
                        // A stream title is added below the item title after a blank line.
                        if (streamTitle.length() > 0) {
                            infoTitle = infoTitle + separator + separator + streamTitle;
                        }

                        // Five lines: online status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted from a string resource.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                    }

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections.
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // The scroll resets to the top for each newly shown track.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }
}
