/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of player controls, and drives a
 * bound AudioService by sending it intents while reading its state back through local broadcasts.
 * The playlist is either built directly from resource arrays or loaded and expanded by the
 * Audio71317_PlaylistManager service, which reports back to PlaylistManagerReceiver; each new
 * playlist is synced into the service and the adapter. Row context menus start playback, manage
 * downloads through AudioCacheService, share text, show a track info dialog filled by background
 * metadata tasks, or set the track as a ringtone through SetRingtoneService after a write-settings
 * and storage-permission chain. Shuffle and repeat modes are kept in a named SharedPreferences
 * file, and the list scroll position in the activity's own preferences. onStart binds the service
 * and registers the receivers, and onStop undoes both, so broadcasts reach this screen only while
 * it is started.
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
 * Acts as the click listener for the control bar buttons and as both the row click and row context
 * menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio71317 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {

// ------>
// ------> ABSTRACT METHODS
// ------>

    @Override
    protected boolean        isToolbarEnabled()      { return true;  }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

// ------>
// ------> OVERRIDDEN ANDROMOACTIVITY METHODS
// ------>

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio71317_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is a static instance, so every Audio71317 shares the same checker.
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does not call the super method.
    }

    /**
     * A toolbarColor of -1 leaves the control bar's background untouched. The accent color is
     * always passed on, and -1 there makes applyThemeColors resolve it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

// ------>
// ------> PLAYER-RELATED METHODS
// ------>

    // ---->
    // ----> APPLY THEME COLORS
    // ---->

    private void applyThemeColors(int accentColor)
    {
        // -1 means: take the accent color from the toolbar theme.
        if (accentColor == -1) {
            // If the toolbar theme attribute does not resolve, this.accentColor keeps whatever
            // value it already had, which is its field initializer on the first call.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // iconColor tints the shuffle and repeat indicators in their off state, while accentColor
        // marks the on state; see updateShuffleIndicator and updateRepeatIndicator.
        iconColor = this.accentColor;     // Default
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }

        // Every view is null-checked because the controls come from a ViewStub that onCreate may
        // have failed to inflate.
        ImageView iconView;
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.accentColor);

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) iconView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.accentColor);
    }

    // ---->
    // ----> GET/SET CUSTOM MENU TYPES FOR PLAYER
    // ---->

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps a RingtoneManager type to the label used in the error toasts of setItemAsRingtone.
        // Any type other than the three handled throws IllegalArgumentException, so callers must
        // pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:        name = getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private static String getAudioEventName()
    {
        // Lowercasing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // ---->
    // ----> AUDIO STREAMING AND CACHING METHODS
    // ---->

    private boolean isCurrentPlaylistPlaying()
    {
        // True when a service is bound, this activity has a playlist, and that playlist matches
        // the one the service holds; it does not check whether anything is actually playing. The
        // control refresh, the seek bar listener and AudioServiceReceiver all use it to tell
        // whether the service is working on this screen's playlist.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // Null or empty names return false without touching the disk; the path is built by the
        // cache service, so nothing can be checked while it is unbound.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getFilePath(fileName)).exists();
    }

    private void playTrackAt(int position)
    {
        // The current index is moved before the checks below, so even when playback cannot start
        // the playlist cursor already points at the tapped row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        // The item is read through the adapter, so a position the adapter cannot resolve, or an
        // unbound service, ends the call without starting playback.
        if (item == null || audioService == null) {
            return;
        }

        // The service gets this activity's playlist object before the play intent goes out, so
        // TRACK_INDEX is read against the same list the user tapped.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
        startService(intent);

        // Clearing titleView makes refreshPlayerControls rewrite the title from the service's
        // now-playing text, because its title update runs when titleView is null.
        titleView = null;
        // When the service is not bound yet, the same play intent doubles as the bind intent and
        // onServiceConnected refreshes the controls; otherwise they are refreshed here straight
        // away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlayerControls();
        }
    }

// ------>
// ------> ONITEMCLICKLISTENER METHOD
// ------>

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 a RecyclerView reports for a row with no adapter
        // position, are ignored.
        if (position < 0) {
            return;
        }

        // Start playing the track; the service reports its state later via broadcasts.
        playTrackAt(position);

        // Analytics event name and label.
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

// ------>
// ------> CONTEXT MENU METHODS
// ------>

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id names the action, so
        // onContextItemSelected can recover both from the MenuItem. Group 6 is track info, 1
        // ringtone, 2 notification sound, 3 alarm and 4 share. An invalid index adds nothing, not
        // even a header.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Set it with the title of the selected audio item.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices where hasTelephony is true; notification
            // and alarm entries need only their allow flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle item selection here.
        int itemId = item.getItemId();
        // An item id of -1 cannot be a row position, so such items go straight to the superclass.
        if (itemId != -1) {
            Intent intent = null;
            Playlist playlist;
            AudioItem audioItem;

            // Groups 1, 2 and 3 use the permission request codes 1, 2 and 3.
            switch (item.getGroupId()) {
                // pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
                // 3 reads it to choose and start the metadata task.
                case 6:
                    playlist = this.playlist;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone, notification and alarm follow one chain: if WRITE_SETTINGS is already
                // allowed the storage permission step runs at once; otherwise the system settings
                // screen opens and onActivityResult resumes the chain using the stored
                // pendingRequestCode and pendingRequestItem.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(1, itemId);
                        }
                        else {
                            requestWriteSettingsForRingtone(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(2, itemId);
                        }
                        else {
                            requestWriteSettingsForRingtone(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(3, itemId);
                        }
                        else {
                            requestWriteSettingsForRingtone(3, itemId);
                        }
                    }
                    break;
                // Builds a plain-text ACTION_SEND chooser intent from getShareText, using the
                // "listening to" text with the app name when the share text comes back empty. A
                // missing playlist or item shows a toast instead and no activity is started.
                case 4:
                    if (shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem mp3Item = this.playlist.getItem(itemId);
                            if (mp3Item != null) {
                                String statusMsg = getShareText(mp3Item);
                                if (statusMsg.length() == 0) {
                                    statusMsg = getString(R.string.listening_to,
                                                          AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent (Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusMsg);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads a remote, non-live track and plays it afterwards. The play
                // intent is wrapped in a PendingIntent that the cache service fires when the
                // download is done; it carries the track index, playlist id, manager prefix,
                // optional title and a second PendingIntent that reloads Audio71317_playlist.json,
                // so the service can rebuild the playlist even if this activity is gone.
                case 11:
                    // Download the track, then play it when the download is done.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // PendingIntents that differ only in their extras count as the same
                            // intent, so each one here gets its own request code from
                            // IdGenerator.next() to keep its extras apart from earlier ones.
                            int requestCode = IdGenerator.next();
                            playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                                                           null, this, AudioService.class);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                                                    playlist.id);
                            }
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio71317_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio71317_PlaylistManager.createLoadIntent(this,
                                                                                            "Audio71317_playlist.json");
                            playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an AudioCacheService DOWNLOAD intent carries the same
                                // URI, AUTOPLAY flag and autoplay PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                    startService(intent);
                                }
                                // Analytics event name and label.
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads a remote, non-live track without playing it, by a direct call
                // when the cache service is bound or a DOWNLOAD intent with AUTOPLAY false when it
                // is not.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.downloadSimple(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download; unlike the download and delete groups it has no
                    // intent fallback and does nothing while the cache service is unbound.
                    if (this.playlist != null && cacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row, the same way a row tap does.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    // Analytics event name and label.
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Group 16 pauses only when this playlist is the service's playlist and the
                    // row is its current track, so pausing from any other row does nothing.
                    if (audioService != null && this.playlist != null &&
                            this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Group 17 applies the same current-track check as group 16 before sending the
                    // service's stop action.
                    if (audioService != null && this.playlist != null &&
                            this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Reset the saved play position of the track.
                    if (audioService != null && this.playlist != null) {
                        boolean modified = false;
                        // For the track the service is on, playback also seeks to 0; for any other
                        // row only the progress stored by the cache service is cleared. The
                        // adapter is refreshed only when one of the two branches ran.
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            modified = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached copy of the row's track, directly through the
                    // bound cache service or by starting AudioCacheService with a DELETE intent
                    // carrying the URI.
                    if (this.playlist != null) {
                        AudioItem mp3Item = this.playlist.getItem(itemId);
                        if (mp3Item != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", mp3Item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.delete(mp3Item.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result rather than true.
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports the item as consumed even when its conditions skipped
            // the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // ---->
    // ----> SHOW PLAYER CONTROLS
    // ---->

    private void refreshPlayerControls()
    {
        // The seek bar is looked up again on each call because onStop clears progressBar; without
        // it the method returns and leaves every control unchanged.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        // Active branch: the seek bar is enabled and its max set to the service duration, so
        // progress and max share the units of getCurrentPosition and getDuration.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            progressBar.setEnabled(true);
            if (audioService.hasTrack()) {
                progressBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was reset, nothing has been shown yet,
                // or the "no track" text is up, so titles or error messages set by broadcasts are
                // not overwritten on every refresh.
                if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String currentTime;
                // A position or duration of -1 is shown as 0:00, with the bar at 0 for the
                // position.
                if (position != -1) {
                    progressBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    progressBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(totalTime);
                // progressTicker is posted only while the service plays; it keeps reposting itself
                // every second until playback stops.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressTicker, 1000);
                }
            }
            else {
                progressBar.setProgress(0);
            }
            // Add OnSeekBarChangeListener for the progressBar.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // Inactive branch: the bar is disabled and zeroed, play is shown, both time labels
            // read 0:00, the title shows "no track" and the blinker is stopped with the time
            // visible.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlinker();
            // Need to notify the adapter data set so we show the status of the items properly.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetTimeBlinker()
    {
        // Stops the paused-state blinker and forces the current time visible, so it is never left
        // hidden in the middle of a blink.
        BlinkTimer timer = timeBlinker;
        if (timer != null && currentTimeView != null) {
            timer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlinker()
    {
        // Starts blinking the current time label, which is used while playback of this playlist is
        // paused.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    // ---->
    // ----> RUNNABLES/HANDLERS
    // ---->

    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Each tick applies timeVisible and then flips it, so successive ticks alternate
            // between visible and invisible. timeVisible starts false, so the first tick hides the
            // label.
            if (currentTimeView != null) {
                int visibility;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Polls the service position into the bar and label and reposts itself every 1000 ms
            // only while the service is playing, so the loop ends once playback stops or
            // progressBar is cleared in onStop.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * A Handler created without a Looper binds to the thread that creates it, here the thread that
     * builds the activity, so work posted through it, as showMetadata does, runs on that thread.
     */
    private final Handler handler = new Handler();

    // ---->
    // ----> METHODS FOR PLAYER-RELATED ICONS
    // ---->

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is shown: pause only when playing is true and this
        // playlist is the service's, play in every other case. Both buttons are looked up lazily
        // and left alone if not inflated.
        boolean activeList = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility;
            if (activeList) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility;
            if (activeList) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    // ---->
    // ----> PLAYLIST MANAGER METHODS
    // ---->

    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        // Asks the playlist manager to load the saved Audio71317_playlist.json, accepting it only
        // if younger than maxAgeMilliSecs. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers startPlaylistExpand.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.LOAD",
                                   null, this, Audio71317_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                        "Audio71317_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliSecs);
        startService(intent);
    }

    private void startPlaylistExpand()
    {
        // The template playlist, with its id, modes and owner class, is stored as the manager's
        // current playlist before the service starts, so the expand action finds it; the resource
        // array ids tell it which tracks to expand, and SAVE_AFTER_EXPANDING makes it write the
        // JSON file afterwards.
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio71317_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        // This id is the same string used in onCreate when the playlist is built directly, so both
        // paths produce playlists carrying one id.
        playlistBuilder.id = "Audio71317/playlist_496147_504518_71317";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio71317_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio71317_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio71317_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio71317_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio71317_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                        "Audio71317_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast, by an ERROR broadcast with
        // status ERROR_EXPANDING, or in onStop.
        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.action.SAVE", null,
                                   this, Audio71317_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
                        "Audio71317_playlist.json");
        // The playlist is handed over through the manager's static current playlist, so it must be
        // set before the SAVE intent starts the service; the PLAYLIST_SAVED reply is ignored.
        Audio71317_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner()
    {
        boolean spinning;
        // refreshSpinning means a spin is still waiting to start: it is set only when the menu
        // item does not exist yet, and onCreateOptionsMenu starts the spinner when it finds the
        // flag set. The flag is saved under "StartProgressWhenActionReady".
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinning = false;
        }
        else {
            // Start it once the menu item is available.
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshSpinner()
    {
        // Clearing refreshSpinning as well keeps a later onCreateOptionsMenu from restarting the
        // spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // ---->
    // ----> SHOW TOAST MESSAGE
    // ---->

    private void showToast(String text)
    {
        // One Toast instance is reused, so quick successive messages replace the shown text
        // instead of queueing; null or empty text shows nothing.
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

// ------>
// ------> PLAYLIST ADAPTER METHODS
// ------>

    private void refreshPlaylistAdapter()
    {
        // Does nothing until onCreate has set up the RecyclerView.
        if (recycler == null) {
            return;
        }
        // The adapter is created once with this activity as row click and context menu listener;
        // later calls only swap in the current playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_audio71317));
        }
        else {
            PlaylistAdapter tmpAdapter = (PlaylistAdapter)recycler.getAdapter();
            if (tmpAdapter != null) {
                tmpAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto play waits until both a playlist and a bound service exist; otherwise the flags
        // stay set for onServiceConnected. An explicit autoPlayTrack wins over autoPlayPending,
        // which plays track 0. Either plays only if the service is stopped, or paused on another
        // playlist, so it never interrupts playback of this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(0);
                }
            }
            // autoPlayPending is cleared whenever this block runs, including after the
            // autoPlayTrack branch and when nothing was played.
            autoPlayPending = false;
        }
    }

    // ---->
    // ----> SHUFFLE MODE AND REPEAT MODE methods
    // ---->

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file holds the shuffle and repeat modes; the scroll position lives
        // in getPreferences, a separate per-activity file.
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;
        // getSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the playlist,
        // service and SEQUENTIAL fallbacks below apply only when it returns null.
        shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        // Same order as for shuffle: saved preference first, then this playlist, then the service,
        // then OFF, with getSavedRepeatMode returning null only when it has no preferences.
        repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf
                    (settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // As with the shuffle mode, a stored string that is not a RepeatMode constant name
            // makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf
                    (settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast)
    {
        // This activity's playlist gets the new mode first and is reshuffled when the mode is
        // SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist;
        // The service's playlist may be a different object, so it gets the mode and its own
        // shuffle as well.
        playlist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skip when the service's playlist has the same content as ours, which was shuffled above.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the new mode is on disk before any later
        // getSavedShuffleMode call reads it.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast)
    {
        // The repeat mode goes to the service through setRepeatMode, to this playlist, to the
        // indicator and to preferences under "REPEAT_MODE", followed by an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }

    // ---->
    // ----> INDICATOR VIEWS
    // ---->

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL restores the shuffle icon tinted with iconColor; SHUFFLE keeps the current
        // icon and tints it with accentColor. Any other mode is handled like SEQUENTIAL.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = iconColor;
                    break;
                case SHUFFLE:
                    colorFilter = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in
        // accentColor, and ALL_TRACKS the plain icon ending with the accentColor SRC_IN tint.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // ---->
    // ----> SAVE/RESTORE LIST STATE
    // ---->

    private void restoreListScroll()
    {
        // Scrolls to the "listIndex" stored by saveListState, or to row 0 when nothing is stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState()
    {
        // Called from onPause and before a refresh, so the scroll position survives leaving the
        // screen and reloading the playlist.
        if (layoutManager != null) {
            // Remember the first visible item so it is at the top when we restore.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list; that is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current track index are stored next to the
                    // scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ---->
    // ----> STRING UTILITY METHODS
    // ---->

    private String getShareText(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts and the parentheses when
        // all three are empty. Example: title "A", artist "B", no album, year "2000" gives "A (B,
        // 2000)"; a remote item then gets " " and its URI appended. An item without a title shares
        // only its URI. The result always passes through the listening_to format, even for a null
        // item.
        String shareText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean showArtist = false;
                boolean showAlbum = false;
                boolean showYear = false;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                if (trackArtist != null && trackArtist.length() > 0) {
                    showArtist = true;
                }
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    showAlbum = true;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    showYear = true;
                }
                shareText = trackTitle;
                if (showArtist || showAlbum || showYear) {
                    shareText += " (";
                    if (showArtist) {
                        shareText += trackArtist;
                        if (showAlbum) {
                            shareText += ", " + trackAlbum;
                        }
                        if (showYear) {
                            shareText += ", " + trackYear;
                        }
                    }
                    else {
                        if (showAlbum) {
                            shareText += trackAlbum;
                            if (showYear) {
                                shareText += ", " + trackYear;
                            }
                        }
                        else {
                            if (showYear) {
                                shareText += trackYear;
                            }
                        }
                    }
                    shareText += ")";
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

// ------>
// ------> CHECK IF TRACK INFO TASK SHOULD RUN...
// ------>

    private boolean isUnseenBadUrl(String url)
    {
        // True for a non-null URL that differs from lastBadUrl, and false for null. Dialog 3 uses
        // it to decide whether to query a live stream for its stream info.
        return (url != null && !url.equals(lastBadUrl));
    }

// ------>
// ------> SHOW METADATA INFORMATION
// ------>

    // Posts to the handler because this can be called from a background task's callback.
    void showMetadata(final AudioItem mp3Item, final TrackMetadata metadata)
    {
        // The task and pending item are cleared right away on the calling thread; the dialog work
        // is posted to the handler.
        runningTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The "getting track info" progress dialog is removed before the info dialog is
                // shown.
                removeDialog(3);
                String shoutcastInfo;
                // This compares by reference with TrackMetadata.empty(), the value passed in when
                // a live stream is not queried.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    // The platform line separator joins the lines, and a stream title is placed
                    // after a blank line below the item title.
                    final String CRLF = System.getProperty("line.separator");
                    if (metadata.getStreamTitle().length() > 0) {
                        trackInfoTitle = mp3Item.title + CRLF + CRLF + metadata.getStreamTitle();
                    }
                    else {
                        trackInfoTitle = mp3Item.title;
                    }
                    // Builds the status text: online when metadata.online is non-zero, then
                    // current and unique listeners, peak listeners, max listeners and bitrate, one
                    // per line.
                    shoutcastInfo = getString( metadata.online != 0 ?
                                                   R.string.metadata_status_online :
                                                   R.string.metadata_status_offline ) + CRLF +
                                    getString( R.string.metadata_current_listeners,
                                               metadata.currentListeners, metadata.uniqueListeners ) + CRLF +
                                    getString( R.string.metadata_peak_listeners, metadata.peakListeners ) + CRLF +
                                    getString( R.string.metadata_max_listeners, metadata.maxListeners ) + CRLF +
                                    getString( R.string.metadata_bitrate, metadata.bitrate );
                }
                else {
                    trackInfoTitle = mp3Item.title;
                    shoutcastInfo = "";
                }
                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are blanked so onPrepareDialog hides those sections for
                // this item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = mp3Item.description;
                // The scroll position is reset so the new dialog opens at the top;
                // onSaveInstanceState overwrites it while the dialog is shown.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) builds the dialog through onCreateDialog the first time, and
                // onPrepareDialog fills its views from the trackInfo fields set above.
                showDialog(2);
                isUnseenBadUrl(mp3Item.uri);
            }
        });
    }

// ------>
// ------> HANDLE BACK BUTTON
// ------>

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

// ------>
// ------> HELPER AND UTILITY METHODS
// ------>

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install time, so
        // only newer versions need Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only a device that reports
        // PHONE_TYPE_NONE returns false.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount or removed storage makes setItemAsRingtone
        // refuse with a toast.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void requestWriteSettingsForRingtone(int requestCode, int position)
    {
        // The request code (1 ringtone, 2 notification, 3 alarm) and row are stored before the
        // dialog, because onActivityResult needs them once the user comes back from the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingRequestItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            // Dialog button click listener.
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // OK opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult matches; the negative button and
                        // cancelling clear the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                            break;
                    }
                }
            },
            // Dialog cancel listener.
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
            }
        );
    }

    private void requestStoragePermissionForRingtone(int requestCode, int position)
    {
        // The pending request is stored first so onRequestPermissionsResult, which receives only
        // the request code, knows which row to use.
        pendingRequestCode = requestCode;
        pendingRequestItem = position;

        // Without WRITE_EXTERNAL_STORAGE the system prompt is shown, preceded by an explanation
        // dialog when the platform says a rationale should be shown; either path reports back
        // through onRequestPermissionsResult with requestCode.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    // Dialog button click listener.
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio71317.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                            }
                        }
                    },
                    // Dialog cancel listener.
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // pendingRequestCode and pendingRequestItem are reset when we get the result.
            }
        }
        else {
            // We already have the permission; set the ringtone.
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the
                // same mapping onRequestPermissionsResult uses.
                case 1:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, so every listener passed in must switch on which
        // to tell BUTTON_POSITIVE from the negative button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void setCurrentTimeText(String text)
    {
        // The time label is looked up lazily and the text dropped if the view is not inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded even when no view exists; other code compares it with the "no
        // track" string and onSaveInstanceState stores it.
        statusText = text;
        if (titleView == null) {
            // titleView is cleared by playTrackAt and onStop, so it is looked up again on the next
            // call.
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks run in a fixed order, each ending in a toast on failure: external storage mounted, a
     * playlist present, a valid item, not a live stream, and telephony for the ringtone type only.
     * The item, playlist folder and type then go to SetRingtoneService.
     */
    private void setItemAsRingtone(int position, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

// ------>
// ------> PLAYLIST MANAGER RECEIVER
// ------>

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Registered with the LocalBroadcastManager in onStart for the playlist manager's
         * broadcasts and unregistered in onStop.
         */
        public PlaylistManagerReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionType = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionType)) {
                // activeList is worked out before the playlist field is replaced, so it compares
                // the service's playlist against the old one; a service with no playlist counts as
                // active.
                boolean activeList = (audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().matches(playlist)));
                // The modes are read before the swap, so they come from preferences or from the
                // old playlist, and are applied to the loaded one.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio71317_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71317.this.playlist = playlist;
                    Audio71317.this.playlist.repeatMode = repeatMode;
                    Audio71317.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before the adapter refresh so the loaded playlist already
                    // carries the service's current track and playback state when rows are drawn.
                    syncPlaylistInline(Audio71317.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded playlist, with its modes and synced state, is written back
                    // through the manager.
                    savePlaylist();

                    // When the service was on the old playlist it is switched to the new object,
                    // so both keep working on one instance.
                    if (activeList) {
                        audioService.setPlaylist(Audio71317.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    // If the audio is paused, start the time blinker.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinker();
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionType)) {
                // No saved playlist could be used, so the playlist is built from the resource
                // arrays; the expander saves it afterwards.
                startPlaylistExpand();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionType)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
                // expander already saves, and the spinner is stopped even when no playlist came
                // back.
                boolean activeList = (audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio71317_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio71317.this.playlist = playlist;
                    Audio71317.this.playlist.repeatMode = repeatMode;
                    Audio71317.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistInline(Audio71317.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (activeList) {
                        audioService.setPlaylist(Audio71317.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionType)) {
                // Nothing to do.
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.ERROR".equals(actionType)) {
                // The status travels as a PlaylistStatus name; only ERROR_EXPANDING triggers an
                // action, stopping the spinner.
                String statusName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the service. When the service holds a different but matching
         * playlist, its current track is carried over: the service's index is reused if it still
         * points at the service's current item, otherwise the item is looked up in the new
         * playlist by object and then by URI, and the index is applied only if valid.
         */
        private void syncPlaylistInline(Playlist playlist)
        {
            if (audioService == null || playlist == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(Audio71317.this.playlist)) {
                    // A service playlist that does not match ends the sync without handing this
                    // playlist to the service.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied from the service whenever it has a playlist, so
                // rows show the service's state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

// ------>
// ------> RINGTONE RECEIVER
// ------>

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives the SetRingtoneService results; both actions are ignored.
         */
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionType = intent.getAction();
            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(actionType)) {
                // Nothing to do for now.
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(actionType)) {
                // Nothing to do for now.
            }
        }
    }

// ------>
// ------> PLAYER SERVICE RECEIVER
// ------>

    /**
     * Audio broadcast receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * The broadcast receiver constructor.
         */
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionType = intent.getAction();

            // Every service broadcast is dropped unless the service is working on this activity's
            // playlist, so another screen's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                // If the playlist is not active, we ignore the broadcast.
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(actionType)) {
                String stateName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Update the play/pause/stop icons
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlinker();
                        // Stopping clears a real track title to an empty string, but leaves the
                        // "no track" text in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button already shows while the track is preparing.
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlayerControls sets the new duration and restarts the progress
                        // ticker.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback blinks the current time until the next state resets the
                        // blinker.
                        startTimeBlinker();
                        break;
                    default:
                        break;
                }
                // Need to notify the adapter data set so we show the status of the items properly.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(actionType)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; the broadcast is ignored when the
                    // seek bar is not set.
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionType)) {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; real text arriving while the service is stopped and
                // a track title is shown is replaced with an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Clear the now playing text while the player is stopped.
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(actionType)) {
                // Nothing to do.
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(actionType)) {
                String errorMsg = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // The error takes the title slot through setTrackTitle, so statusText holds it
                    // too and refreshPlayerControls leaves it alone unless titleView was reset.
                    setTrackTitle(errorMsg);
                }
            }
        }

    } // End AudioServiceReceiver

    /**
     * Has an empty onReceive, so cache service broadcasts change nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * The broadcast receiver constructor.
         */
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

