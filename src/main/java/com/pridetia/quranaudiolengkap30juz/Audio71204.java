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

import com.pridetia.quranaudiolengkap30juz.AudioService.PlaybackState;
import com.pridetia.quranaudiolengkap30juz.Playlist.AdvanceReason;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistExpander;
import com.pridetia.quranaudiolengkap30juz.Playlist.PlaylistSource;
import com.pridetia.quranaudiolengkap30juz.Playlist.RepeatMode;
import com.pridetia.quranaudiolengkap30juz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio71204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Filled in only by onServiceConnected and set to null in onDestroy. Binding is asynchronous,
     * so it is null during early lifecycle calls, and nearly every use below checks for that
     * first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost. It decides
     * whether playTrack must bind and whether onStop must unbind.
     */
    private boolean serviceBound;

    /**
     * Set by cacheConnection once that connection reports in. Several context menu actions fall
     * back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop. Before it runs, its activity field must point at this
     * activity.
     */
    private Audio71204.CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources have to be expanded by the playlist manager instead of being
     * read directly. It is kept across recreation in the instance state, and it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is cleared once an
     * autoplay attempt has been made, in refreshPlaylistView or in onServiceConnected, whichever
     * has both a playlist and a service first.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the platform retains state for a configuration change, and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * that onCreateOptionsMenu can start it later. It is also saved in the instance state.
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It becomes true for playlists that
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null when the menu has not been built yet or has no refresh item.
     * The refresh animation methods check for null before using it.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's playlist. When the service already holds a matching one, onServiceConnected
     * swaps in the service's instance, so both sides then share one current index and one playback
     * state.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast;

    private LocalBroadcastManager localBroadcastManager;
    private Audio71204.PlaylistManagerReceiver playlistManagerReceiver;
    private Audio71204.AudioServiceReceiver audioReceiver;
    private Audio71204.SetRingtoneReceiver ringtoneReceiver;

    /**
     * Tint for active controls, and also the selected tint for the shuffle and repeat indicators.
     * applyThemeColors sets it.
     */
    private int selectedColor;
    /**
     * Tint for shuffle and repeat when they are off. applyThemeColors derives it from the toolbar
     * theme and the selected color.
     */
    private int inactiveColor;

    private static AndromoActivity.ParentChecker themeHelper;

    private boolean serviceStarting;
    private boolean cacheBound;

    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    private boolean shareOnToolbar;

    private int toolbarColor;

    /**
     * Visibility that the next blink tick applies to the current time view. It flips on every
     * tick.
     */
    private boolean titleBlinkVisible;
    /**
     * Runs the toggle built in the constructor while playback is paused, and is stopped by
     * stopTitleBlink.
     */
    private BlinkTimer titleBlinker;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * It is used to move track info work from task callbacks onto that thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int rotation;
    /**
     * Index from the launching intent's AutoPlayTrack extra that should start playing once a
     * playlist and the service are both ready. -1 means none, and it is reset to -1 after one
     * attempt.
     */
    private int autoPlayTrack;
    /**
     * Context menu action (1 ringtone, 2 notification, 3 alarm) parked while a permission prompt
     * or the system write settings screen is open. -1 means none.
     */
    private int pendingRequestCode;
    /**
     * Playlist index paired with pendingRequestCode. Both are set together and cleared together.
     */
    private int pendingTrackIndex;
    int appNameResId;
    private static boolean defaultEnabled = true;
    /**
     * True while the track info dialog (id 2) is meant to be showing. It is saved across
     * recreation and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It survives recreation and is compared with the no_track
     * string to decide whether a title may be overwritten.
     */
    private String statusText;
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * URI of the last stream whose info fetch failed with StreamInfoTask.ERROR_BAD_HTML or
     * ERROR_CONTENT_TYPE, so that isDifferentFromLast skips fetching it again. It is volatile
     * because the task's error callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as a parcelable, so an
     * interrupted fetch is started again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so it can be cancelled by the progress dialog or by onDestroy.
     */
    TrackInfoTask currentTask;
    private PlayerType playerType;

    /**
     * Builds the share and now-playing line as the title followed by any of album, artist and year
     * in parentheses, separated by commas, with the URI appended for remote items. The result is
     * wrapped in the listening_to string. For example, title "Track" with only artist "Reader"
     * gives "Track (Reader)". A missing title makes the URI the whole text with no details, and a
     * null item passes an empty string to the format.
     */
    private String getNowPlayingText(AudioItem ai) {
        String title = "";
        if (ai != null) {
            title = ai.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = ai.album != null && ai.album.length() > 0;
                boolean hasArtist = ai.artist != null && ai.artist.length() > 0;
                boolean hasYear = ai.year != null && ai.year.length() > 0;
                // The parentheses are added only when at least one detail is present, so a bare
                // title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + ai.album;
                        if (hasArtist) {
                            title = title + ", " + ai.artist;
                        }

                        if (hasYear) {
                            title = title + ", " + ai.year;
                        }
                    } else if (hasArtist) {
                        title = title + ai.artist;
                        if (hasYear) {
                            title = title + ", " + ai.year;
                        }
                    } else if (hasYear) {
                        title = title + ai.year;
                    }

                    title = title + ")";
                }

                // Remote items also carry their URI after a space, so the shared text points at
                // the stream itself.
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + ai.uri;
                }
            } else {
                title = "";
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    title = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Starts setting a track as the ringtone, notification or alarm sound, first making sure the
     * app may write external storage. The request code and index are parked before anything else,
     * because the rationale dialog and onRequestPermissionsResult read them back later. With the
     * permission already held, the work runs at once and the parked values are cleared.
     */
    private void startSetAsSound(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // This branch runs while the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation should be
            // shown; otherwise the system prompt is opened directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Only the positive button goes on to the system prompt, which reuses
                            // the parked request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71204.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio71204.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Refusing or dismissing the rationale drops the parked request,
                                // so a later result cannot act on it.
                                Audio71204.this.pendingRequestCode = -1;
                                Audio71204.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Audio71204.this.pendingRequestCode = -1;
                                Audio71204.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio71204.this.pendingRequestCode = -1;
                        Audio71204.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The parked fields stay set until onRequestPermissionsResult reads
                // pendingTrackIndex and then clears both.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            // Menu codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
            // (alarm); getSoundTypeName accepts these same types. Any other code does nothing
            // here, but the parked fields are still cleared.
            switch(requestCode) {
                case 1:
                    this.startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max-age extra. onCreate passes 0 or one day (86400000 ms), and onRestart passes one day.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.action.LOAD", null, this, Audio71204_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71204_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Ends an info fetch by filling the trackInfo fields and opening dialog 2, whose
     * onPrepareDialog turns those fields into visible sections. It may be called from a task
     * callback, so the UI work is posted through the handler, and the progress dialog (3) is
     * removed first. currentTask and pendingItem are cleared at once, so a recreation after this
     * point does not start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        this.currentTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio71204.this.removeDialog(3);
                    String newline;
                    String shoutcastInfo;
                    // The empty metadata object is compared by identity, so callers that pass
                    // TrackMetadata.empty() get only the item's title and description.
                    if(info != null && info != TrackMetadata.empty()) {
                        newline = System.getProperty("line.separator");
                        // A known stream title is placed after the item title with a blank line
                        // between, for example "Item" then an empty line then "Now on air".
                        Audio71204.this.trackInfoTitle = info.getStreamTitle().length() > 0?item.title + newline + newline + info.getStreamTitle():item.title;
                        shoutcastInfo = Audio71204.this.getString(info.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcastInfo = shoutcastInfo + newline + Audio71204.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutcastInfo = shoutcastInfo + newline + Audio71204.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutcastInfo = shoutcastInfo + newline + Audio71204.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutcastInfo = shoutcastInfo + newline + Audio71204.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        Audio71204.this.trackInfoShoutcast = shoutcastInfo;
                    } else {
                        Audio71204.this.trackInfoTitle = item.title;
                        Audio71204.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in the dialog.
                    Audio71204.this.trackInfoArtist = "";
                    Audio71204.this.trackInfoAlbum = "";
                    Audio71204.this.trackInfoYear = "";
                    Audio71204.this.trackInfoDescription = item.description;
                    Audio71204.this.trackInfoScrollY = 0;
                    Audio71204.this.showingTrackInfo = true;
                    Audio71204.this.showDialog(2);
                    Audio71204.this.isDifferentFromLast(item.uri);
                }
            });
        }

    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes the "material" tag along with this activity to the static theme helper.
     */
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio71204_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if it is not empty.
     * Switching to SHUFFLE reshuffles; switching back to SEQUENTIAL only changes the mode field.
     * The options menu passes a null message, so no toast appears for it.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity playlist or when its
            // order differs from the activity's freshly shuffled list, so two lists in the same
            // order are not shuffled twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this
                // already reads the new value.
                prefsEd.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the inactive color, and SHUFFLE keeps the current
     * icon tinted with the selected color. Any other value gets the inactive look and returns
     * early. Nothing happens if the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.selectedColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS shows the repeat icon. Both repeating modes end with the selected color, set by
     * the filter after the switch. Other values get the inactive look and return early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.selectedColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.selectedColor;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Repeat mode goes to the service first, then to the activity's playlist, then to the
     * indicator and to the REPEAT_MODE preference. This way each source that getRepeatMode might
     * read agrees with the others.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        Dialog confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Only one of play and pause is visible at a time, and the pause button shows only when the
     * caller reports playback and the service is playing this very playlist. For example,
     * playing=true while the service plays another list still shows play. The buttons are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null URI other than the last one that failed. A null lastBadHtml therefore
     * lets every real URI through, and a null URI always gives false.
     */
    private boolean isDifferentFromLast(String newUri) {
        return newUri != null && !newUri.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. It parks the request and asks for
     * confirmation; OK opens the system write-settings screen for this app with request code 50.
     * onActivityResult picks up code 50 and continues through startSetAsSound, and refusing or
     * cancelling clears the parked values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writePermsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writePermsIntent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        Audio71204.this.startActivityForResult(writePermsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio71204.this.pendingRequestCode = -1;
                        Audio71204.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio71204.this.pendingRequestCode = -1;
                        Audio71204.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Audio71204.this.pendingRequestCode = -1;
                Audio71204.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void applyLoadedPlaylist(Playlist loaded) {
        // Nothing is reconciled until the service is bound and a playlist was actually loaded; in
        // that case the service keeps what it has.
        if(this.audioService != null && loaded != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.prepare();
                // callers set this.playlist to the loaded list before calling, so this asks
                // whether the service's list differs from the new one. Only when it differs is a
                // current index searched for.
                if(!svcPlaylist.isEqualTo(this.playlist)) {
                    if(!svcPlaylist.matches(loaded)) {
                        // A differing service list that does not match the loaded one belongs to
                        // other content, so it is left playing untouched and the loaded list is
                        // not handed over.
                        return;
                    }

                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise the item is searched in the loaded list first as an item
                    // and then by URI, and -1 results when nothing is found or the service has no
                    // current item.
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = loaded.indexOf(current);
                            if(index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes on the service's playback state whenever the service has a
                // playlist, so the adapter can show the right state for the current row.
                loaded.playbackState = this.audioService.getState();
            }

            // Also reached when the service had no playlist at all, which hands it the loaded list
            // directly.
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused and its text replaced, so quick repeated messages replace each
     * other instead of queueing. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Tints the control strip. accentColor -1 means the color should come from the primary color
     * of the toolbar theme; if that theme cannot be resolved, selectedColor keeps its earlier
     * value, which starts as the constructor's default. inactiveColor is derived from the toolbar
     * theme and the selected color, and falls back to the selected color itself. Both onCreate
     * (with -1) and onToolbarSwatchReady call this.
     */
    private void applyThemeColors(int accentColor) {
        if(accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.selectedColor = accentColor = primaryColor;
            }
        } else {
            this.selectedColor = accentColor;
        }

        this.inactiveColor = this.selectedColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.selectedColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.selectedColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.selectedColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.selectedColor);
        }

    }

    /**
     * Checks the preconditions in order: external storage mounted, a playlist present, a valid
     * index that yields an item, not a live stream, and telephony present when the type is the
     * ringtone (1). Each failure shows a long toast naming the sound type where it can. When all
     * pass, SetRingtoneService gets the item, the playlist's folder and the type; its answer comes
     * back as a local RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem ai = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    ai = this.playlist.getItem(trackIndex);
                }

                if(ai != null) {
                    if(ai.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", ai);
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    /**
     * Makes the index current, hands the activity's playlist to the service and sends the play
     * action with TRACK_INDEX. The track is looked up through the adapter, so nothing is sent
     * before an adapter exists or for an index the adapter cannot resolve, though the playlist's
     * current index has already moved. titleView is cleared so the next setTrackTitle looks the
     * view up again.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = adapter != null?(AudioItem)adapter.getItem(index):null;
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // When not bound, binding is started and serviceStarting stops onStart from binding
            // again; the UI then refreshes in onServiceConnected instead of here.
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the display name for the sound types used with startSetRingtone: 1 ringtone, 2
     * notification, 4 alarm. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch(type) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 4:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when no title view exists, so saved state and the later
        // no_track checks still see the latest text.
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying the id, the current modes and the owner class is stored in the manager
     * first, then EXPAND is sent with the resource array ids and the file name, together with the
     * flag to save after expanding. PLAYLIST_EXPANDED or ERROR comes back to
     * PlaylistManagerReceiver, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio71204_PlaylistManager.class);
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio71204/playlist_496147_504518_71204";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio71204_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71204_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71204_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71204_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71204_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71204_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The adapter is created once with this activity as its item click, context menu and
            // context argument; later calls only swap the playlist inside it.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71204));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scrolls back to the row stored in the activity preferences under listIndex.
            this.restoreListPosition();
            // Autoplay needs both a playlist and the service; if the service is not yet bound, the
            // flags stay set and onServiceConnected makes the same attempt.
            if(this.playlist != null && this.audioService != null) {
                Playlist currentPlaylist;
                if(this.autoPlayTrack >= 0) {
                    currentPlaylist = this.audioService.getPlaylist();
                    boolean playlistChanged = this.playlist.matches(currentPlaylist);
                    // Playback starts when the service is stopped, or when it is paused while
                    // playlist.matches reports false for its list (the local name holds that
                    // matches result as it stands). For example, a launch with AutoPlayTrack=3
                    // while the service is stopped plays track 3, then sets autoPlayTrack back to
                    // -1.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistChanged) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a requested track and without a fresh launch there is nothing to
                    // start.
                    if(!this.autoPlayOnStart) {
                        return;
                    }

                    currentPlaylist = this.audioService.getPlaylist();
                    boolean playlistChanged = this.playlist.matches(currentPlaylist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistChanged) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * Repeat and shuffle modes live in this named file under REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // The stored preference comes first. loadSavedRepeatMode falls back to OFF when the key is
        // missing, so the playlist and service fallbacks below are reached only if no preferences
        // object is returned. RepeatMode.valueOf throws when the stored name is not a constant of
        // the enum.
        RepeatMode repeatMode = this.loadSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Works the same way as getRepeatMode, with SEQUENTIAL as both the stored default and the
        // last fallback.
        ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the shared file of getPrefs, using OFF's name when the key is absent.
     */
    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        RepeatMode repeatMode = prefs != null? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())):null;
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, using SEQUENTIAL's name when the key is absent.
     */
    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        ShuffleMode shuffleMode = prefs != null? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())):null;
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences file from getPreferences, which is separate from the
     * getPrefs file, and reads key listIndex with 0 as default.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
     * playlist's playback state name and current index. Called from onPause and before a manual
     * refresh, so restoreListPosition can scroll back after the list is rebuilt.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if(prefsEd != null) {
                    prefsEd.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        prefsEd.putString("playerState", this.playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEd.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and holds a playlist that matches this one. It gates the
     * seek bar, the pause button, prev and next, and every AudioServiceReceiver update.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings permission to check, so this is always
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * A missing manager counts as telephony present.
     */
    private boolean hasTelephony() {
        // The manager is looked up from the system services each time.
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED's value; any other storage state, such as read-only,
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Before the menu is built it
     * only sets progressRunning, so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }

    }

    /**
     * Collapses the action view if there is one and always clears the pending flag, so a later
     * menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * Brings the control strip in line with the service. The seek bar is found again on every call
     * because onStop drops the reference. If the service plays this playlist, the bar gets the
     * track's duration as its maximum and the current position, with -1 shown as 0:00. Otherwise
     * the strip is reset to "no track" and the list redrawn. The seek listener is installed again
     * on every call.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    int millis = this.audioService.getDuration();
                    this.seekBar.setMax(millis);
                    // The service's text is written only when no title is cached or shown yet, so
                    // a title set by a broadcast is not overwritten.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    millis = this.audioService.getCurrentPosition();
                    String text;
                    if(millis != -1) {
                        this.seekBar.setProgress(millis);
                        text = TimeFormatter.format(millis);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    millis = this.audioService.getDuration();
                    if(millis != -1) {
                        text = TimeFormatter.format(millis);
                    } else {
                        text = "0:00";
                    }

                    this.setTotalTimeText(text);
                    if(this.audioService.isPlaying()) {
                        // progressUpdater reschedules itself each second while playing; scheduling
                        // it only here, when playing, keeps it from running while paused.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio71204.this.audioService != null) {
                            // A drag moves playback only while this playlist is the one playing;
                            // the time text follows the thumb in any case.
                            if(Audio71204.this.isPlayingPlaylist()) {
                                Audio71204.this.audioService.seekTo(progress);
                            }

                            Audio71204.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // Drops the row highlights that the adapter draws for a playing track.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.action.SAVE", null, this, Audio71204_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71204_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static current slot before the service starts.
        Audio71204_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopTitleBlink() {
        // The time view is made visible again because a blink tick may have left it hidden.
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Updates the seek bar and time once per second while the service plays, and reschedules
     * itself through the seek bar. It stops when playback stops or when the service or the bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(Audio71204.this.audioService != null) {
                if(Audio71204.this.seekBar != null) {
                    int position = Audio71204.this.audioService.getCurrentPosition();
                    if(position != -1) {
                        Audio71204.this.seekBar.setProgress(position);
                        Audio71204.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio71204.this.seekBar.setProgress(position);
                        Audio71204.this.setCurrentTimeText("0:00");
                    }

                    if(Audio71204.this.audioService.isPlaying()) {
                        Audio71204.this.seekBar.postDelayed(Audio71204.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's reference and may be null, which the checks
            // below allow for.
            ServiceBinder binder = (ServiceBinder)service;
            Audio71204.this.audioService = (AudioService)binder.serviceRef.get();
            Audio71204.this.serviceBound = true;
            Audio71204.this.refreshPlaybackUi();
            // Resuming a paused track of this playlist starts the blink again, as after a fresh
            // state change.
            if(Audio71204.this.audioService != null && Audio71204.this.isPlayingPlaylist() && Audio71204.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio71204.this.titleBlinker != null) {
                Audio71204.this.titleBlinker.start();
            }

            if(Audio71204.this.playlist != null && Audio71204.this.audioService != null) {
                Playlist svcPlaylist = Audio71204.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that matches this one, the
                // activity adopts the service's instance so that index and state are shared. If
                // the service holds no list or an empty one, the activity's list is pushed to it.
                // A non-empty list that does not match stays in the service untouched.
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(Audio71204.this.playlist.matches(svcPlaylist)) {
                        Audio71204.this.playlist = svcPlaylist;
                        Audio71204.this.audioService.startIndex = 0;
                        Audio71204.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio71204.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    Audio71204.this.audioService.setPlaylist(Audio71204.this.playlist);
                    Audio71204.this.audioService.startIndex = 0;
                    Audio71204.this.audioService.setAutoStart(false);
                }

                // Autoplay that refreshPlaylistView could not run without a service runs here, with
                // the same check of the service state.
                boolean canAutoPlay = Audio71204.this.audioService.isStopped() || Audio71204.this.audioService.isPaused() && !Audio71204.this.playlist.matches(Audio71204.this.audioService.getPlaylist());
                if(Audio71204.this.autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        Audio71204.this.playTrack(Audio71204.this.autoPlayTrack);
                    }
                    Audio71204.this.autoPlayTrack = -1;
                    Audio71204.this.autoPlayOnStart = false;
                } else if(Audio71204.this.autoPlayOnStart) {
                    if(canAutoPlay) {
                        Audio71204.this.playTrack(0);
                    }
                    Audio71204.this.autoPlayOnStart = false;
                }
            }

            // The indicators show the stored modes, which may differ from whatever the service
            // kept.
            Audio71204.this.updateShuffleIndicator(Audio71204.this.getShuffleMode());
            Audio71204.this.updateRepeatIndicator(Audio71204.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // The platform calls this only when the service is lost unexpectedly; onStop clears
            // the flag itself after unbinding.
            Audio71204.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // After binding, the shared audio_cache.dat is loaded and then mergeAndDelete is
            // called with this screen's own cache file name.
            Audio71204.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
            Audio71204.this.cacheBound = true;
            Audio71204.this.audioCacheService.load("audio_cache.dat");
            Audio71204.this.audioCacheService.mergeAndDelete("Audio71204_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Audio71204.this.cacheBound = false;
            // cacheHandle is dropped along with the binding.
            Audio71204.this.cacheHandle = null;
        }
    };

    /**
     * -1 is the "none" value for rotation, autoPlayTrack, the pending request and index, and
     * appNameResId, which onCreate fills in.
     */
    public Audio71204() {
        this.serviceStarting = false;
        this.cacheBound = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareOnToolbar = true;
        this.titleBlinkVisible = false;
        // The BlinkTimer runs this toggle; each run flips the current time view between visible
        // and invisible, so a paused track's time blinks.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if(Audio71204.this.currentTimeView != null) {
                    if(Audio71204.this.titleBlinkVisible) {
                        Audio71204.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio71204.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio71204.this.titleBlinkVisible = !Audio71204.this.titleBlinkVisible;
                }

            }
        });
        // Created here, so posts go to the thread that constructs the activity.
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.appNameResId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.selectedColor = -536870913;
        this.inactiveColor = -536870913;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered through this manager in onStart, so they receive broadcasts
        // sent inside this app process only.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71204_activity_title);
        ViewStub mediaControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id given in the music_controls
            // layout. onToolbarSwatchReady looks the controls up by R.id.music_controls.
            mediaControlsStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, the stub itself is hidden so no empty space is left.
            if(mediaControlsStub.inflate() == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a layout pass when rows change but the list's own size
        // does not.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource is resolved once; it is used for the fallback share text.
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Also true when a track info fetch was cut off by recreation, since pendingItem is then
        // restored and dialog 3 starts it again.
        boolean savedShowingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                savedShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // The autoplay extra is read only on a fresh launch, so rotating the screen does not
            // restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is busy loading or expanding, no second request is sent; the result
        // broadcast will still reach the receiver registered in onStart.
        if(!Audio71204_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71204_track_types, R.array.Audio71204_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = 0L;
                // The max age stays 0 when the track info dialog was showing or its fetch was
                // pending before recreation; otherwise one day (86400000 ms) is passed.
                if(!this.showingTrackInfo && !savedShowingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that does not need expanding is built at once from the four resource
                // arrays with the stored modes, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71204/playlist_496147_504518_71204";
                PlaylistExpander builder = expander.fromResources(this, R.array.Audio71204_track_files, R.array.Audio71204_track_titles, R.array.Audio71204_track_descriptions, R.array.Audio71204_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71204_track_types, R.array.Audio71204_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A refresh started before recreation is still running, so the animation is started
            // again.
            if(Audio71204_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        this.applyThemeColors(-1);
    }

    /**
     * Finishes startSetAsSound after the system storage prompt. Codes 1, 2 and 3 map to sound
     * types 1, 2 and 4 as before, and a denial or an empty result array (an interrupted prompt)
     * does nothing. The parked request is cleared whatever the code, including codes passed to the
     * superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. The permission is checked again rather than trusting
        // resultCode.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // Continues into startSetAsSound, which may ask for storage permission next
                    // and then clears the parked values itself.
                    this.startSetAsSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        if(v == null) {
            return;
        }

        int id = v.getId();
        Intent intent;
        RecyclerView.Adapter adapter;

        // Play needs a bound service; it hands over the activity's list and sends play for the
        // current index, or for 0 when there is no playlist, with player type 0. Unlike playTrack
        // it does not bind the service when it is missing.
        if(id == R.id.play) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                String eventName = getEventName();
                String activityTitle = this.getActivityTitleForAnalytics();
            }

        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

        } else if(id == R.id.prev) {
            // While this list plays, previous is handled by the service; otherwise only the
            // playlist's cursor moves and the list is redrawn so the new current row shows.
            if(this.isPlayingPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(this.playlist != null) {
                this.playlist.previous();
                adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(this.playlist != null) {
                // Advances with AdvanceReason.MANUAL, which the playlist receives as the reason
                // for this move.
                this.playlist.advance(AdvanceReason.MANUAL);
                adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes from the stored value, with a toast telling
            // the new state.
            if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if(id == R.id.indicator_repeat) {
            RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
        // ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        String eventName = getEventName();
        String activityTitle = this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected
        // reads back. An out-of-range position gets an empty menu.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem ai = this.playlist.getItem(position);
            if(ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only where hasTelephony reports telephony present.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index that the menu entry was added with, and -1 is handed
        // to the superclass.
        int index = item.getItemId();
        if(index != -1) {
            int action = item.getGroupId();
            Intent intent;
            switch(action) {
                case 1:
                    if(!this.ringtoneAllowed) {
                        break;
                    }

                    // Setting a sound needs two permissions in turn: write settings here, then
                    // external storage inside startSetAsSound. When the first is missing the
                    // request is parked and the settings screen is offered.
                    if(this.canWriteSettings()) {
                        this.startSetAsSound(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if(!this.notificationAllowed) {
                        break;
                    }

                    if(this.canWriteSettings()) {
                        this.startSetAsSound(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if(!this.alarmAllowed) {
                        break;
                    }

                    if(this.canWriteSettings()) {
                        this.startSetAsSound(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if(!this.shareAllowed) {
                        break;
                    }

                    // Shares plain text built from the selected track, falling back to a
                    // listening_to line with the app name. A missing playlist or item gives a
                    // toast and no share.
                    intent = null;
                    int messageRes;
                    if(this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(index);
                        if(playlistItem != null) {
                            String title = this.getNowPlayingText(playlistItem);
                            if(title.length() == 0) {
                                title = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            messageRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageRes = R.string.error_no_playlist;
                        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                case 13:
                    // Cancels a running download of the track's URI, but only through a bound
                    // cache service.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both simply play the row.
                    this.playTrack(index);
                    String eventName = getEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean match = this.playlist.matches(this.audioService.getPlaylist());
                        // Stop is sent only when the row is the current track of the playlist the
                        // service is playing; for any other row this does nothing.
                        if(match && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Downloads the track without autoplay. Live streams and items that are
                        // not downloadable are skipped, and without a bound cache service the
                        // download is requested by starting AudioCacheService with an intent.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads and then plays. The play intent carries the index, player
                            // type 0, the playlist id, the manager action prefix and the title,
                            // plus a pending intent that reloads the saved playlist. Each
                            // PendingIntent gets a fresh request code from IdGenerator, so an
                            // existing one with another track's extras is not reused.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playlistIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                            playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                            playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if(this.playlist != null) {
                                playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", this.playlist.id);
                            }

                            playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71204_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio71204_PlaylistManager.createLoadIntent(this, "Audio71204_playlist.json");
                            // Flags 0 keep the platform's default mutability, which the targeted
                            // API level must allow.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);
                            if(playPendingIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(intent);
                                }

                                String downloadEventName = getEventName();
                                String downloadActivityTitle = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                        // Pause, like stop, acts only on the row that the service is currently
                        // playing from this playlist.
                        if(matches && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                        // Restarting the current track seeks the player to 0 and resets the cached
                        // progress; for any other row only the cached progress is reset, and only
                        // when the cache service is bound. The list is redrawn only when something
                        // changed.
                        if(matches && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            // Deletes the cached file for the track, directly or by starting
                            // AudioCacheService with an intent when it is not bound.
                            if(this.audioCacheService == null) {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            // Opening dialog 3 runs onPrepareDialog, which starts the fetch for
                            // pendingItem.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Share is either pinned to the toolbar or removed. The refresh item is kept and remembered
     * only when needRefreshAction is set, and an animation asked for earlier is started now. The
     * base class overload then finishes the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        if(this.shareOnToolbar) {
            share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressRunning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        // The task is cancelled and both references dropped, so the finished activity does not
        // keep the fetch or its item.
        if(this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        stopTitleBlink();

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        String shareText;
        // The repeat menu entries need a playlist; without one they fall through to the superclass
        // unhandled. The shuffle entries always apply.
        if(id == R.id.repeat_mode_off) {
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_single) {
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if(id == R.id.repeat_mode_all) {
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if(id == R.id.shuffle_mode_off) {
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if(id == R.id.shuffle_mode_on) {
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if(id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }

            handled = true;
        } else if(id == R.id.refresh) {
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it afterwards.
            this.saveListPosition();
            this.expandPlaylist();
            shareText = getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
            handled = true;
        } else if(id == R.id.share) {
            shareText = "";
            // The service's now-playing text is preferred, unless it is empty or the no_track
            // placeholder, with the stream URI added for remote items. With no track in the
            // service, the playlist's current item is used through getNowPlayingText. An empty
            // result falls back to a listening_to line with the app name.
            if(this.audioService != null && this.audioService.hasTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem playlistItem = this.playlist.getCurrentItem();
                shareText = this.getNowPlayingText(playlistItem);
            }

            if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // The list position is stored on every pause, not just on exit.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch(id) {
            // Dialog 2 shows track info from a layout that is kept in trackInfoView so
            // onPrepareDialog can fill it. OK or cancel clears showingTrackInfo, so the dialog is
            // not shown again after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info);
                dialogBuilder.setView(this.trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio71204.this.showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio71204.this.showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown during a fetch. Cancelling it
            // stops the running task and removes the dialog so a new fetch can start.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(Audio71204.this.currentTask != null) {
                            Audio71204.this.currentTask.cancel(true);
                            Audio71204.this.currentTask = null;
                            Audio71204.this.pendingItem = null;
                            Audio71204.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream statistics, description) shows
        // its heading, divider line and text only when its field is not empty, and hides all three
        // otherwise. A missing title shows the track_has_no_title string.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView trackInfoScroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(trackInfoScroll != null) {
                            // The scroll is restored in a post so it runs after the text has been
                            // laid out; scrolling before layout would have no content height to
                            // move through.
                            trackInfoScroll.post(new Runnable() {
                                public void run() {
                                    trackInfoScroll.scrollTo(0, Audio71204.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if(id == 3) {
            // For dialog 3, the fetch starts here for pendingItem. Live streams use
            // StreamInfoTask, unless their URI failed before; assets use AssetMetadataTask on an
            // opened file descriptor; other items use FileMetadataTask on the URI. Every path ends
            // in showTrackInfo.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isDifferentFromLast(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.TrackListener() {
                            public void onMetadata(TrackMetadata metadata) {
                                Audio71204.this.showTrackInfo(item, metadata);
                            }

                            public void onError(String uri, int code) {
                                // Only bad HTML and wrong content type are remembered, so other
                                // errors are retried the next time.
                                if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_CONTENT_TYPE) {
                                    Audio71204.this.lastBadHtml = uri;
                                }
                            }
                        });
                        this.currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A stream that failed before is not queried again; the dialog shows just
                        // its title and description.
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    if(item.isAsset()) {
                        // The asset and file callbacks pass TrackMetadata.empty(), so for these
                        // items the dialog shows the item's own title and description.
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfo -> Audio71204.this.showTrackInfo(item, TrackMetadata.empty()));
                        this.currentTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // Assets are stored under the playlist's folder, when one is set. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if(this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                assetPath = this.playlist.folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            // An asset that cannot be opened still produces the dialog, built from
                            // the item alone, so the progress dialog does not stay up.
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio71204.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(trackInfo -> Audio71204.this.showTrackInfo(item, TrackMetadata.empty()));
                        this.currentTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item, such as a restored dialog whose fetch already finished,
                // the progress dialog is removed after it is prepared.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        public void run() {
                            Audio71204.this.removeDialog(3);
                        }
                    });
                }

                return;
            }
        }

    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes. For repeat,
        // any mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
        MenuItem shuffleModeRoot = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeRoot != null) {
            SubMenu shuffleModeMenu = shuffleModeRoot.getSubMenu();
            if(shuffleModeMenu != null) {
                MenuItem shuffleMode = this.getShuffleMode() == ShuffleMode.SEQUENTIAL?shuffleModeMenu.findItem(R.id.shuffle_mode_off):shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                if(shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModeRoot = menu.findItem(R.id.repeat_mode);
        if(repeatModeRoot != null) {
            SubMenu repeatModeMenu = repeatModeRoot.getSubMenu();
            if(repeatModeMenu != null) {
                RepeatMode currentRepeat = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (currentRepeat) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                }

                MenuItem repeatMode = repeatModeMenu.findItem(repeatItemId);
                if(repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
        // A playlist the manager has only expanded is expanded again, while a saved one is
        // reloaded with a one-day max age (86400000 ms). Other statuses, including a load still
        // running, change nothing.
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio71204_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    protected void onUserLeaveHint() {
    }

    public void onResume() {
        super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second onStart, or playTrack, from binding again before the
        // first connection reports in. Binding alone does not start the service, and the START
        // action only marks the intent.
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not registered already, and onStop clears all
        // three, so every start registers them once.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio71204.AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio71204.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio71204.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes right away; until the service connects, this shows the "no track" state.
        this.refreshPlaybackUi();
    }

    public void onStop() {
        super.onStop();
        // The playlist is saved when leaving the screen, unless the manager is already saving or
        // expanding it.
        if(this.playlistExpandable && !Audio71204_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also resets serviceStarting, so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped, and the UI methods look them up again when they next need
        // them.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary color was found and the control strip keeps its background; the
        // accent color is applied in either case.
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // One helper is shared by all instances and used by isParentReachable.
        themeHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's current playlist.
         * LOADED also saves it again and restarts the blink, while EXPANDED ends the refresh
         * animation. PLAYLIST_NOT_LOADED falls back to expanding from resources, and ERROR with
         * ERROR_EXPANDING only stops the animation. PLAYLIST_SAVED needs no action.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when a service is bound and it either has no playlist
                // or holds one that matches the activity's current playlist. It is computed before
                // this.playlist is replaced, so the comparison is against the old list. A true
                // value also means audioService is non-null when it is used below.
                if(Audio71204.this.audioService == null || Audio71204.this.audioService.getPlaylist() != null && !Audio71204.this.audioService.getPlaylist().matches(Audio71204.this.playlist)) {
                    updateService = false;
                }

                // The stored modes are read before the list is replaced and then applied to it, so
                // the loaded file cannot override the user's repeat or shuffle choice.
                RepeatMode repeatMode = Audio71204.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio71204.this.getShuffleMode();
                Playlist loaded = Audio71204_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio71204.this.playlist = loaded;
                    Audio71204.this.playlist.repeatMode = repeatMode;
                    Audio71204.this.playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist runs after this.playlist points at the loaded list,
                    // since it compares the service's list with that field.
                    Audio71204.this.applyLoadedPlaylist(Audio71204.this.playlist);
                    Audio71204.this.refreshPlaylistView();
                    Audio71204.this.updateShuffleIndicator(Audio71204.this.getShuffleMode());
                    Audio71204.this.updateRepeatIndicator(Audio71204.this.getRepeatMode());
                    Audio71204.this.savePlaylist();
                    if(updateService) {
                        Audio71204.this.audioService.setPlaylist(Audio71204.this.playlist);
                        Audio71204.this.audioService.startIndex = 0;
                    }

                    Audio71204.this.refreshPlaybackUi();
                    if(Audio71204.this.audioService != null && Audio71204.this.isPlayingPlaylist() && Audio71204.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Audio71204.this.titleBlinker != null) {
                            Audio71204.this.titleBlinker.start();
                        }
                    }
                }
            } else if("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio71204.this.expandPlaylist();
            } else if("com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded list: the service is updated only if it has no list or
                // one matching the previous activity list.
                if(Audio71204.this.audioService == null || Audio71204.this.audioService.getPlaylist() != null && !Audio71204.this.audioService.getPlaylist().matches(Audio71204.this.playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = Audio71204.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio71204.this.getShuffleMode();
                // No save follows an expansion here, since the expand request asked the manager to
                // save after expanding.
                Playlist loaded = Audio71204_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Audio71204.this.playlist = loaded;
                    Audio71204.this.playlist.repeatMode = repeatMode;
                    Audio71204.this.playlist.shuffleMode = shuffleMode;
                    Audio71204.this.applyLoadedPlaylist(Audio71204.this.playlist);
                    Audio71204.this.refreshPlaylistView();
                    Audio71204.this.updateShuffleIndicator(Audio71204.this.getShuffleMode());
                    Audio71204.this.updateRepeatIndicator(Audio71204.this.getRepeatMode());
                    if(updateService) {
                        Audio71204.this.audioService.setPlaylist(Audio71204.this.playlist);
                        Audio71204.this.audioService.startIndex = 0;
                    }
                }

                Audio71204.this.stopRefreshAnimation();
            } else if(!"com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pridetia.quranaudiolengkap30juz.Audio71204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // PlaylistStatus.valueOf throws when the status extra is not a constant of
                    // that enum.
                    PlaylistStatus statusObj = PlaylistStatus.valueOf(status);
                    switch(statusObj) {
                        case ERROR_EXPANDING:
                            Audio71204.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Mirrors the service's broadcasts into the control strip, ignoring all of them while the
         * service plays a different list. STATE_CHANGED drives the buttons, title, seek bar and
         * blink; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows the error message as the title; TRACK_CHANGED is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio71204.this.isPlayingPlaylist()) {
                return;
            }

            String extra;
            PlaybackState state;
            if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant
                // of the enum.
                state = PlaybackState.valueOf(extra);
                switch(state) {
                    case Preparing:
                        if(Audio71204.this.audioService != null) {
                            Audio71204.this.setTrackTitle(Audio71204.this.audioService.getNowPlayingText());
                        }

                        // While preparing, pause is shown at once so the user can stop the load.
                        Audio71204.this.updatePlayPauseButtons(true);
                        Audio71204.this.stopTitleBlink();
                        if(Audio71204.this.seekBar != null) {
                            Audio71204.this.seekBar.setProgress(0);
                        }

                        Audio71204.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(Audio71204.this.seekBar == null) {
                            Audio71204.this.seekBar = (SeekBar)Audio71204.this.findViewById(R.id.seekbar);
                        }

                        if(Audio71204.this.seekBar != null) {
                            Audio71204.this.seekBar.setProgress(0);
                        }

                        Audio71204.this.setCurrentTimeText("0:00");
                        Audio71204.this.updatePlayPauseButtons(false);
                        Audio71204.this.stopTitleBlink();
                        // A stopped player blanks the title unless it already reads no_track.
                        if(Audio71204.this.statusText != null && !Audio71204.this.statusText.equals(Audio71204.this.getString(R.string.no_track))) {
                            Audio71204.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the new duration and starts the once-per-second
                        // progress updater again.
                        Audio71204.this.refreshPlaybackUi();
                        Audio71204.this.updatePlayPauseButtons(true);
                        Audio71204.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio71204.this.updatePlayPauseButtons(false);
                        if(Audio71204.this.titleBlinker != null) {
                            Audio71204.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row, so the adapter's highlight follows the
                // playing track.
                RecyclerView.Adapter adapter = Audio71204.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio71204.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    Audio71204.this.seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    Audio71204.this.setCurrentTimeText(text);
                }

            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is blanked instead,
                // unless the title already reads no_track, so a stopped player does not show an
                // old track name.
                if(extra == null || extra.length() == 0) {
                    extra = Audio71204.this.getString(R.string.no_track);
                } else if(Audio71204.this.audioService != null && Audio71204.this.audioService.getState() == PlaybackState.Stopped && Audio71204.this.statusText != null && !Audio71204.this.statusText.equals(Audio71204.this.getString(R.string.no_track))) {
                    extra = "";
                }

                Audio71204.this.setTrackTitle(extra);
            } else if(!"com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                    extra = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                    if(extra != null) {
                        Audio71204.this.setTrackTitle(extra);
                    }
                }
            }

        }
    }

    // Reconciles the cache state of each playlist track with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * without a null check on this field.
         */
        Audio71204 activity;

        CacheSyncTask() {
        }

        /**
         * Runs off the main thread and returns Boolean true when any cache entry changed. Entries
         * marked downloaded whose file is gone (or with caching disabled) are unmarked. DOWNLOADED
         * entries without the flag become downloaded if the file exists, or NONE otherwise. With
         * the service bound, QUEUED entries start downloading when auto download is on, stale
         * PLAYING or STREAMING rows become STOPPED, and the current row gets PLAYING, STREAMING or
         * PAUSED from the service.
         */
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean hasExternalStorage = CacheSettings.isCacheEnabled();
                boolean cellularDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    // playingThisList is true only when the service plays this playlist; only
                    // then can a row be the service's current track.
                    boolean playingThisList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another list is playing, the comparison item is AudioItem.empty(), and
                    // any row that isSameAs does not match with it gets no current-track status.
                    AudioItem currentItem = playingThisList?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    // Cancellation is checked on each item, so onStop's cancel stops the loop
                    // between items.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if(this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    // The file check needs caching enabled, a bound cache service,
                                    // a non-empty file name and an existing file; any missing
                                    // condition unmarks the entry.
                                    if(!hasExternalStorage || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(cellularDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left marked as playing or streaming is reset unless it
                                    // is the service's current track in this list.
                                    if(!playingThisList || !isCurrent) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's status comes from the service last, after the
                            // cache checks, so it wins over them.
                            if(playingThisList && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are checked against the files
                    // on disk; playback states are left as they are.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        // The file is still present, so this entry needs no
                                        // change.
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(hasExternalStorage && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled, so a
         * cancelled sync never touches the views.
         */
        protected final void onPostExecute(Object updated) {
            Boolean isUpdated = (Boolean)updated;
            if(!this.isCancelled() && isUpdated.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
