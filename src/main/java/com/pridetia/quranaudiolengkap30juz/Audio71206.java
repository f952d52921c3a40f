/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService, either as start intents or as direct calls. onCreate either builds the playlist
 * from resource arrays or asks Audio71206_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result through syncPlaylist and refreshList. onStart
 * binds the audio service and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so service updates reach the UI only while the screen is started. Shuffle and
 * repeat modes are stored in shared preferences, and the playlist, the service, the icons and the
 * menus all follow the stored values.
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
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio71206 extends AndromoActivity implements View.OnClickListener, 
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set from the binder in audioConnection. It stays null until the first connection and is
     * nulled again in onDestroy, so most callers check it (directly or through isPlaylistActive)
     * before use.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expand
     * finishes, and onServiceConnected replaces it with the service's own instance when the two
     * match, so the screen and the service can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset; it is null until that dialog has
     * been created once.
     */
    private View trackInfoView;
    /**
     * Looked up again on every updateControls call and nulled in onStop, so the progress updater
     * and the receivers only touch it while the screen is started.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Toolbar refresh item, set only when needRefreshAction holds. While it is null,
     * startRefreshSpinner records its request in startProgressWhenReady, and onCreateOptionsMenu
     * replays that request.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * String resource id of the app name, -1 until onCreate resolves it. It feeds the fallback
     * share text when no track text is available.
     */
    int appInfo = -1;    
    /**
     * Sound request waiting on a permission dialog, keyed by context menu group: 1 ringtone, 2
     * notification, 3 alarm. -1 means none; it is cleared on every decline, cancel or permission
     * result.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index that goes with pendingRequestType; -1 means none. onRequestPermissionsResult
     * reads it after the permission dialog closes.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;    
    /**
     * One Toast object reused by showToast, so each new message updates the same toast instead of
     * building another.
     */
    private Toast toast = null;
    private static boolean sEnabled = true;
    private int toolbarColor;
    /**
     * Replaced by applyColors, which onCreate calls before any icon is tinted.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Together with the next three flags, decides which entries onCreateItemContextMenu adds and
     * which groups onContextItemSelected will act on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item stays on the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean shareInMenu = true;
    /**
     * True between onServiceConnected and onStop or a disconnect. playTrack and onStart check it
     * before binding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Current phase of the blink cycle; the blinker runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch
     * (no saved bundle) so a rotation does not start playback again. It is consumed once, by
     * refreshList or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, track 0 starts once the playlist and the service are
     * both ready. Cleared after one use.
     */
    private boolean autoPlayFirst;
    private boolean retainInstance;
    /**
     * True while the track info dialog is open. Saved across recreation, and while set, onCreate
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Block of listener and bitrate lines built by showTrackInfo for live streams. It is empty for
     * file tracks, which hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI of the last stream whose info lookup failed with a bad HTML or content type error;
     * isNewHtml uses it to skip another lookup. It is written from the stream listener's onError,
     * and volatile makes that write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onSaveInstanceState
     * stores it, and a restored value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the description area. It is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private boolean playlistExpandable;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true when the playlist is expandable,
     * since only then can a refresh re-expand it.
     */
    private boolean needRefreshAction;
    
    /**
     * Builds the share text for one item. The title comes first, then any of artist, album and
     * year in brackets, joined by commas. For example, title "A", artist "B", no album and year
     * "2000" give "A (B, 2000)". A remote item also gets its URI after a space. With no title, the
     * URI alone is used. The result is always passed through the listening_to format string, so a
     * null item yields that string formatted with "".
     */
    private String formatListeningTo(AudioItem item) {
        String s = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasYear = (year != null) && (year.length() > 0);
            s = item.title;
            if (hasArtist || hasAlbum || hasYear) {
                s += " (";
                if (hasArtist) {
                    s += artist;
                    if (hasAlbum) {
                        s += (", " + album);
                    }
                    if (hasYear) {
                        s += (", " + year);
                    }
                } else if (hasAlbum) {
                    s += album;
                    if (hasYear) {
                        s += (", " + year);
                    }
                } else if (hasYear) {
                    s += year;
                }
                s += ")";
            }
            // Remote items carry their URI so that whoever receives the share text can open the
            // stream.
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            s = item.uri;
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once the settings
     * permission is settled. The request is stored first so the permission callbacks can finish it
     * later. If storage write is already granted, the sound is set at once and the pending request
     * is cleared. Otherwise it either explains through a confirm dialog or asks directly, using
     * the request type (1, 2 or 3) as the permission request code.
     */
    private void requestSetAsSound(int type, int trackIndex) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Maps the menu group to the sound type used by setTrackAsSound and getTypeLabel: 1
            // ringtone and 2 notification stay the same, and 3 (alarm) becomes 4.
            switch (type) {
                case 1: {
                    this.setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirm(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The pending type doubles as the request code, so
                            // onRequestPermissionsResult can tell which sound type to set when the
                            // answer comes back.
                            ActivityCompat.requestPermissions(Audio71206.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio71206.this.pendingRequestType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio71206.this.pendingRequestType = -1;
                            Audio71206.this.pendingTrackIndex = -1;
                            break;
                        }
                        // Any button other than OK, including Cancel, drops the pending request so
                        // a later permission result cannot act on it.
                        default: {
                            Audio71206.this.pendingRequestType = -1;
                            Audio71206.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    Audio71206.this.pendingRequestType = -1;
                    Audio71206.this.pendingTrackIndex = -1;
                }
            });
        } else {
            // No rationale is needed, so the system dialog is shown directly; its answer arrives
            // in onRequestPermissionsResult under request code type.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * an extra. onCreate passes 0 while a track info dialog is open or pending and 86400000 (24
     * hours) otherwise, and onRestart also passes 24 hours. PlaylistManagerReceiver handles the
     * LOADED broadcast, and on NOT_LOADED it falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.action.LOAD", null, this, Audio71206_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71206_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Shows the info dialog for a live stream once its metadata arrives. The task and pending item
     * are cleared right away, so a state save no longer records a fetch in progress. The UI work
     * is posted to the handler, which was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog (id 3) rather than dismissing it forces
                    // onCreateDialog to rebuild it, so the next lookup gets a fresh dialog and a
                    // fresh onPrepareDialog fetch.
                    Audio71206.this.removeDialog(3);
                    final String property = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // or null counts as no metadata. For those, the title is the item title alone
                    // and the stream section is hidden.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        Audio71206.this.trackInfoTitle = item.title;
                        Audio71206.this.trackInfoShoutcast = "";
                    } else {
                        Audio71206.this.trackInfoTitle = item.title;
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item title "Radio" and stream title "Song" give "Radio", a
                            // blank line, then "Song".
                            Audio71206.this.trackInfoTitle += property + property + metadata.getStreamTitle();
                        }
                        Audio71206.this.trackInfoShoutcast = Audio71206.this.getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio71206.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property + Audio71206.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property + Audio71206.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property + Audio71206.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Streams have no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows.
                    Audio71206.this.trackInfoArtist = "";
                    Audio71206.this.trackInfoAlbum = "";
                    Audio71206.this.trackInfoYear = "";
                    Audio71206.this.trackInfoDescription = item.description;
                    Audio71206.this.trackInfoScrollY = 0;
                    Audio71206.this.showingTrackInfo = true;
                    Audio71206.this.showDialog(2);
                    Audio71206.this.isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Shows the shuffle state. SEQUENTIAL and any other mode reset the shuffle drawable with the
     * inactive tint; SHUFFLE keeps the current drawable and switches it to the active tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, updates the
     * icon, stores the mode, and shows s as a toast when it is non-empty. Menu callers pass null
     * for no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when isEqualTo says it differs from the
                // screen's playlist (or there is none), so that a list equal to the one just
                // shuffled above is not shuffled a second time.
                if ((this.playlist != null) ? (!playlist.isEqualTo(this.playlist)) : true) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE, which savedShuffleMode reads back with
                // valueOf. commit writes synchronously before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((s != null) && (s.length() > 0)) {
            this.showToast(s);
        }
    }
    
    /**
     * Shows the repeat state. ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain repeat
     * drawable, and both get the active tint. OFF and any other value use the plain drawable with
     * the inactive tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a repeat mode to the service and the screen's playlist, updates the icon, stores it
     * under REPEAT_MODE for savedRepeatMode, and shows s as a toast when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((s != null) && (s.length() > 0)) {
            this.showToast(s);
        }
    }
    
    /**
     * Builds a confirm dialog with OK and Cancel that both go to one listener, which tells them
     * apart by the which argument. The cancel listener covers back presses and outside touches.
     */
    private void showConfirm(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service is playing this screen's playlist; any other state shows play. The buttons are
     * looked up lazily in case the fields are still null.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns false for a null URI or for the URI that last failed with a bad HTML or content type
     * error. onPrepareDialog then skips a new lookup and shows empty metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * Records the sound request and asks the user to allow system settings writes. OK opens the
     * system's manage write settings screen for this package under request code 50, and
     * onActivityResult resumes the request from there. Any other outcome clears the pending
     * request.
     */
    private void requestWriteSettings(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirm(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71206.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio71206.this.pendingRequestType = -1;
                        Audio71206.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio71206.this.pendingRequestType = -1;
                        Audio71206.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio71206.this.pendingRequestType = -1;
                Audio71206.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Ignores null and empty text, so callers can pass null to mean no message. The toast is
     * created once with empty text and then reused for later messages.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Picks the active and inactive tints and applies them to the player controls. An argument of
     * -1 means take the primary color of the toolbar theme; if that theme attribute is not set,
     * the previous activeColor is kept. The inactive color is derived from the active one through
     * ThemeUtils, or equals it when there is no toolbar theme. Play, pause, prev, next and both
     * time texts get the active color. Shuffle and repeat start inactive, and their update methods
     * retint them by mode.
     */
    private void applyColors(int activeColor) {
        if (activeColor == -1) {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Starts SetRingtoneService for the item at index, after checks in this order: external
     * storage mounted, playlist present, valid index, not a live stream, and, for ringtone type 1
     * only, a device with a phone. Each failed check shows a long toast instead. type must be 1, 2
     * or 4, because getTypeLabel throws for any other value on the error paths.
     */
    private void setTrackAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service gets the item, the playlist folder (which asset paths are
                        // resolved against) and the sound type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the total time view up lazily and caches it; the view is not cached if the layout has
     * no such id.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Plays one track. It makes currentIndex current on the screen's playlist, gives that playlist
     * to the service with startIndex 0 and autoStart off, and sends the play action with the track
     * index. Nothing is sent when the adapter has no item at that index or no service is known
     * yet, although the index has already been set on the playlist. recyclerView must already be
     * set, which onCreate does.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(currentIndex);
        }
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls refresh the title from
            // the service's now-playing text.
            this.titleView = null;
            // When the service is not bound yet, binding runs onServiceConnected, which calls
            // updateControls; when it is already bound, the controls are refreshed here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the sound types used by setTrackAsSound to their labels: 1 ringtone, 2 notification
     * sound, 4 alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int resId = 0;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Stores the text in statusText, which is saved across recreation and compared with the
     * no_track string to decide when the title needs refreshing, then shows it.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and then
     * save it to the JSON file. A playlist carrying the id, current modes and owner class is
     * stored on the manager class before the intent is sent, so it is already set when the service
     * handles the intent. A spinner is started here; the receiver stops it on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71206_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71206/playlist_496147_504518_71206";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = this.currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        final Playlist toExpand = expander.build();
        Audio71206_PlaylistManager.setPlaylist(toExpand);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71206_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71206_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71206_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71206_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71206_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    /**
     * Puts the current playlist into the list and handles one pending auto play. The adapter is
     * created on the first call and given the new playlist on later calls, then the saved scroll
     * position is restored. Auto play waits until both a playlist and a service exist. It plays
     * only if the service is stopped, or paused on a different list, so playback that belongs to
     * this list is not restarted.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71206));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // autoPlayTrack takes priority over autoPlayFirst. Example: the screen is launched
                // with AutoPlayTrack 3 while the service is stopped, so track 3 plays and the
                // field drops back to -1.
                if (this.autoPlayTrack >= 0) {
                    final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else {
                    if (!this.autoPlayFirst) {
                        // With nothing to auto play, return early; autoPlayFirst is already false
                        // here.
                        return;
                    }
                    final boolean sameAs2 = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                        this.playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }
    
    /**
     * One shared preferences file, not per activity, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Picks the repeat mode in this order: stored preference, then the screen's playlist, then the
     * service, then OFF. savedRepeatMode only returns null when no preferences object is
     * available, because a missing key defaults to OFF, so the later fallbacks matter only in that
     * case.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.savedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order as currentRepeatMode for shuffle: stored preference, then playlist, then service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.savedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * A stored REPEAT_MODE must be the exact name of a RepeatMode constant, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            return Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    
    /**
     * A stored PLAYLIST_MODE must be the exact name of a ShuffleMode constant; valueOf throws
     * IllegalArgumentException for any other string.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            return Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    
    /**
     * Scrolls to the listIndex that saveListPosition stored in this activity's own preferences; 0
     * when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row in this activity's preferences, along with the playlist's
     * playback state name and current index. It does nothing before the layout manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible (for
            // example, an empty list), and that is stored as 0 so restoreListPosition gets a valid
            // position.
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True only when a service is known and its playlist matches this screen's playlist. The
     * service broadcasts, the play and pause buttons, the seek bar and prev and next all depend on
     * this.
     */
    private boolean isPlaylistActive() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }
    
    /**
     * Before Android 6.0 (API 23) system settings writes need no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        final boolean canWrite;
        if (Settings.System.canWrite(this)) {
            canWrite = true;
        }
        else {
            canWrite = false;
        }
        return canWrite;
    }
    
    private boolean hasPhone() {
        boolean result = false;
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means no phone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }
    
    /**
     * Compares against the literal "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Expands the refresh action view as a spinner when the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later; if the item exists,
     * the flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean b = true;
        if (this.refreshMenuItem != null) {
            b = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = b;
    }
    
    /**
     * Collapses the refresh spinner and cancels any deferred start, so a later menu rebuild does
     * not start it again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this list, the seek bar is enabled, its max is the track duration, and position and
     * duration of -1 show as "0:00". When it does not, everything resets and the title shows
     * no_track. Each call re-finds the seek bar and installs a fresh listener.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when the cached view was dropped (by playTrack
                    // or onStop) or the current text is empty or no_track, so a newer text set by
                    // a broadcast is not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTime(format);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself while the service reports it is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek. Seeking happens only while this list is active,
                        // but the time text follows the thumb either way.
                        if (fromUser && Audio71206.this.audioService != null) {
                            if (Audio71206.this.isPlaylistActive()) {
                                Audio71206.this.audioService.seekTo(progress);
                            }
                            Audio71206.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                // startBlinking stops the blinker and leaves the time view visible.
                this.startBlinking();
                if (this.recyclerView.getAdapter() != null) {
                    this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Stores the screen's playlist on the manager class, then asks the manager service to save it
     * to the JSON file. The order matters, because the service is started after the playlist is in
     * place.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.action.SAVE", null, this, Audio71206_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71206_playlist.json");
        Audio71206_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Stops the blink cycle and makes the current time visible again. It does nothing when either
     * the blinker or the cached time view is missing.
     */
    private void startBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Hands the loaded playlist to the service, keeping the current track when the service plays an equal list.
    private void syncPlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // When the service list is not equal to the screen's current list, the new list is
                // only accepted if it matches the service list; otherwise the method returns and
                // the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when the item at that index is the one it is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. Example: the service plays an item stored at its
                    // index 5, and the reloaded list holds that item at 7, so indexOf gives 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over, so the adapter and saveListPosition
                // see the real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Binding callbacks for AudioService. A connection adopts or supplies the playlist, runs any
     * pending auto play and refreshes the icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service comes out of the binder's serviceRef field; get() can return null, which
            // every later step checks for.
            Audio71206.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio71206.this.serviceBound = true;
            Audio71206.this.updateControls();
            // A service paused on this list resumes the blinking time display.
            if (Audio71206.this.audioService != null && Audio71206.this.isPlaylistActive() && Audio71206.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71206.this.blinker != null) {
                Audio71206.this.blinker.start();
            }
            if (Audio71206.this.playlist != null && Audio71206.this.audioService != null) {
                Playlist playlist = Audio71206.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds a matching list, the screen switches to the
                    // service's instance so both work on the same object and index.
                    if (Audio71206.this.playlist.matches(playlist)) {
                        Audio71206.this.playlist = playlist;
                        Audio71206.this.audioService.startIndex = 0;
                        Audio71206.this.audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio71206.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, is given this screen's list
                    // without starting playback.
                    Audio71206.this.audioService.setPlaylist(Audio71206.this.playlist);
                    Audio71206.this.audioService.startIndex = 0;
                    Audio71206.this.audioService.setAutoStart(false);
                }
                // Auto play rules match refreshList: play only when the service is stopped, or
                // paused on another list. The check runs after the playlists were aligned above.
                final boolean canAutoPlay = Audio71206.this.audioService.isStopped() || (Audio71206.this.audioService.isPaused() && !Audio71206.this.playlist.matches(Audio71206.this.audioService.getPlaylist()));
                if (Audio71206.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio71206.this.playTrack(Audio71206.this.autoPlayTrack);
                    }
                    Audio71206.this.autoPlayTrack = -1;
                    Audio71206.this.autoPlayFirst = false;
                }
                else if (Audio71206.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Audio71206.this.playTrack(0);
                    }
                    Audio71206.this.autoPlayFirst = false;
                }
            }
            Audio71206.this.updateShuffleIcon(Audio71206.this.currentShuffleMode());
            Audio71206.this.updateRepeatIcon(Audio71206.this.currentRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Audio71206.this.serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On connect it loads "audio_cache.dat" and then
     * calls mergeAndDelete with "Audio71206_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio71206.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio71206.this.cacheBound = true;
            Audio71206.this.audioCacheService.load("audio_cache.dat");
            Audio71206.this.audioCacheService.mergeAndDelete("Audio71206_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Audio71206.this.cacheBound = false;
            Audio71206.this.cacheSession = null;
        }
    };
    /**
     * Flashes the current time view: each tick alternates VISIBLE (0) and INVISIBLE (4) and flips
     * blinkOn. Ticks do nothing while the view is not cached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio71206.this.currentTimeView != null) {
                final TextView view = Audio71206.this.currentTimeView;
                int visibility;
                if (Audio71206.this.blinkOn) {
                    visibility = 0;
                }
                else {
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio71206.this.blinkOn = !Audio71206.this.blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position and reposts itself one second
     * later for as long as the service reports playing. An unknown position (-1) shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio71206.this.audioService != null && Audio71206.this.seekBar != null) {
                final int position = Audio71206.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio71206.this.seekBar.setProgress(position);
                    Audio71206.this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    Audio71206.this.seekBar.setProgress(position);
                    Audio71206.this.setCurrentTime("0:00");
                }
                if (Audio71206.this.audioService.isPlaying()) {
                    Audio71206.this.seekBar.postDelayed(Audio71206.this.progressUpdater, 1000L);
                }
            }
        }
    };
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71206_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the argument "material".
        return Audio71206.parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Plays the tapped row. Negative positions, such as RecyclerView's NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(final int n) {
        if (n >= 0) {
            this.playTrack(n);
            getEventAction();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Builds the long-press menu for row n. Each entry's group id picks the action and its item id
     * carries the row index, which onContextItemSelected reads back. Group 6 is track info, 1
     * ringtone (only on devices with a phone), 2 notification sound, 3 alarm sound and 4 share.
     * Out-of-range rows get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhone()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 comes back from the system write settings screen that requestWriteSettings
        // opened. If the grant now holds, the stored request goes through requestSetAsSound, which
        // may still ask for storage permission; otherwise it is dropped. super runs for every
        // request code.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAsSound(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the player buttons. Play and pause always go to the service. Prev and next go to the
     * service only when it plays this list; otherwise they move the selection in the local
     * playlist and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the service this screen's playlist and asks for its
                    // current index, or 0 when no playlist is loaded.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventAction();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    if (this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    if (this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode currentRepeatMode = this.currentRepeatMode();
                switch (currentRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Dispatches context menu actions by group id; the item id is the playlist index. An item id
     * of -1 and any unknown group go to super. Groups 1 to 3 need the settings write grant before
     * requestSetAsSound and ask for it first when it is missing. Groups 11 to 19 download, cancel,
     * play, pause, stop, reset or delete the track at that index.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled;
        if (menuItem.getItemId() == -1) {
            handled = super.onContextItemSelected(menuItem);
        }
        else {
            final int itemId = menuItem.getItemId();
            boolean trackEvent = false;
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetAsSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetAsSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetAsSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String s = this.formatListeningTo(item);
                                // Fallback text naming the app when formatting yields an empty
                                // string.
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfo));
                                }
                                (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Stores the item before showDialog(3), because onPrepareDialog reads
                            // pendingInfoItem to start the lookup.
                            this.pendingInfoItem = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntent.getService returns the same instance for equal
                            // intents with equal codes.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            // A play intent for this track and playlist rides along with the
                            // download as AUTOPLAY_INTENT. It carries a PendingIntent that reloads
                            // the saved playlist, so the playlist can be loaded again when the
                            // play intent is sent.
                            final Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71206_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio71206_PlaylistManager.createLoadIntent(this, "Audio71206_playlist.json");
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, it is called directly; otherwise
                                // the download is sent to it as a start intent with the same data.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                                    trackEvent = true;
                                    break;
                                }
                                final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(intent);
                                trackEvent = true;
                                break;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadSimple(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    trackEvent = true;
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = false;
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the list the service is playing.
                        if (this.playlist.matches(this.audioService.getPlaylist())) {
                            isCurrent = this.playlist.isCurrentIndex(itemId);
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = false;
                        if (this.playlist.matches(this.audioService.getPlaylist())) {
                            isCurrent = this.playlist.isCurrentIndex(itemId);
                        }
                        if (isCurrent) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Resets the row's progress. The current track of the active list is also seeked
                // to 0; any other row only has its stored cache progress reset, which needs the
                // cache service. Rows are redrawn when something changed.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    boolean isCurrent = false;
                    if (this.playlist.matches(this.audioService.getPlaylist())) {
                        isCurrent = this.playlist.isCurrentIndex(itemId);
                    }
                    boolean changed = false;
                    if (isCurrent) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed && this.recyclerView.getAdapter() != null) {
                        this.recyclerView.getAdapter().notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", item.uri);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // trackEvent is set only by the download-with-autoplay and play groups.
            if (trackEvent) {
                getEventAction();
                this.getActivityTitleForAnalytics();
            }
            handled = true;
        }
        return handled;
    }
    
    /**
     * Sets up the screen: toolbar, control bar and button listeners, list, saved dialog and
     * spinner state, auto play request and playlist source. The playlist comes from resource
     * arrays when it is not expandable, or from the manager otherwise. While the manager is still
     * loading, no new load is started; only the flags are set and the spinner is restored if an
     * expand is running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71206_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated control bar keeps the id from its own layout, which
            // onToolbarSwatchReady looks up later.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize is a sizing hint; the adapter is set later by refreshList.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appInfo == -1) {
            this.appInfo = AppInfo.getAppNameResId(this);
        }
        boolean fetchPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // Read under the key "LastBad7Html", which must match the key written in
            // onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was under way, which the playlist load below
            // treats like an open info dialog.
            fetchPending = (this.pendingInfoItem != null);
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Read only on a fresh launch; after recreation the saved instance is used instead, so
            // an auto play request runs once.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Audio71206_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71206_track_types, R.array.Audio71206_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An open or pending info dialog forces a max age of 0; otherwise 86400000 ms (24
                // hours) is passed.
                this.loadPlaylist((this.showingTrackInfo || fetchPending) ? 0L : 86400000L);
            }
            else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays, with the stored modes, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71206/playlist_496147_504518_71206";
                final Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio71206_track_files, R.array.Audio71206_track_titles, R.array.Audio71206_track_descriptions, R.array.Audio71206_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.currentShuffleMode();
                builder.repeatMode = this.currentRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                // After a fresh launch during a load, expandability is worked out here; after
                // recreation the saved flags are kept.
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71206_track_types, R.array.Audio71206_track_files));
            }
            if (Audio71206_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to take the toolbar theme's primary color; onToolbarSwatchReady can
        // replace it later.
        this.applyColors(-1);
    }
    
    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog; it inflates trackInfoView,
     * and OK or cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog shown
     * while info loads. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio71206.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio71206.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next showDialog(3) builds a new one and onPrepareDialog
                        // starts a new lookup. Without a task nothing is cleared.
                        if (Audio71206.this.trackInfoTask != null) {
                            Audio71206.this.trackInfoTask.cancel(true);
                            Audio71206.this.trackInfoTask = null;
                            Audio71206.this.pendingInfoItem = null;
                            Audio71206.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu. The share item stays on the toolbar or is removed, depending on
     * shareInMenu. The refresh item is kept only when needRefreshAction holds; refreshMenuItem is
     * set or nulled to match, and a deferred spinner request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // This keeps share on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running track info lookup, drops the service reference and stops the blinker.
     * Unbinding and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }
    
    /**
     * Handles menu items. Returning false passes the item on to super. Repeat items need a loaded
     * playlist; without one they are left to super. The shuffle items change the mode but still
     * return false, so the item also reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the refresh so the list can return to it
                // once the expanded playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getEventAction();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Share text prefers the service's now-playing text, skipping no_track, plus the
                // URI of a remote current item. Otherwise it uses the playlist's current item.
                // When both are empty, it falls back to text naming the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.formatListeningTo(this.playlist.getCurrentItem());
                }
                String s = listeningTo;
                if (listeningTo.length() == 0) {
                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfo));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainInstance = false;
    }
    
    /**
     * Fills a managed dialog each time it is shown. For id 2, every section (title, artist, album,
     * year, stream info, description) is shown when its text is non-empty and hidden otherwise.
     * For id 3, a lookup for pendingInfoItem starts, and its listener later shows dialog 2.
     * Without a pending item, the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the text has been laid out, so
                            // trackInfoScrollY is not clamped against the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio71206.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams get a metadata lookup through StreamInfoTask, unless their URI
                // already failed with a bad HTML or content type error. In that case the dialog
                // opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        final StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener() {
                            @Override
                            public void onMetadata(final TrackMetadata metadata) {
                                Audio71206.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(final String uri, final int code) {
                                // Only these two error codes mark the URI as bad, so other
                                // failures allow a retry next time.
                                if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                    Audio71206.this.lastBadHtml = uri;
                                }
                            }
                        };
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingInfoItem = item;
                // Listener shared by the asset and file tag readers. It clears the task state at
                // once and posts the dialog update to the main-thread handler.
                final TrackInfoCallback tagListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        // Tags that could not be read (null) count as empty ones.
                        final String title = tags != null ? tags.title : "";
                        final String artist = tags != null ? tags.artist : "";
                        final String album = tags != null ? tags.album : "";
                        final String year = tags != null ? tags.year : "";
                        Audio71206.this.trackInfoTask = null;
                        Audio71206.this.pendingInfoItem = null;
                        Audio71206.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio71206.this.removeDialog(3);
                                // A non-empty tag title wins over the playlist title.
                                Audio71206.this.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                Audio71206.this.trackInfoArtist = artist;
                                Audio71206.this.trackInfoAlbum = album;
                                Audio71206.this.trackInfoYear = year;
                                Audio71206.this.trackInfoShoutcast = "";
                                Audio71206.this.trackInfoDescription = item.description;
                                Audio71206.this.trackInfoScrollY = 0;
                                Audio71206.this.showingTrackInfo = true;
                                Audio71206.this.showDialog(2);
                            }
                        });
                    }
                };
                // Asset tracks are opened from the app's assets, prefixed with the playlist folder
                // when one is set. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(tagListener);
                    this.trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio71206.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read by FileMetadataTask from its URI.
                final FileMetadataTask task = new FileMetadataTask(tagListener);
                this.trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio71206.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, each time before
     * the menu is shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.currentRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 come from requestSetAsSound and map to sound types 1, 2 and 4 for the
     * stored track. A denied or empty result sets nothing. The pending request is cleared at the
     * end for every code, including those handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * When the screen returns from the background with an expandable playlist, it picks up the
     * manager's state. EXPANDED runs the expansion again, and SAVED reloads the file with a
     * 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio71206_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that a configuration change is in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog, spinner, playlist flag and title state that onCreate reads back; the keys
     * must match those read there. The info dialog's scroll offset is read from the live view only
     * while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Connects to the service and starts listening: binds AudioService with the START action,
     * registers the service, ringtone and playlist manager receivers (each only once, tracked by
     * its field), then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending, and
        // onStop clears both flags after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver ignores them unless this list is the active one.
            final IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateControls();
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync task, unbinds, unregisters the three receivers, and drops the cached title
     * and seek bar views so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio71206_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }
    
    /**
     * A toolbarColor of -1 leaves the control bar background alone. n goes to applyColors, where
     * -1 again means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio71206.this.isPlaylistActive()) {
                return;
            }
            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    case Playing: {
                        Audio71206.this.updateControls();
                        Audio71206.this.updatePlayPauseButtons(true);
                        Audio71206.this.startBlinking();
                        break;
                    }
                    // While a track prepares, its text is shown, the pause button appears, and the
                    // position resets to 0:00.
                    case Preparing: {
                        if (Audio71206.this.audioService != null) {
                            Audio71206.this.setTrackTitle(Audio71206.this.audioService.getNowPlayingText());
                        }
                        Audio71206.this.updatePlayPauseButtons(true);
                        Audio71206.this.startBlinking();
                        if (Audio71206.this.seekBar != null) {
                            Audio71206.this.seekBar.setProgress(0);
                        }
                        Audio71206.this.setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the blinking time display.
                    case Paused: {
                        Audio71206.this.updatePlayPauseButtons(false);
                        if (Audio71206.this.blinker != null) {
                            Audio71206.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Audio71206.this.seekBar == null) {
                            Audio71206.this.seekBar = (SeekBar)Audio71206.this.findViewById(R.id.seekbar);
                        }
                        if (Audio71206.this.seekBar != null) {
                            Audio71206.this.seekBar.setProgress(0);
                        }
                        Audio71206.this.setCurrentTime("0:00");
                        Audio71206.this.updatePlayPauseButtons(false);
                        Audio71206.this.startBlinking();
                        // When stopped, the title is blanked unless it already reads no_track.
                        if (Audio71206.this.statusText != null && !Audio71206.this.statusText.equals(Audio71206.this.getString(R.string.no_track))) {
                            Audio71206.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                if (Audio71206.this.recyclerView.getAdapter() != null) {
                    Audio71206.this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio71206.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71206.this.seekBar.setProgress(position);
                    Audio71206.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives after a stop, while a title other
                // than no_track is showing, is blanked so the stopped state stays empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio71206.this.getString(R.string.no_track);
                }
                else if (Audio71206.this.audioService != null && Audio71206.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio71206.this.statusText != null && !Audio71206.this.statusText.equals(Audio71206.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio71206.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action) && "com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title bar; a missing message leaves
                // the title as it is.
                final String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio71206.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists delivered by the manager service and reacts to its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service should get the new list
                // only if it had none or was playing the old one.
                final boolean b = Audio71206.this.audioService != null && (Audio71206.this.audioService.getPlaylist() == null || Audio71206.this.audioService.getPlaylist().matches(Audio71206.this.playlist));
                final Playlist.RepeatMode currentRepeatMode = Audio71206.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio71206.this.currentShuffleMode();
                Playlist loadedPlaylist = Audio71206_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio71206.this.playlist = loadedPlaylist;
                    // The loaded list takes the current stored modes instead of the ones saved
                    // with it.
                    Audio71206.this.playlist.repeatMode = currentRepeatMode;
                    Audio71206.this.playlist.shuffleMode = currentShuffleMode;
                    Audio71206.this.syncPlaylist(Audio71206.this.playlist);
                    Audio71206.this.refreshList();
                    Audio71206.this.updateShuffleIcon(Audio71206.this.currentShuffleMode());
                    Audio71206.this.updateRepeatIcon(Audio71206.this.currentRepeatMode());
                    // The freshly installed list is saved back through the manager.
                    Audio71206.this.savePlaylist();
                    if (b) {
                        Audio71206.this.audioService.setPlaylist(Audio71206.this.playlist);
                        Audio71206.this.audioService.startIndex = 0;
                    }
                    Audio71206.this.updateControls();
                    if (Audio71206.this.audioService != null && Audio71206.this.isPlaylistActive() && Audio71206.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71206.this.blinker != null) {
                        Audio71206.this.blinker.start();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                Audio71206.this.expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = Audio71206.this.audioService != null && (Audio71206.this.audioService.getPlaylist() == null || Audio71206.this.audioService.getPlaylist().matches(Audio71206.this.playlist));
                final Playlist.RepeatMode currentRepeatMode2 = Audio71206.this.currentRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode2 = Audio71206.this.currentShuffleMode();
                Playlist expandedPlaylist = Audio71206_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio71206.this.playlist = expandedPlaylist;
                    Audio71206.this.playlist.repeatMode = currentRepeatMode2;
                    Audio71206.this.playlist.shuffleMode = currentShuffleMode2;
                    Audio71206.this.syncPlaylist(Audio71206.this.playlist);
                    Audio71206.this.refreshList();
                    Audio71206.this.updateShuffleIcon(Audio71206.this.currentShuffleMode());
                    Audio71206.this.updateRepeatIcon(Audio71206.this.currentRepeatMode());
                    if (b2) {
                        Audio71206.this.audioService.setPlaylist(Audio71206.this.playlist);
                        Audio71206.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was found.
                Audio71206.this.stopRefreshSpinner();
            }
            else if (!"com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pridetia.quranaudiolengkap30juz.Audio71206.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, and it stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio71206.this.stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reconciles the cache records of each playlist track with the files on disk and with what the
     * service is playing. It returns true when any record changed, and onPostExecute then redraws
     * the rows. activity must be set before execute. The loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio71206 activity;
        
        @Override
        protected Boolean doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Playback states are updated only when the service is playing this playlist.
                    // Otherwise currentItem is AudioItem.empty(), and sameAs is false anyway.
                    final boolean sameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameAs) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses that mark when caching is off
                                // or its file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued downloadable non-live tracks are
                                // sent to downloadSimple.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state is skipped and
                            // the record is left as it is.
                            if (sameAs && sameTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded flags are reconciled with the files
                    // on disk.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.audioCacheService.contains(uri2)) {
                                final CacheItem item4 = this.activity.audioCacheService.getItem(uri2);
                                if (item4.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(item4.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri2, false);
                                }
                                else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(item4.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(final Boolean b) {
            // Rows are redrawn only for an uncancelled run that changed something, and only while
            // the list still exists.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