// ------>
// ------> CACHE SYNC TASK
// ------>

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads from its background thread.
         */
        Audio71317 activity;

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Reconciles each cache entry of the playlist with the disk and with playback, and returns
         * whether any entry changed. The downloaded flag is cleared when caching is off or the
         * file is gone, a DOWNLOADED state without the flag is re-checked, queued downloads start
         * when auto download is on, and stale PLAYING or STREAMING states become STOPPED. The loop
         * checks isCancelled on each item, so the cancel in onStop stops it between items.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheActive = CacheSettings.isCacheEnabled();
                boolean downloadActive = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is the comparison item when this playlist is not the
                    // service's.
                    AudioItem currentItem = (playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mp3Item = activity.playlist.getItem(i);
                        if (mp3Item == null) {
                            continue;
                        }
                        String uri = mp3Item.uri;
                        boolean isCurrentItem = mp3Item.isSameAs(currentItem);

                        // Update the status in the cache entry.
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cacheActive && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure the downloaded file is still there.
                                if (cacheActive && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadActive && state == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads.
                                if (mp3Item.isRemote() && !mp3Item.type.isLiveStream()) {
                                    activity.cacheService.downloadSimple(mp3Item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                     (!playlistActive || !isCurrentItem)) {
                                // Not playing anymore; mark the item as stopped.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED; when the
                        // service is neither playing nor paused the item is left unchanged.
                        if (playlistActive && isCurrentItem) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, playState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and any entry reaching the end
                    // of the checks counts as changed.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem mp3Item = activity.playlist.getItem(i);
                        if (mp3Item == null) {
                            continue;
                        }
                        String uri = mp3Item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheActive && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheActive && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object results)
        {
            // The adapter is redrawn only for a finished, uncancelled run that changed something.
            final Boolean changed = (Boolean)results;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    } // End CacheSyncTask

// ------>
// ------> LIFECYCLE METHODS
// ------>

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71317_activity_title);

        // The control bar is a ViewStub swapped for the music_controls layout; if inflation yields
        // nothing the stub is hidden and every later control lookup returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and both indicators all route to onClick, which tells them apart
        // by view id.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }

        ImageButton repeatModeIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The app name resource id is resolved once; -1 marks it as unresolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoLoading = false;

        // These keys mirror onSaveInstanceState; a saved pendingItem means a track info lookup was
        // running, so trackInfoLoading is set.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoLoading = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack from the launching intent is honoured only on a fresh start, never
            // when the activity is recreated from saved state.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Without a saved instance state we auto play once a playlist becomes available.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is still loading no new load starts; the expandable flags are computed
        // only on a fresh start, since recreation restored them above.
        if (Audio71317_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71317_track_types, R.array.Audio71317_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio71317_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        else {
            // Tracks that need expansion go through the manager, whose broadcasts fill in the
            // playlist later; otherwise the playlist is built synchronously from the same resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71317_track_types, R.array.Audio71317_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Accept a playlist up to one day old, unless track info is being shown.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoLoading) {
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio71317/playlist_496147_504518_71317";
                playlistBuilder = playlistBuilder.fromResources
                        (this, R.array.Audio71317_track_files, R.array.Audio71317_track_titles,
                                R.array.Audio71317_track_descriptions, R.array.Audio71317_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getEffectiveShuffleMode();
                playlistBuilder.repeatMode = getEffectiveRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // Building the playlist here means refreshPlaylistAdapter can show the rows
                // immediately.
                playlist = playlistBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        // Set up the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters them and
        // clears the fields, so every start registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        // Create and register the broadcast receivers.
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter expanderFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expanderFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expanderFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expanderFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expanderFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71317.PlaylistManager.broadcast.ERROR");
            expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, expanderFilter);
            }
        }

        // Until the service connects this shows the idle state; onServiceConnected refreshes the
        // controls again.
        refreshPlayerControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on the way out unless the manager is already saving.
        if (playlistExpandable && !Audio71317_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) stops the cache sync loop, which checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is undone; both flags are reset together.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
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

        // Clearing the cached views makes the next start look them up again, and a null
        // progressBar ends the progress ticker on its next run.
        titleView = null;

        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists the manager's status decides what to do when coming back:
        // EXPANDED runs the expansion again, SAVED reloads the saved file with the one-day limit.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio71317_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so restoreListScroll can return to it.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled and pendingItem cleared, so no task keeps running for a
        // destroyed activity.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Stops the blinker so it does not keep toggling the label after the activity is gone.
        resetTimeBlinker();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when set, and onCreate takes its presence as a running lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // While the info dialog is showing, its current scroll offset is read live and saved, so
        // onPrepareDialog can restore it.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity hands over a non-configuration instance and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same contentAdLayout that onCreate uses.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

// ------>
// ------> DIALOG METHODS
// ------>

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and reused; removeDialog forces a fresh one on
        // the next showDialog. Id 2 is the track info dialog and id 3 the "getting track info"
        // progress dialog.
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not bring the dialog back.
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
            case 3:
                // Progress dialog while getting the track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next request starts from a new one; without a running
                        // task the cancel does nothing more.
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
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

    /**
     * Prepare a dialog to show.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Only fills views while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the views to the current values.
                View headingView;
                View lineView;
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle;
                    // An empty title falls back to the "track has no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    }
                    else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each have a heading, divider
                // line and text, all shown when the value is non-empty and all hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Restore the scroll position once the layout is done.
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3) {
            // Picks the metadata lookup for pendingItem: live streams are queried for stream info
            // unless their URL is lastBadUrl, in which case empty metadata is shown directly;
            // assets are read through a file descriptor and other items by URI. Each task reports
            // through its callback.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isUnseenBadUrl(item.uri)) {
                        // Get the stream info in the background.
                        pendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        runningTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showMetadata(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new Audio71317TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    runningTask = task;
                    try {
                        String assetUri = item.uri;
                        String pathPrefix = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder "audio" and
                        // URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses the URI as
                        // is.
                        String assetPath = (pathPrefix != null && !"".equals(pathPrefix)) ?
                                           pathPrefix + "/" + assetUri : assetUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        runningTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ResetTrackRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                runningTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the error runnable is posted instead of starting a lookup.
            if (handler != null) {
                handler.post(new Audio71317TrackInfoErrorRunnable(this));
            }
        }
    }

// ------>
// ------> PLAYER ACTIONS
// ------>

    @Override
    public void onClick(View v)
    {
        // Dispatches control bar clicks by view id.
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();

        // Play hands this playlist to the service and plays the playlist's current index, or index
        // 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int itemId = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics event name and label.
                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, prev and next go to the service; otherwise
            // only the playlist cursor moves and the list is redrawn to show the new current row,
            // without playing anything.
            boolean activePlaylist = isCurrentPlaylistPlaying();
            if (activePlaylist) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Reposition to the previous track.
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean activePlaylist = isCurrentPlaylistPlaying();
            if (activePlaylist) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Reposition to the next track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
            // SHUFFLE.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

// ------>
// ------> HANDLE OPTION MENU SELECTION
// ------>

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // The three repeat entries act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt from resources, so
            // restoreListScroll can return to it afterwards.
            saveListState();
            startPlaylistExpand();

            // Analytics event name and label.
            getAudioEventName();
            getActivityTitleForAnalytics();

            itemHandled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            itemHandled = true;
        }
        else if (itemId == R.id.share) {
            // Share prefers the service's now-playing text, skipping the "no track" text, and
            // appends a remote item's URI; without a service track it uses this playlist's current
            // item; with nothing at all it shares the app name.
            String statusMsg = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    statusMsg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isRemote()) {
                    if (statusMsg.length() > 0) {
                        statusMsg += " ";
                    }
                    statusMsg += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                statusMsg = getShareText(playlist.getCurrentItem());
            }
            if (statusMsg.length() == 0) {
                statusMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent intent = new Intent (Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusMsg);
            startActivity(intent);

            itemHandled = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
        }

        // Items not handled here go to the superclass.
        return (itemHandled || super.onOptionsItemSelected(item));
    }

// ------>
// ------> ACTIVITY RESULT HANDLING
// ------>

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsForRingtone.
        // The permission is re-checked because the screen returns no useful result; if granted,
        // the stored request goes on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingRequestItem);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestStoragePermissionForRingtone; an empty grantResults, as
        // reported when the request is interrupted, counts as denied. The pending request is
        // cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

// ------>
// ------> OPTIONS MENU
// ------>

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share entry visible it is pinned to the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while refresh applies, so startRefreshSpinner can expand it; a
        // spin requested before the menu existed starts here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Runs each time the menu opens, checking the submenu entries that match the effective
        // shuffle and repeat modes; an unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int selectedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
                else {
                    selectedId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode  = getEffectiveRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

// ------>
// ------> FIELDS
// ------>

    private static boolean firstRun = true;

    /**
     * Shared by every instance because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ---->
    // ----> PACKAGE/APPLICATION PROPERTIES
    // ---->

    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app name resource id.
     */
    int appNameResId = -1;
    private int displayRotation = -1;

    /**
     * The ringtone, notification or alarm request (1, 2 or 3) and its row, kept across the confirm
     * dialog, settings screen and permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;

    // ---->
    // ----> TRACK INFO
    // ---->

    private View trackInfoView;
    /**
     * Values shown by the track info dialog, saved and restored across activity recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info dialog 3 is fetching; a non-null value at save time means a lookup was
     * running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask runningTask;
    /**
     * URL that isUnseenBadUrl compares against, saved under the "LastBad7Html" key.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;

    // ---->
    // ----> PLAYLIST STATE
    // ---->

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when refresh is removed from
     * the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin was requested before the menu item existed.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu entry is kept; true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Whether the playlist goes through the manager's load and expand path rather than being built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from a notification; track 0 auto-plays once the playlist
     * and service are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private Toast toast = null;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // ---->
    // ----> PLAYER VIEWS
    // ---->

    private SeekBar progressBar;
    /**
     * The player views are looked up lazily; titleView and progressBar are cleared in onStop and
     * found again on the next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The visibility the next blinker tick applies to the current time label.
     */
    private boolean timeVisible = false;

    // ---->
    // ----> INDICATOR COLORS
    // ---->

    private int accentColor = -536870913;
    /**
     * Starts at the same value as accentColor until applyThemeColors assigns it.
     */
    private int iconColor = -536870913;

    // ---->
    // ----> PLAYER/CACHE SERVICES
    // ---->

    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null the download and delete actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding marks a bind already
     * requested, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;

    // ---->
    // ----> RECEIVERS, CALLBACKS AND LISTENERS
    // ---->

    private LocalBroadcastManager broadcastManager;

    /**
     * A non-null receiver is registered with broadcastManager; onStop unregisters it and clears
     * the field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheSession playerCallback;

    // ---->
    // ----> ACTIVITY STATE
    // ---->

    private Playlist playlist;
    /**
     * Track index from the launching intent to auto-play; -1 means none, and it is cleared once
     * used.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text put in the title view, compared with the "no track" string and saved in the
     * instance state.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

// ------>
// ------> SERVICE CONNECTIONS
// ------>

    // ---->
    // ----> PLAYER CONNECTION
    // ---->

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The service is reached through the ServiceBinder's serviceRef and marked bound
            // before the controls are refreshed.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();

            // If playback is paused, start the time blinker.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinker();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's playlist; a service already on a
                // matching playlist is kept, and this activity and its adapter adopt the service's
                // object so both share one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Use the service's playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over the general auto
                // play flag. Both are cleared once used, so a later reconnect does not restart
                // playback. As in refreshPlaylistAdapter, auto play starts only if the service is
                // stopped, or paused on another playlist.
                boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !activePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn now that the service can supply modes when no saved value
            // or playlist does.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // ---->
    // ----> CACHE CONNECTION
    // ---->

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service loads the shared cache file and then merges in
            // this activity's own cache file via mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.load("audio_cache.dat");
            cacheService.mergeAndDelete("Audio71317_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service clears the bound flag and playerCallback.
            cacheBound = false;
            playerCallback = null;
        }
    };

}
