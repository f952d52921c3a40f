/*
 * Runs one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending action intents to a bound AudioService,
 * whose local broadcasts then update the seek bar, title and buttons. Expandable playlists are
 * loaded, expanded and saved by Audio71309_PlaylistManager, which hands Playlist objects over
 * through static setters and getters around its broadcasts. The playlist, audioService and
 * audioCacheService fields are shared by the click handlers, menus, receivers and a background
 * task. The lifecycle fixes the order of work: onCreate prepares the playlist, onStart binds the
 * service and registers receivers, and onStop saves, unbinds and unregisters. Setting a track as a
 * ringtone, notification or alarm sound runs a chain of write-settings and storage-permission
 * prompts that parks the request in two pending fields until the answer arrives.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the music control buttons and passes itself to
 * PlaylistAdapter as both the row click listener and the row context menu listener, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio71309 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the resource id has not been looked up yet; onCreate fills it from AppInfo once,
     * and the share actions use it to name the app when no track text is available.
     */
    int appNameResId = -1;

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        // Analytics
        String action = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An index outside the playlist, or no playlist at all, leaves the menu empty, so no
        // action can be chosen for a missing row.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track info entry is offered only when the row resolves to an item; otherwise the
        // header falls back to a generic title.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(MenuGroupId.TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry needs both the menu flag and a telephony-capable device, which
            // matches the check setAsRingtone repeats before it acts.
            if (hasTelephony()) {
                contextMenu.add(MenuGroupId.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            contextMenu.add(MenuGroupId.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(MenuGroupId.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(MenuGroupId.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the request in pendingPermissionRequest and pendingPermissionTrack because the
     * permission answer comes back later in onRequestPermissionsResult carrying only the request
     * code, which is the same MenuGroupId value passed in as requestType. When storage permission
     * is already granted the sound is set at once and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested once the user confirms.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Positive asks for the permission, reusing the stored request type as the
                        // request code; negative and any other button clear both pending fields,
                        // so a later result cannot act on a stale track.
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71309.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button counts as a refusal and clears the
                // pending request, just as the negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // MenuGroupId values are not the sound type codes: RINGTONE 1 maps to type 1 and
                // NOTIFICATION 2 to type 2, but ALARM is group 3 and maps to type 4, the code
                // getSoundTypeName expects for an alarm.
                case MenuGroupId.RINGTONE:
                    setAsRingtone(position, 1);
                    break;
                case MenuGroupId.NOTIFICATION:
                    setAsRingtone(position, 2);
                    break;
                case MenuGroupId.ALARM:
                    setAsRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Clearing here keeps onActivityResult from replaying a request that has already been
            // carried out.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MenuGroupId.RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 1);
                }
                break;
            }
            case MenuGroupId.NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 2);
                }
                break;
            }
            case MenuGroupId.ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, 4);
                }
                break;
            }
            default:
                // Request codes that are not one of the three sound groups belong to the base
                // class, so they are passed on unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending fields are reset whatever the outcome, so each permission answer is
        // consumed exactly once.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71309_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Group ids for the track context menu; RINGTONE, NOTIFICATION and ALARM also serve as
     * permission request codes. Every value is distinct, so a group id maps to one action in
     * onContextItemSelected.
     */
    private final static class MenuGroupId {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int TRACKINFO = 6;
        public static final int DOWNLOAD = 11;
        public static final int STREAM = 12;
        public static final int CANCEL = 13;
        public static final int PLAY_CACHED = 14;
        public static final int PLAY_AND_CACHE = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int RESET = 18;
        public static final int DELETE = 19;

        private MenuGroupId() {
        }
    }

    /**
     * statusText is updated even when the view cannot be found, because onSaveInstanceState stores
     * it and updatePlaybackUi compares it with the no_track string to decide whether to refresh
     * the title. The view is looked up lazily and cached; playTrack and onStop reset the cache so
     * the next call finds it again.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }


    /**
     * Builds the share text for one track: the title, then a bracketed list in the order album,
     * artist, year, then the uri for remote tracks. For example title "T", album "A", artist "R"
     * and an empty year give "T (A, R)"; the whole text is then passed into the listening_to
     * format string.
     */
    private String describeTrack(AudioItem trackItem) {
        String infoText = "";
        if (trackItem != null) {
            boolean isRemote = trackItem.isRemote();
            String trackTitle = trackItem.title;
            String trackArtist = trackItem.artist;
            String trackAlbum = trackItem.album;
            String trackYear = trackItem.year;

            // Extra details are only appended when there is a title; a track without a title is
            // described by its uri alone.
            if (trackTitle != null && trackTitle.length() > 0) {
                infoText = trackTitle;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Only the details that are present are joined with ", ": artist "R" and year "Y"
                // without an album give " (R, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    infoText += " (";
                    if (hasAlbum) {
                        infoText += trackAlbum;
                        if (hasArtist) {
                            infoText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            infoText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        infoText += trackArtist;
                        if (hasYear) {
                            infoText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        infoText += trackYear;
                    }
                    infoText += ")";
                }
                // Remote tracks get their uri appended after a single space so the recipient can
                // open the stream.
                if (isRemote) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += trackItem.uri;
                }
            } else {
                // With no title and no uri the description stays empty, and the message is the
                // listening_to format filled with an empty string.
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    infoText = trackItem.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, infoText);
        return message;
    }

    /**
     * The time label is looked up on first use and cached; a missing view makes the call do
     * nothing.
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
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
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
     * Before API 23 writing system settings needed no runtime grant, so the method reports true;
     * from API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the request in the pending fields and asks the user to open the system write-settings
     * screen for this app. The answer arrives in onActivityResult under
     * request_code_manage_write_settings, which then continues with the storage permission step.
     */
    private void requestWriteSettings(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry
                        // instead of the list of all apps.
                        Uri uri = Uri.parse("package:com.pridetia.quranaudiolengkap30juz");
                        intent.setData(uri);
                        Audio71309.this.startActivityForResult(intent, request_code_manage_write_settings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; back
     * or outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == request_code_manage_write_settings) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony when the phone type is anything but PHONE_TYPE_NONE, and also when the
     * service lookup returns null, so only a device that positively reports no phone radio is
     * treated as lacking telephony.
     */
    private boolean hasTelephony() {
        boolean has_telephony = false;
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            has_telephony = true;
        }
        return has_telephony;
    }

    /**
     * Compares against MEDIA_MOUNTED exactly, so a read-only mount counts as not mounted and
     * setAsRingtone refuses to proceed.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Sound types: 1 = ringtone, 2 = notification, 4 = alarm.
    private String getSoundTypeName(int type) {
        // Any code other than 1, 2 or 4 throws IllegalArgumentException; the ALARM group id 3, for
        // instance, must be converted to 4 before it reaches here.
        int resourceId = 0;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Checks in order external storage, a loaded playlist, a valid item, a non-live track and, for
     * ringtones only, telephony, showing a long toast and stopping at the first failure. The
     * actual work is handed to SetRingtoneService with the item, the playlist folder and the sound
     * type; its outcome broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An invalid position leaves item null, so it ends up in the same error toast as a
        // playlist that returned no item.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {  // Can't set live stream as ringtone, notification, or alarm
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1 is blocked without telephony; notification and alarm sounds can still be set
        // on such devices.
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // Request to create ringtone, notification, or alarm
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * One Toast instance is reused and only its text replaced, so rapid messages such as shuffle
     * and repeat changes replace each other instead of queueing. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId(); // Item index is piggybacked onto item ID
        // Items added without a track position carry -1 as their id and belong to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MenuGroupId.RINGTONE:
                if (this.ringtoneMenuEnabled) {
                    // Setting a sound is a two-step grant: system write-settings first, then
                    // storage permission. If write-settings is missing, requestWriteSettings
                    // starts the chain and onActivityResult continues it.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(MenuGroupId.RINGTONE, position);
                    } else {
                        requestWriteSettings(MenuGroupId.RINGTONE, position);
                    }
                }
                break;
            case MenuGroupId.NOTIFICATION:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(MenuGroupId.NOTIFICATION, position);
                    } else {
                        requestWriteSettings(MenuGroupId.NOTIFICATION, position);
                    }
                }
                break;
            case MenuGroupId.ALARM:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(MenuGroupId.ALARM, position);
                    } else {
                        requestWriteSettings(MenuGroupId.ALARM, position);
                    }
                }
                break;
            case MenuGroupId.SHARE:
                if (this.shareMenuEnabled) {
                    int errorResourceId = 0;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        // Sharing reads the item directly by position, so a position the playlist
                        // cannot resolve lands in the could-not-get-item toast rather than
                        // starting a share.
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String messageText = describeTrack(trackItem);
                            // Falls back to naming the app when the track description comes out
                            // empty.
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResourceId = R.string.error_no_playlist;
                    }

                    // Exactly one of an error toast or the share chooser results, never both.
                    if (errorResourceId != 0) {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MenuGroupId.TRACKINFO:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads pendingTrackItem to start the metadata fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Downloads the track to the cache and plays it once the download finishes. The play
            // request is wrapped in a PendingIntent that the cache service fires afterwards. It
            // carries the track index, the playlist id, the playlist manager prefix, the title and
            // a second PendingIntent that reloads the playlist file. Live streams and
            // non-downloadable items are skipped.
            case MenuGroupId.DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents with equal intents and equal request codes are shared by
                        // the system, so one download could otherwise take over another's play
                        // request.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71309_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        }
                        // Setting up the intent to reload the playlist
                        Intent updatePlaylistIntent = Audio71309_PlaylistManager.createLoadIntent(this, "Audio71309_playlist.json");
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), updatePlaylistIntent, 0));

                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Without a bound cache service the download goes through startService
                            // with the DOWNLOAD action and autoplay extras; with one, the same uri
                            // and PendingIntent go straight to its download method.
                            if (audioCacheService == null) {
                                Intent downloadIntent =
                                        new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                            }

                            // Analytics
                            String action = getEventName();
                            String label = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Streaming sends the same DOWNLOAD action but with AUTOPLAY false, or calls
            // downloadSimple on a bound cache service, so the track is cached without starting
            // playback.
            case MenuGroupId.STREAM:
                if (playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent streamIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                            streamIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(streamIntent);
                        } else {
                            audioCacheService.downloadSimple(trackItem.uri);
                        }
                    }
                }
                break;

            case MenuGroupId.CANCEL:
                // Cancelling needs a bound cache service; without one the choice is accepted but
                // nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case MenuGroupId.PLAY_CACHED:
            // Both choices just play the row; whether the cached file is used is left to the
            // services.
            case MenuGroupId.PLAY_AND_CACHE: {
                playTrack(position);

                // Analytics
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case MenuGroupId.PAUSE:
                // Pause acts only when the service holds a playlist that matches this one and the
                // chosen row is its current track; pausing any other row does nothing. startIndex
                // and autoStart are reset before the command is sent.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MenuGroupId.STOP:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // On the playing track this rewinds the service to 0 and clears the cached progress;
            // on any other track only the cached progress is cleared, and only when a cache
            // service is bound. The list is redrawn only if something was reset.
            case MenuGroupId.RESET:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MenuGroupId.DELETE:
                if (playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        // With no bound cache service the deletion is requested through
                        // startService with the DELETE action; with one it is a direct call.
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when a precondition inside it
        // skipped the action.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared ParentChecker.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keys for the per-activity preferences store: saveListPosition writes all three, while
     * restoreListPosition reads back only the list index.
     */
    private final static String saveKey_listItemIndex = "listIndex";
    private final static String saveKey_playerState = "playerState";
    private final static String saveKey_currentTrack = "currentTrack";

    /**
     * Ids for the deprecated showDialog mechanism: the track info dialog and the indeterminate
     * progress dialog shown while its data is fetched.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int request_code_manage_write_settings = 50;

    private static boolean enabled = true;
    /**
     * Static, so all instances share one ParentChecker.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;

    private String statusText;

    private AudioServiceReceiver audioReceiver;
    /**
     * -1 in either pending field means no sound request is waiting for a permission answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced in onStart by the preferred player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioMetadataTask metadataTask;
    private Toast toast = null;

    /**
     * Both colours start as white with alpha 0xDF (223 of 255) and are replaced in
     * applyThemeColors from the toolbar theme or palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceStarted turns true as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart checks both so a bind still pending is not started twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Whether the playlist comes from resources that need expanding by the playlist manager; it
     * decides the load, save and refresh behaviour and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start not opened from a notification; the first code path that has both
     * a playlist and a service may then play track 0 and clears the flag.
     */
    private boolean autoPlayOnStart;
    private boolean stoppedByRetain;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuOption = true;

    /**
     * The track list and its layout manager; the layout manager supplies the first fully visible
     * row for saving and scrolls back to it on restore.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * True from the moment the track info dialog is shown until OK or cancel; saved so the dialog
     * content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh was requested before the options menu existed; onCreateOptionsMenu starts
     * the animation once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * Volatile so a value written on another thread is seen by the UI thread. A live stream whose
     * uri equals this value is shown without a new stream-info fetch.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Track being fetched for the info dialog, the running fetch task and the text fields shown in
     * the dialog; all except the task are saved and restored so the dialog survives rotation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Lower-cases the literal, so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Toggled on each blink tick; the time label is hidden and shown in turn.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Flashes the current-time label while playback is paused. It is started on the Paused state
     * and stopped by stopBlinking, which also leaves the label visible.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() { // Runs on UI thread
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read once in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for through the AutoPlayTrack extra, -1 when none; it is cleared after the
     * first autoplay attempt so it is honoured once.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio71309_activity_title);

        // Set up the Music Controls view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub with NO_ID as the inflated id, so the
        // inflated root keeps the id it has in its own layout file.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick, which dispatches on the view id; a button missing
        // from the layout is simply not wired.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // True while the track info dialog was showing or being fetched before the restart.
        boolean trackInfoPending;
        // Restores everything onSaveInstanceState wrote, using the same keys.
        boolean hasSavedInstance = savedInstanceState != null;
        if (hasSavedInstance) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was still running, which also counts as
            // track info in progress even if the dialog itself was not yet visible.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored only when one was saved, so a fresh null does not overwrite
            // the label.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The intent can be used in two different ways to affect default behavior. It can send us a track number via
        // the AutoPlayTrack extra key, or it can set the fromNotification flag.
        boolean startedFromNotification = false;
        Intent startingIntent = this.getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so rotating the screen does not
            // replay the track.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // When the playlist manager is already busy, this activity does not start another load;
        // the result arrives through PlaylistManagerReceiver once onStart has registered it.
        if (Audio71309_PlaylistManager.isLoadingOrExpanding(this)) // We're loading or expanding, so this is just a config change or initialization
        {
            if (savedInstanceState == null) {
                // Only a fresh start has to compute expandability here; after recreation both
                // flags came from the saved state.
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71309_track_types, R.array.Audio71309_track_files);
            }
            if (Audio71309_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else  // Playlist manager is idle, so we do the first load or initialization
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio71309_track_types, R.array.Audio71309_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. This age is passed when no track
                // info is pending; when it is, 0 is passed.
                final long MAX_AGE = 1000L * 60L * 60L * 24L;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MAX_AGE : 0L);
            } else {
                // A non-expandable playlist is built from the four resource arrays right away,
                // with the saved shuffle and repeat modes, so the adapter can be attached without
                // waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71309/playlist_496147_504518_71309";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio71309_track_files, R.array.Audio71309_track_titles, R.array.Audio71309_track_descriptions, R.array.Audio71309_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();

                this.refreshPlaylistAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 equals Color.WHITE (0xFFFFFFFF), so this first call takes the branch that reads the
        // active colour from the toolbar theme's primary colour.
        this.applyThemeColors(-1);
    }

    /**
     * A white button colour is replaced by the toolbar theme's primary colour, any other colour is
     * used as is; the inactive colour is then derived from the active one through the theme. Play,
     * pause, prev, next and both time labels and the title take the active colour; shuffle and
     * repeat start with the inactive one until their indicators are updated.
     */
    private void applyThemeColors(int buttonColor) {
        if (buttonColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = buttonColor;
        }
        // The inactive colour equals the active one unless a toolbar theme is found to derive a
        // dimmer variant from.
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTitle = (TextView) this.findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(this.activeColor);
        }
        TextView currentPosition = (TextView) this.findViewById(R.id.time_current);
        if (currentPosition != null) {
            currentPosition.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalDuration = (TextView) this.findViewById(R.id.time_total);
        if (totalDuration != null) {
            totalDuration.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bottomBarColor, int buttonColor) {
        if (bottomBarColor != Color.WHITE) {
            this.toolbarColor = bottomBarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(buttonColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional field has a heading, a divider line and a text view that are shown
                // or hidden together, so empty values leave no blank section.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the description has just been set and
                            // is not laid out yet; scrolling at once would be clamped to the old
                            // height. trackInfoScrollY holds the position saved before recreation,
                            // or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem trackItem = pendingTrackItem;
                // Without an item there is nothing to fetch; removing the dialog is posted to the
                // handler so it happens after this prepare call returns, followed by the failure
                // toast.
                if (trackItem == null) {
                    if (this.handler != null) {
                        Runnable action = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        };
                        this.handler.post(action);
                    }
                } else if (trackItem.type.isLiveStream()) {
                    if (this.isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask.TrackListener streamCallback = new Audio71309MetadataListener(this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback metadataCallback = new Audio71309TrackInfoResultHandler(this, trackItem);
                    // An asset path is resolved inside the playlist folder when one is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            if (directory != null && !"".equals(directory)) {
                                fileName = directory + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                Runnable action = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                };
                                this.handler.post(action);
                            }
                        }
                    } else {
                        // Non-asset tracks are read through FileMetadataTask with the uri as
                        // given.
                        FileMetadataTask fileTask = new FileMetadataTask(metadataCallback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackItem.uri});
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null always counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Clears the task and pending item at once, then does all dialog work in a runnable posted to
     * the handler, so the progress dialog is removed and the info dialog opened on the main
     * thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metaData) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastStatus = "";

                    // Real stream metadata adds the stream title below the track title after a
                    // blank line and builds the status block: online or offline, current and
                    // unique listeners, peak, maximum and bitrate, one per line. Null or the
                    // empty() value leaves only the track title.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metaData.getStreamTitle().length() > 0 ? trackItem.title + lineSeparator + lineSeparator + metaData.getStreamTitle() : trackItem.title;

                        shoutcastStatus =
                                getString(metaData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, status and the track's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            };
            this.handler.post(action);
        }
    }

    /**
     * When the service holds this playlist, the seek bar gets the duration as its maximum and the
     * current position, the time labels are set and, while playing, progressUpdater is scheduled;
     * the seek listener is attached and the buttons updated. Otherwise everything is reset to
     * "0:00" and no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text only replaces a missing title or the no_track
                    // placeholder, so an error message or a cleared title shown by the receiver is
                    // kept.
                    if (this.titleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int progress = this.audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position, which is shown as "0:00"
                    // with the bar at 0.
                    String progressString = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(progressString);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText(progressString);
                    }
                    int max = this.audioService.getDuration();
                    String maxString = max != -1 ? TimeFormatter.format(max) : "0:00";
                    this.setTotalTimeText(maxString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are acted on. The service seeks only when it plays this
                        // playlist, but the time label follows the thumb in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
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
                this.setTrackTitle(getString(R.string.no_track));

                this.stopBlinking();

                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing this playlist; a service busy with
        // another playlist still leaves the play button visible.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops at the first tick
     * after playback ends or the service or seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;

            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                // An unknown position of -1 is written to the bar as is, while the label shows
                // "0:00".
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    // Analytics
                    String action = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.prev: {
                // When another playlist is playing, the playlist cursor moves without starting
                // playback, so the highlighted row changes but the audio does not.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The go-to-current-track item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                String shareMessageText = "";
                // Sharing prefers the service's now-playing text plus the uri of a remote current
                // item; without a current service track it describes the playlist's current item;
                // failing both it names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareMessageText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessageText.length() > 0) {
                            shareMessageText += " ";
                        }
                        shareMessageText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem trackToShare = this.playlist.getCurrentItem();
                    shareMessageText = describeTrack(trackToShare);
                }

                if (shareMessageText.length() == 0) {
                    shareMessageText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessageText);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter data and restoreListPosition scrolls back to it.
                this.saveListPosition();
                expandPlaylist();

                // Analytics
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            default:
                handled = false;

                break;
        }

        // The base class is consulted only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Restores visibility because the blinker may have stopped while the label was hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Re-finds the seek bar when onStop dropped the reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Restores the selected list position.
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE); // Private to the application, i.e. no other application can access.
        if (prefs != null) {
            // With no saved value the list scrolls to row 0.
            int flatPosition = prefs.getInt(saveKey_listItemIndex, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(flatPosition);
            }
        }
    }

    // Saves selected list position.
    private void saveListPosition() {
        int currentFlatPosition;
        if (this.layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION, as for an empty
            // list, is stored as 0.
            currentFlatPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFlatPosition == RecyclerView.NO_POSITION) {
                currentFlatPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE); // Private to the application, i.e. no other application can access.
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(saveKey_listItemIndex, currentFlatPosition);
                    if (this.playlist != null) {
                        // The playback state name and current index are saved alongside the list
                        // position whenever a playlist exists.
                        AudioService.PlaybackState playerState = this.playlist.playbackState;
                        prefsEditor.putString(saveKey_playerState, playerState.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        prefsEditor.putInt(saveKey_currentTrack, currentTrack);
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // goes further into pause or a refresh replaces the data.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();

        this.stoppedByRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state for recreation, which happens between onPause and
        // the destroy of a configuration change.
        this.stoppedByRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the value is not written and the restore defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. An empty expander with this playlist's id and current modes is handed over first
     * through the manager's static setter. The result comes back as PLAYLIST_EXPANDED or ERROR,
     * and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        String playlistManagerCommand = "com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.action.EXPAND";
        final Intent playlistIntent = new Intent(playlistManagerCommand, null, this.getApplicationContext(), Audio71309_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71309/playlist_496147_504518_71309";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71309_PlaylistManager.setPlaylist(expander.build());
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71309_track_files);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71309_track_titles);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71309_track_descriptions);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71309_track_types);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71309_playlist.json");
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);

        this.startRefreshAnimation();
    }

    /**
     * Asks the playlist manager to read the saved playlist file, accepting it only within
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent =
                new Intent("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.action.LOAD", null, this, Audio71309_PlaylistManager.class);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71309_playlist.json");
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(playlistIntent);
    }

    private void savePlaylist() {
        final Intent playlistIntent =
                new Intent("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.action.SAVE", null, this, Audio71309_PlaylistManager.class);
        playlistIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71309_playlist.json");
        // The manager takes the playlist through a static setter, so it must be set before the
        // save intent is started.
        Audio71309_PlaylistManager.setPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; a stored string that is not a RepeatMode
     * constant name makes valueOf throw IllegalArgumentException. Null is returned only when no
     * preferences are available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Precedence: the saved preference, then the playlist's own mode, then the service's mode,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistRepeatMode = this.getSavedRepeatMode();
        if (playlistRepeatMode == null) {
            playlistRepeatMode = this.playlist != null ? playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return playlistRepeatMode;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = getSavedShuffleMode();
        if (ret == null) {
            if (this.playlist != null) {
                ret = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                ret = this.audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each one when
     * turning shuffle on. The indicator is updated, the mode is saved under PLAYLIST_MODE and an
     * optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            // The service copy is shuffled again only when its order differs from this playlist's;
            // with no local playlist it is always shuffled.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playlistMode);
        SharedPreferences settings = getPrefs();
        SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", playlistMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the playlist and the preference under REPEAT_MODE all receive the new mode, so
     * the next screen start reads it back through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        SharedPreferences.Editor editor = settings != null ? settings.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive colour and shuffle tints the icon
     * with the active colour; any other value is drawn inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        int color;
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    color = this.inactiveColor;
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour; any other value is drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file separate from getPreferences, holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio71309_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Set up the background service that plays the file.
        if (this.serviceBound == false && this.serviceStarted == false) {
            this.serviceStarted = true;
            Intent serviceIntent =
                    new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive updates from the AudioService.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so the first pass usually shows the stopped state;
        // onServiceConnected repeats it with a bound service.
        this.updatePlaybackUi();
    }

    /**
     * Expands the refresh item as a progress action view when the menu exists; otherwise the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a menu created later does not start an animation
     * whose work has ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuOption) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareButton != null) {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedShuffleModeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int selectedRepeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatModeItem = repeatSubmenu.findItem(selectedRepeatModeId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the saved row. When both a playlist and a service exist it performs the single pending
     * autoplay, of autoPlayTrack or of track 0 when autoPlayOnStart is set, and clears the flag
     * either way.
     */
    private void refreshPlaylistAdapter() {
        // Configure the list.
        if (this.trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio71309);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                int position = this.autoPlayTrack;
                boolean isSamePlaylist = playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist: a stopped service plays the requested row, while a service paused on
                // this same playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(position);
                }
                this.autoPlayTrack = -1;
                this.autoPlayOnStart = false;
            } else if (this.autoPlayOnStart) {
                int position = 0;
                boolean isSamePlaylist = playlist.matches(this.audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    this.playTrack(position);
                }
                this.autoPlayOnStart = false;
            }
        }
    }

    /**
     * Sets the current index, resolves the row through the adapter, then sends the PLAY action
     * with the index to the service after giving it this playlist. If the service is not bound yet
     * the same intent is used to bind; otherwise the UI is refreshed at once. Without an item or a
     * service only the index changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view forces setTrackTitle to look it up again.
            titleView = null;
            if (this.serviceBound == false) {
                this.serviceStarted = true;
                bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio71309_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (this.serviceBound == true) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        stopBlinking();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On connect it takes the service instance from the binder, refreshes the UI, starts blinking
     * if paused on this playlist, and reconciles playlists. A matching non-empty service playlist
     * replaces the local one; otherwise the local one is handed to the service. Pending autoplay
     * follows the same rule as refreshPlaylistAdapter.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused service playing this playlist starts the blinking time label straight away,
            // since no state broadcast will report the pause again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // Adopting the service's instance keeps both sides editing one object, so index
                // and mode changes made here reach the playing service.
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        // The service already holds this playlist, so use its instance
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay here never interrupts playback, as in refreshPlaylistAdapter. Clearing
                // the flags prevents refreshPlaylistAdapter from repeating it.
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are refreshed after the playlist swap because getShuffleMode and
            // getRepeatMode fall back to the playlist's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Once connected, the cache service loads the shared cache file and merges the per-screen
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.load("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio71309_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect clears the bound flag and the fetch session, but leaves
            // audioCacheService pointing at the old instance.
            trackInfoFetchHolder = null;
        }
    };

    private CacheSession trackInfoFetchHolder;
    private boolean cacheBound;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The playlists are compared with matches, not by identity, so a reloaded copy of the
     * same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = this.audioService != null && this.playlist != null && playlist.matches(this.audioService.getPlaylist());

        return playingThisPlaylist;
    }

    /**
     * True only for a bound cache service, a non-empty file name and a file that exists at the
     * path the service reports.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track when the service
    // already plays the same tracks in another order.
    private void syncServicePlaylist(Playlist p) {
        // A service playlist that is neither this.playlist nor the same playlist as p is left
        // alone. Otherwise the current index in p is recovered. The service's index is used when
        // it points at the item now playing; if not, the playing item is looked up in p, first as
        // an item, then by uri. An index not found leaves p's index as it was.
        if (audioService != null && p != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.prepare();
                if (!ps.isEqualTo(this.playlist)) {
                    if (!ps.matches(p)) {
                        return;
                    }
                    int i = ps.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(ps.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            i = p.indexOf(audioServiceItem);
                            if (i == -1) {
                                i = p.indexOfUri(audioServiceItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    if (p.isValidIndex(i)) {
                        p.setCurrentIndex(i);
                    }
                }

                // The service's playback state is copied onto p even when p's index is left
                // unchanged, so the list can show the service's state.
                p.playbackState = audioService.getState();
            }

            // p is handed to the service in every case except the early return for an unrelated
            // service playlist, even when the service had none.
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcome actions are recognised, and neither changes the activity's state.
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // It's already set.
            } else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * with the saved modes and is synced with the service and adapter, while a missing file
     * triggers an expansion. An ERROR status of ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: true when the service has no
                // playlist or one that matches the current one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through a static getter; a null result leaves the
                // current playlist in place.
                Playlist p = Audio71309_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved modes are reapplied because the stored playlist carries whatever
                    // modes it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back at once, after the modes were
                    // reapplied.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio71309_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no playlist came back, so the spinner cannot stay
                // on.
                stopRefreshAnimation();
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing consequential to do here.
            } else if ("com.pridetia.quranaudiolengkap30juz.Audio71309.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
                    // any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * playlist. The player state drives the buttons, blinking, title and list; position changes
     * move the seek bar; text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore updates that aren't about this playlist.
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped here so they do not overwrite this
            // screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; valueOf throws on a
                // missing or unknown value.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While preparing the pause button is already shown, the new track's text is
                    // displayed and the position is reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped, a real title is
                // replaced by an empty string, matching what the Stopped state does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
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

    /**
     * Reconciles the cache records for every playlist item with the files on disk and, when a
     * service is bound, with what it plays, off the main thread. The activity field must be set
     * before execute. The result tells onPostExecute whether any record changed and the list must
     * be redrawn. Cancelling stops the loop between items.
     */
    final class AudioMetadataTask extends AsyncTask<Object, Void, Boolean> {
        Audio71309 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist p = activity.playlist;
            boolean modifiedList = false;
            if (p != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item, and every later check also requires isPlayingThisPlaylist.
                    AudioItem audioServiceItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFileUri = item.uri;
                            boolean isCurrent = item.isSameAs(audioServiceItem);

                            if (activity.audioCacheService.contains(itemFileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFileUri);
                                // A record marked downloaded whose file is missing, or with
                                // caching off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(useCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemFileUri, false);
                                        modifiedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemFileUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemFileUri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedList = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams are started one by one.
                                if (autoDownload &&
                                        itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(itemFileUri, CacheItem.CacheState.STOPPED);
                                    modifiedList = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(itemFileUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modifiedList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemFileUri, CacheItem.CacheState.PAUSED);
                                    modifiedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded state is reconciled; playing marks are
                    // left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFileUri = item.uri;
                            if (activity.audioCacheService.contains(itemFileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFileUri);
                                if (cacheItem.downloaded) {
                                    if (!(useCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(itemFileUri, false);
                                        modifiedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemFileUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemFileUri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedList = true;
                                }
                            }
                        }
                    }
                }
            }

            return modifiedList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean modifiedList) {
            // The list is redrawn only for a task that was not cancelled, changed something and
            // still has a track list.
            if (!isCancelled() && modifiedList && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
