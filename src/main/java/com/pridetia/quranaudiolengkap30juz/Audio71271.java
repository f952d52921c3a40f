/*
 * Runs an audio player screen: a RecyclerView of tracks above a row of play, pause, previous,
 * next, shuffle and repeat controls with a seek bar, all driving a bound AudioService. Commands
 * reach the service as startService intents carrying action strings and extras. State comes back
 * through local broadcasts that AudioServiceReceiver turns into title, time, seek bar and button
 * updates. The track list is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio71271_PlaylistManager, whose broadcasts replace the playlist
 * field and re-sync it with the service. Shuffle and repeat modes persist in shared preferences
 * and the list scroll position in the activity's own preferences, while context menu entries set a
 * track as a system sound after the needed permissions, share it, show its metadata in a dialog,
 * or drive the audio cache.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so onClick, onItemClick and onCreateItemContextMenu receive those events.
 */
public class Audio71271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
    {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Member variables
    private Playlist playlist;

    // UI controls
    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTimeText. blinkTimer and stopBlinkingTime toggle its
     * visibility, and both do nothing while it is still null.
     */
    private TextView currentTimeView;
    /**
     * Found on first use by setCurrentTotalTimeText and then kept for the activity's life.
     */
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. playTrackAt and onStop reset it to null so the next title update
     * looks the view up again. refreshPlaybackUi treats null as a sign that the title still needs
     * setting.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are shown one at a time: updatePlayPauseButtons makes one visible and the
     * other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameResId = -1;
    /**
     * Background color taken from onToolbarSwatchReady and applied to the music controls row; left
     * unchanged when the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Menu type and track position of a ringtone, notification or alarm request that is waiting on
     * a dialog, the settings screen or a permission result. -1 in both means nothing is pending.
     * The dialogs, onActivityResult and onRequestPermissionsResult reset them once the request
     * ends.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    // Services
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, download and removal fall back to
     * starting AudioCacheService with an intent, and cancelling a download is skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences in each onStart; holds STREAM before that.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast, created on first use by showToast, so successive messages reuse it instead of
     * creating new toasts.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyToolbarTheme replaces both from the theme or
     * the toolbar swatch, and the shuffle and repeat icons choose between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrackAt calls bindService and cleared in onStop together with
     * serviceBound, so onStart does not issue a second bind while one is outstanding.
     */
    private boolean bindRequested = false;
    /**
     * cacheBound is set and cleared by cacheServiceConnection, which also clears cacheSession on
     * disconnect.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * Each flag gates one context menu entry and the matching branch of onContextItemSelected, and
     * shareMenuEnabled gates the toolbar share action. All start true and this class never
     * reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time display blink: the blinkTimer runnable shows the time when this is true
     * and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted from
     * showTrackInfo and the metadata error paths run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts it once the item is found, and the flag survives rotation through
     * the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows whether the playlist is
     * expandable and is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null while the menu is not built or when
     * the item was removed.
     */
    private MenuItem refreshMenuItem;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receivers are registered in onStart and unregistered and set to null in onStop; the null
     * value is what lets the next onStart register them again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks for cancellation between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check, so they assume
     * onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore and read the scroll position kept in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launch intent, -1 when none. It is reset to -1 after its single
     * auto-play attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources describe a list that the playlist manager must load or expand.
     * It decides the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 on a fresh launch that does not come from a notification. It is
     * cleared after the first auto-play attempt and has no effect while autoPlayTrack is set.
     */
    private boolean autoPlayPending;
    /**
     * Obtained in onCreate. The three receivers register and unregister through it, so they only
     * get this app's local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Info dialog
    private View infoDialogView;
    /**
     * Track info dialog state: the texts that onPrepareDialog shows and the description scroll
     * offset, all saved and restored across rotation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog shows. Non-null means a fetch
     * is due or under way, and the item is parcelled into the saved state.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask metadataTask;
    /**
     * Value compared by differsFromLastBadHtml with a live stream's URI to decide whether stream
     * metadata is fetched. Declared volatile, so every thread reads its latest value.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen. It is cleared by the dialog's OK
     * button or by cancelling, and onCreate uses it to choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so comparisons
     * with the no_track string and the saved state work without the view.
     */
    private String statusText;

    /**
     * Builds share text from a playlist item: the title, then album, artist and year in
     * parentheses, then the URI for remote items. With no title it falls back to the URI alone.
     * For example, title T with no album, artist R and year Y gives "T (R, Y)". The result always
     * passes through the listening_to format string, even when the built text is empty.
     */
    private String buildListeningToText(AudioItem item)
        {
        // Stays empty for a null item, or for an item with neither a title nor a URI.
        String listeningTo = "";

        if (item != null)
            {
            String titleText = item.title;
            if ((titleText != null) && (titleText.length() > 0))
                {
                String albumName = item.album;
                String artistName = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = ((albumName != null) && (albumName.length() > 0)) ? true : false;
                boolean hasArtist = ((artistName != null) && (artistName.length() > 0)) ? true : false;
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0)) ? true : false;
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays as it is.
                if (hasAlbum || hasArtist || hasShoutcast)
                    {
                    titleText += " (";
                    // The order is always album, artist, year, with a comma before each part
                    // except the first one present.
                    if (hasAlbum)
                        {
                        titleText += albumName;
                        if (hasArtist)
                            titleText += ", " + artistName;
                        if (hasShoutcast)
                            titleText += ", " + shoutcast;
                        }
                    else if (hasArtist)
                        {
                        titleText += artistName;
                        if (hasShoutcast)
                            titleText += ", " + shoutcast;
                        }
                    else if (hasShoutcast)
                        {
                        titleText += shoutcast;
                        }
                    titleText += ")";
                    }

                // Remote items also get a space and their URI appended.
                if (item.isRemote())
                    {
                    if (titleText.length() > 0)
                        {
                        titleText += " ";
                        }
                    titleText += item.uri;
                    }

                listeningTo = titleText;
                }
            else
                {
                // Without a title the URI alone is used, whether or not the item is remote.
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0))
                    listeningTo = item.uri;
                }
            }

        return getString(R.string.listening_to, listeningTo);
        }

    /**
     * Second step of setting a track as a system sound, reached once write settings are allowed,
     * which checks WRITE_EXTERNAL_STORAGE. When the permission is already granted, it sets the
     * sound at once. Otherwise it asks for it, first through a rationale dialog when the platform
     * says one should be shown, and the answer resumes in onRequestPermissionsResult.
     */
    private void checkWritePermissionAndSet(int type, int position)
        {
        // Stored before any check because the permission result callback receives only the request
        // code and must read the position from here.
        pendingType = type;
        pendingPosition = position;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                        {
                        // OK requests the permission. Cancel or any other button ends the request
                        // and puts the pending fields back at -1.
                        switch (whichButton)
                            {
                            case Dialog.BUTTON_POSITIVE:
                                {
                                // The menu type doubles as the request code, which lets
                                // onRequestPermissionsResult map RINGTONE_MENU_TYPE (1),
                                // NOTIFICATION_SOUND_MENU_TYPE (2) and ALARM_MENU_TYPE (3) back to
                                // a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio71271.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                return;
                                }
                            case Dialog.BUTTON_NEGATIVE:
                                {
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                                }
                            default:
                                {
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                                }
                            }
                        }
                    };

                // Cancelling the dialog without a button ends the request the same way as the
                // Cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public void onCancel(DialogInterface arg0)
                        {
                        pendingType = -1;
                        pendingPosition = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);
                }
            else
                {
                // No rationale is needed, so it asks directly, again using the menu type as the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
                }
            }
        else
            {
            // Permission already held: the menu type is mapped to a RingtoneManager type and set
            // now. Any other type, such as SHARE_TRACK_TYPE, does nothing.
            switch (type)
                {
                case RINGTONE_MENU_TYPE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_MENU_TYPE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_TYPE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
                }

            // Cleared here too, because this path finishes synchronously and no callback follows.
            pendingType = -1;
            pendingPosition = -1;
            }
        }

    /**
     * Asks Audio71271_PlaylistManager to load the saved list from Audio71271_playlist.json. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist. Callers pass a one-day max
     * age, or zero from onCreate while the track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs)
        {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.LOAD", null, this, Audio71271_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71271_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
        }

    /**
     * Fills the info dialog fields for an item and shows the dialog. The work is posted to
     * handler, so the dialog calls run on the handler's thread wherever this is called from.
     * Artist, album and year are cleared so onPrepareDialog hides those sections, and the scroll
     * offset restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
        {
        // Cleared first because the progress dialog's cancel listener acts only on a non-null
        // metadataTask, so it no longer cancels a finished fetch.
        metadataTask = null;
        pendingInfoItem = null;

        if (handler != null)
            {
            handler.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    // Removing the progress dialog instead of dismissing it makes onCreateDialog
                    // build a fresh one for the next request.
                    removeDialog(GETTING_INFO_DIALOG);

                    String shoutcast;
                    // With no metadata, or with the TrackMetadata.empty() instance compared by
                    // reference, only the item title is shown and there is no stream section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                        {
                        infoTitle = item.title;
                        shoutcast = "";
                        }
                    else
                        {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title after a blank
                        // line, since two line separators are inserted.
                        if (metadata.getStreamTitle().length() > 0)
                            infoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        else
                            infoTitle = item.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        shoutcast = getString(metadata.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this is true.
                    showingTrackInfo = true;
                    showDialog(SHOWING_INFO_DIALOG);

                    differsFromLastBadHtml(item.uri);
                    }
                });
            }
        }

    /**
     * Tints the shuffle button. SHUFFLE gets the active color. SEQUENTIAL and any other value get
     * the shuffle drawable with the inactive color, since default falls through to that case.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            {
            int tintColor;
            switch (shuffleMode)
                {
                case SHUFFLE:
                    tintColor = activeColor;
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * persists the mode under PLAYLIST_MODE and shows a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
        {
        if (playlist != null)
            {
            // Choosing SHUFFLE reshuffles the local list every time, even when it is already in
            // shuffle mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
            {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    {
                    // Skips shuffling the service's list when hasSameOrder reports that it already
                    // has the local list's order.
                    boolean alreadyShuffled = (playlist != null) && serviceList.hasSameOrder(playlist);
                    if (!alreadyShuffled)
                        serviceList.shuffle();
                    }
            }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // Stored by enum name. savedShuffleMode parses it back with valueOf, and
                // currentShuffleMode prefers it over the list's own mode. commit writes
                // synchronously before the toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
                }
            }

        if ((message != null) && (message.length() > 0))
            showToast(message);
        }

    /**
     * Picks the icon and tint per repeat mode. ALL_TRACKS gets the repeat icon in the active color
     * and ONE_TRACK the repeat-one icon in the active color. OFF and any other value get the
     * repeat icon in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
        {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            {
            int tintColor;
            switch (repeatMode)
                {
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }

    /**
     * Same pattern as setShuffleMode for repeat: the service, the local list and the icon all get
     * the mode. It is then saved under REPEAT_MODE, which currentRepeatMode prefers from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }

        if ((message != null) && (message.length() > 0))
            showToast(message);
        }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
        {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }

    /**
     * Pause shows only while the service is playing this activity's list. In every other case,
     * including playback of another list, the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
        {
        boolean showingPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
            }

        return;
        }

    /**
     * True only for a non-null value that differs from lastBadHtml. While lastBadHtml is null
     * every non-null value qualifies, and a null value never does.
     */
    private boolean differsFromLastBadHtml(String html)
        {
        if ((html != null) && !html.equals(lastBadHtml))
            return true;
        else
            return false;
        }

    /**
     * First step of setting a system sound when Settings.System.canWrite is false. A confirmation
     * dialog offers the system screen where the user lets this app modify system settings. The
     * result comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which goes on to
     * checkWritePermissionAndSet if access was granted.
     */
    private void requestWriteSettingsAndSet(int type, int position)
        {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
                {
                switch (whichButton)
                    {
                    case Dialog.BUTTON_POSITIVE:
                        {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's entry.
                        intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                        }
                    // Declining, or any other button, drops the pending request.
                    case Dialog.BUTTON_NEGATIVE:
                        {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                        }
                    default:
                        {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface arg0)
                {
                pendingType = -1;
                pendingPosition = -1;
                }
            };

        showConfirmDialog(message, listener, cancelListener);
        }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(String message)
        {
        if ((message != null) && (message.length() > 0))
            {
            // Created once with empty text; later calls only swap the text on the same toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
                {
                toast.setText(message);
                toast.show();
                }
            }
        }

    /**
     * Sets activeColor and inactiveColor and tints the player controls. A swatchTextColor of -1
     * means none was given: the active color then comes from the primary color of the theme's
     * toolbar_theme style, or stays unchanged when that attribute does not resolve. The inactive
     * color is derived from the active one through the same style, or equals it when the style is
     * missing.
     */
    private void applyToolbarTheme(int swatchTextColor)
        {
        // -1 is also the int form of opaque white (0xFFFFFFFF), so a white swatch takes this theme
        // path too.
        if (swatchTextColor == -1)
            {
            int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0)
                {
                int toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
                swatchTextColor = toolbarTextColor;
                activeColor = swatchTextColor;
                }
            }
        else
            activeColor = swatchTextColor;

        inactiveColor = activeColor;
        int toolbarStyleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0)
            {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), activeColor);
            }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch to the active tint when a mode is on.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);

        return;
        }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, after checks
     * that each end in a long toast on failure. External storage must be mounted, a playlist must
     * exist, the position must be valid and the track must not be a live stream. A ringtone also
     * needs isCellularPhone to be true.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType)
        {
        if (isExternalStorageMounted())
        {
        if (playlist != null)
            {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
                {
                if (item.type.isLiveStream())
                {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                // Notification and alarm sounds skip the phone check; only ringtones need it.
                if (isCellularPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                    // The service gets the item, the playlist's folder and the RingtoneManager
                    // type as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    }
                else
                    {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                }
            else
                {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        else
            {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
        }
        }

    private void setCurrentTotalTimeText(String timeText)
        {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
        }

    /**
     * Makes position the current track and asks the service to play it. The local index is set
     * even when the adapter has no item there or no service is bound; in that case nothing starts.
     */
    private void playTrackAt(int position)
        {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem != null)
            {
            if (audioService != null)
                {
                // The service switches to this activity's list before the play intent arrives, so
                // TRACK_INDEX refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                trackTitleView = null;

                // If the service is not bound yet, binding with the play intent leaves the UI
                // refresh to onServiceConnected; otherwise the UI is refreshed now.
                if (!serviceBound)
                    {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                else
                    {
                    refreshPlaybackUi();
                    }
                }
            }
        }

    private void setCurrentTimeText(String timeText)
        {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
        }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
        {
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int type)
        {
        int typeStringId;
        switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }

        return getString(typeStringId);
        }

    /**
     * Records the text in statusText before touching the view, so the status is kept even if the
     * title view is absent.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
        }

    /**
     * Asks Audio71271_PlaylistManager to rebuild the list from the track resource arrays and to
     * save it afterwards. A playlist is built from an expander carrying this activity's id,
     * source, current modes and owner class, and is handed over through the static
     * setCurrentPlaylist before the EXPAND intent starts. The refresh spinner starts here and
     * stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71271_PlaylistManager.class);
        // Unlike the fixed-list path in onCreate, this expander is not filled from the resources;
        // the array ids travel as intent extras instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio71271/playlist_496147_504518_71271";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio71271_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71271_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71271_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71271_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71271_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71271_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
        }

    /**
     * Creates the list adapter on the first call and afterwards hands it the current playlist,
     * then restores the saved scroll position. It also performs the launch auto-play once both a
     * playlist and a service exist.
     */
    private void refreshPlaylistAdapter()
        {
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
            {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71271);
            recyclerView.setAdapter(adapter);
            }
        else
            {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
            }

        restoreListScroll();

        if ((playlist != null) && (audioService != null))
            {
            if (autoPlayTrack >= 0)
                {
                boolean playlistUpdated = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as "stopped, or paused on a different
                // list". For example, a service paused on this same list is left alone, while a
                // stopped one plays the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !playlistUpdated)
                    playTrackAt(autoPlayTrack);
                // The flags are cleared whether or not playback started, so auto-play is tried at
                // most once.
                autoPlayTrack = -1;
                autoPlayPending = false;
                }
            else if (autoPlayPending)
                {
                // Without an explicit track, the same rule plays the first track.
                boolean playlistUpdated = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistUpdated)
                    playTrackAt(0);
                autoPlayPending = false;
                }
            }
        }

    /**
     * A named file holding the shuffle and repeat settings, separate from the activity's own
     * preferences that hold the list scroll position.
     */
    private SharedPreferences getPlayerPrefs()
        {
        SharedPreferences prefs = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
        }

    /**
     * savedRepeatMode returns null only when the preferences object is null. Otherwise the stored
     * value, or OFF when none is stored, wins over the playlist and the service.
     */
    private Playlist.RepeatMode currentRepeatMode()
        {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
            {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
            }

        return repeatMode;
        }

    /**
     * Same precedence as currentRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode currentShuffleMode()
        {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
            {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return shuffleMode;
        }

    private Playlist.RepeatMode savedRepeatMode()
        {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            // setRepeatMode stores the value with name(), and valueOf throws
            // IllegalArgumentException if the stored text is not a RepeatMode constant name.
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
            }

        return repeatMode;
        }

    private Playlist.ShuffleMode savedShuffleMode()
        {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
            {
            // Written by setShuffleMode with name(); valueOf throws IllegalArgumentException for
            // any text that is not a ShuffleMode constant name.
            String savedShuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
            }

        return shuffleMode;
        }

    /**
     * Scrolls to the index that saveListState stored, or to the top (0) when none is stored.
     */
    private void restoreListScroll()
        {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
            {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

    /**
     * Writes the list scroll index, plus the playlist's playback state name and current index,
     * into the activity's own preferences. Nothing is written while layoutManager does not exist.
     */
    private void saveListState()
        {
        // Save scroll position
        if (layoutManager != null)
            {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when a service reference exists and the activity's list matches the one the
     * service plays. Most playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        boolean playingCurrentPlaylist = false;

        if (audioService != null)
            {
            if ((playlist != null) && playlist.matches(audioService.getPlaylist()))
                playingCurrentPlaylist = true;
            }

        return playingCurrentPlaylist;
        }

    /**
     * Below API 23 there is no runtime check for the WRITE_SETTINGS grant, so this reports true.
     */
    private boolean canWriteSettings()
        {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
        }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone()
        {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean cellularPhone = ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) ? true : false;
        return cellularPhone;
        }

    private static boolean isExternalStorageMounted()
        {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

    /**
     * Expands the refresh item's action view. When the menu has not been built yet, it sets
     * startProgressWhenReady instead so onCreateOptionsMenu does it later.
     */
    private void startRefreshProgress()
        {
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            }
        else
            startProgressWhenReady = true;
        }

    /**
     * Also clears startProgressWhenReady, so a deferred start that has not happened yet is
     * dropped.
     */
    private void stopRefreshProgress()
        {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
        }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * plays this activity's list, it shows the position and duration and keeps a one-second
     * progress update going while playing. Otherwise it shows an idle state with no_track. Nothing
     * changes when the seek bar view is missing.
     */
    private void refreshPlaybackUi()
        {
        // Found again on each call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            {
            if ((audioService != null) && isPlayingCurrentPlaylist())
                {
                seekBar.setEnabled(true);

                // Set play or pause state
                if (audioService.hasTrack())
                    {
                    // Duration is the seek bar maximum, so progress values use the same units as
                    // getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or shows no_track, so an error
                    // text already shown stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position, and the bar and text then show zero.
                    if (currentPosition != -1)
                        {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                        }
                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    timeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setCurrentTotalTimeText(timeText);

                    if (audioService.isPlaying())
                        {
                        // Starts the progressRunnable cycle, which reposts itself every second
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                        // Only user drags act. A drag while another list plays moves the displayed
                        // time without seeking.
                        if (fromUser && (audioService != null))
                            {
                            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                            if (playingCurrentPlaylist)
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
                }

            // Set idle state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setCurrentTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTime();

            // Rows are redrawn for the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            }
        }

    /**
     * Hands the current list to Audio71271_PlaylistManager through its static field, then sends
     * SAVE so it is written to Audio71271_playlist.json.
     */
    private void savePlaylistToFile()
        {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.action.SAVE", null, this, Audio71271_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71271_playlist.json");
        Audio71271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Stops the blink and leaves the time visible, since the timer may have hidden it mid-cycle.
     * Does nothing while currentTimeView has not been looked up.
     */
    private void stopBlinkingTime()
        {
        if ((blinkTimer != null) && (currentTimeView != null))
            {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    // Only hands the loaded playlist to the service if the service is playing the same list
    private void syncServicePlaylist(Playlist newPlaylist)
        {
        // A null service or a null new list does nothing. If the service has no list of its own,
        // the new list is handed over without further checks.
        if ((audioService != null) && (newPlaylist != null))
            {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
                {
                Playlist.prepare();

                // Both callers assign newPlaylist to playlist first, so this compares the service
                // list with the new one. An equal list skips the index sync but still takes the
                // service state.
                if (!serviceList.isEqualTo(playlist))
                    {
                    if (!serviceList.matches(newPlaylist))
                        return;

                    // Make new playlist's track selection sync up with the service one
                    int serviceTrack = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when its item at that index is the
                    // item the service reports as current. Otherwise the item is searched in the
                    // new list, first by item and then by URI. Example: service index 2 holding
                    // the current item sets the new list's index to 2.
                    if ((serviceTrack == -1) ||
                            !AudioItem.areSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem()))
                        {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                            {
                            serviceTrack = newPlaylist.indexOf(serviceItem);
                            if (serviceTrack == -1)
                                serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        else
                            serviceTrack = -1;
                        }

                    // An index that is not valid for the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrack))
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
                }

            // Reached when the service list equals or matches the new one, and when the service
            // has no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
            }
        }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored; any other tap
     * plays that row.
     */
    @Override
    public void onItemClick(int position)
        {
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        }

    /**
     * Adds per-track context entries. Each MenuItem carries the menu type as its group id and the
     * track position as its item id, which onContextItemSelected reads back. Nothing is added for
     * an invalid position, the info entry needs a non-null item, and the ringtone entry needs
     * isCellularPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
        {
        if ((playlist != null) && playlist.isValidIndex(position))
            {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
                {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(GET_TRACK_INFO_TRACK_TYPE, position, 0, R.string.audio_context_menu_track_info);
                }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isCellularPhone())
                {
                menu.add(RINGTONE_MENU_TYPE, position, 0, R.string.audio_context_menu_ringtone);
                }
            if (notificationEnabled)
                {
                menu.add(NOTIFICATION_SOUND_MENU_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
                }
            if (alarmEnabled)
                {
                menu.add(ALARM_MENU_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
                }
            if (shareEnabled)
                {
                menu.add(SHARE_TRACK_TYPE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio71271_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
        final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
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

    /**
     * Decided by the shared static parentChecker.
     */
    @Override
    protected boolean isParentReachable()
        {
        return parentChecker.isReachable(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here. The decision rests on asking canWriteSettings
     * again, not on resultCode: with access, a still-pending request continues to the storage
     * permission check; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        switch (requestCode)
            {
            case REQUEST_WRITE_SETTINGS:
            {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings)
                {
                // Both fields must still be set; a dialog cancelled in the meantime leaves them at
                // -1.
                if ((pendingType != -1) && (pendingPosition != -1))
                    checkWritePermissionAndSet(pendingType, pendingPosition);
                }
            else
                {
                pendingType = -1;
                pendingPosition = -1;
                }
            break;
            }
            default:
            break;
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only while it plays this list, and otherwise
     * just move the local selection. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
        {
        if (view == null)
            return;

        int viewId = view.getId();

        if (viewId == R.id.play)
            {
            if (audioService != null)
                {
                // Play first makes the service use this list, then starts at the list's current
                // index, or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                }
            }
        else if (viewId == R.id.pause)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                }
            }
        else if (viewId == R.id.stop)
            {
            if (audioService != null)
                {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                }
            }
        else if (viewId == R.id.prev)
            {
            // While the service plays another list, previous and next only move the local
            // selection and redraw the rows.
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist)
                {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                }
            else
                {
                if (playlist != null)
                    {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if (viewId == R.id.next)
            {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (playingCurrentPlaylist)
                {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                }
            else
                {
                if (playlist != null)
                    {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        else if (viewId == R.id.indicator_shuffle)
            {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            else
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
        else if (viewId == R.id.indicator_repeat)
            {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is saved and
            // shown as a toast.
            Playlist.RepeatMode repeatMode = currentRepeatMode();
            switch (repeatMode)
                {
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

    /**
     * Handles context menu picks, with the track position in the item id and the menu type in the
     * group id. Position -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when its checks keep it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();

        switch (type)
            {
            // For a remote, non-live track, playback goes through the cache. A PendingIntent for
            // the AudioService PLAY action is handed to the cache download, either directly or
            // inside a DOWNLOAD intent with AUTOPLAY true.
            case PLAY_TRACK_TYPE:
                {
                if (playlist != null)
                    {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isRemote() && !track.type.isLiveStream())
                        {
                        // A fresh IdGenerator value as request code keeps this PendingIntent
                        // separate from others built from similar intents, since PendingIntent
                        // matching ignores extras.
                        int notificationId = IdGenerator.next();
                        Playlist originalPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent audioIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                        if (originalPlaylist != null)
                            audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", originalPlaylist.id);
                        audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71271_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty())
                            audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", trackTitle);
                        // The play intent also carries a PendingIntent that reloads
                        // Audio71271_playlist.json through the playlist manager.
                        Intent playlistLoadIntent = Audio71271_PlaylistManager.newLoadIntent(this, "Audio71271_playlist.json");
                        PendingIntent playlistLoadPendingServiceIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        audioIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingServiceIntent);
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this, notificationId, audioIntent, 0);
                        if (pendingServiceIntent != null)
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.download(track.uri, false, true, pendingServiceIntent);
                                }
                            else
                                {
                                Intent serviceIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                                startService(serviceIntent);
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
            // Both play-selected types behave like a row tap.
            case PLAY_SELECTED_TYPE:
            case PLAY_SELECTED_ALT_TYPE:
                {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
                }
            // Pause, like stop below, acts only when the service plays this list and the position
            // is its current track; otherwise nothing is sent.
            case PAUSE_TRACK_TYPE:
                {
                boolean handledPause = false;
                if (audioService != null)
                    {
                    if ((playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                        handledPause = true;
                        }
                    }

                if (handledPause)
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }
            case STOP_TRACK_TYPE:
                {
                boolean handledStop = false;
                if (audioService != null)
                    {
                    if ((playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        {
                        handledStop = true;
                        }
                    }

                if (handledStop)
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                break;
                }
            // Restart seeks to 0 when the track is current in the playing list, and resets the
            // track's cache progress to 0 whenever a cache service is bound. The rows are redrawn
            // after either step.
            case RESTART_TRACK_TYPE:
                {
                if ((audioService != null) && (playlist != null))
                    {
                    boolean handledResume = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean handledResetCacheState = false;

                    if (handledResume)
                        {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            {
                            String fromUriString = playlist.getUri(position);
                            audioCacheService.setProgress2(fromUriString, 0);
                            }
                        handledResetCacheState = true;
                        }
                    else if (audioCacheService != null)
                        {
                        String fromUriString = playlist.getUri(position);
                        audioCacheService.setProgress2(fromUriString, 0);
                        handledResetCacheState = true;
                        }

                    if (handledResetCacheState)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;
                }
            // Only remote, non-live tracks are downloaded. Without a bound cache service the
            // request goes out as a DOWNLOAD intent with AUTOPLAY false.
            case DOWNLOAD_FOR_CACHE_TYPE:
                {
                if ((playlist != null))
                    {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isRemote() && !track.type.isLiveStream())
                        {
                        if (audioCacheService == null)
                            {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        else
                            {
                            audioCacheService.downloadSimple(track.uri);
                            }
                        }
                    }
                break;
                }
            // Removal applies to any track. Without a bound cache service it becomes a DELETE
            // intent.
            case REMOVE_FROM_CACHE_TYPE:
                {
                if (playlist != null)
                    {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                        {
                        if (audioCacheService == null)
                            {
                            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", track.uri);
                            startService(intent);
                            }
                        else
                            {
                            audioCacheService.delete(track.uri);
                            }
                        }
                    }
                break;
                }
            // Cancelling needs the bound cache service; without it the pick does nothing.
            case CANCEL_DOWNLOAD_TYPE:
                {
                if ((playlist != null) && (audioCacheService != null))
                    {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                        audioCacheService.cancelDownload(track.uri);
                    }
                break;
                }
            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog for GETTING_INFO_DIALOG.
            case GET_TRACK_INFO_TRACK_TYPE:
                {
                if (playlist != null)
                    {
                    AudioItem audioItem = null;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
                        pendingInfoItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                break;
                }
            case SHARE_TRACK_TYPE:
            case ALARM_MENU_TYPE:
            case RINGTONE_MENU_TYPE:
            case NOTIFICATION_SOUND_MENU_TYPE:
                {
                // Picks the enabled flag for the chosen type: ringtone, alarm or notification,
                // with share as the remaining case.
                if (((type == RINGTONE_MENU_TYPE) ?
                        ringtoneEnabled :
                        ((type == ALARM_MENU_TYPE) ?
                                alarmEnabled :
                                ((type == NOTIFICATION_SOUND_MENU_TYPE) ?
                                        notificationEnabled :
                                        shareEnabled))))
                {
                // Sharing sends the buildListeningToText result as plain text through ACTION_SEND,
                // or the app name in the listening_to format when that text is empty.
                if (type == SHARE_TRACK_TYPE)
                {
                Intent intent = null;

                if (playlist != null)
                {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                String listeningTo = buildListeningToText(selectedItem);
                if (listeningTo.length() == 0)
                {
                String appName = AppInfo.getAppName(this, appNameResId);
                listeningTo = getString(R.string.listening_to, appName);
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                }
                else
                Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                startActivity(intent);
                }
                else
                {
                // System sounds need two grants in order: write settings first through
                // requestWriteSettingsAndSet, then storage through checkWritePermissionAndSet,
                // which finally calls setAsRingtoneOrSound.
                if (canWriteSettings())
                {
                checkWritePermissionAndSet(type, position);
                }
                else
                {
                requestWriteSettingsAndSet(type, position);
                }
                }
                }
                break;
                }
            default:
                {
                return super.onContextItemSelected(item);
                }
            }

        return true;
        }

    /**
     * Builds the screen, restores rotation state and decides how the playlist is obtained. The
     * order matters: views exist before the saved status text is applied through setTrackTitle,
     * and the auto-play flags are set before any playlist path can call refreshPlaylistAdapter,
     * which consumes them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71271_activity_title);

        // The controls row comes from a ViewStub that is given the music_controls layout and
        // inflated here, before the buttons are looked up.
        ViewStub playerControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsViewStub != null)
            {
            playerControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id. onToolbarSwatchReady later looks up R.id.music_controls and casts it to
            // LinearLayout.
            playerControlsViewStub.setInflatedId(View.NO_ID);
            if (playerControlsViewStub.inflate() == null)
                playerControlsViewStub.setVisibility(View.GONE);
            }

        // Every control button shares this activity as its click listener; onClick tells them
        // apart by id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that content changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as not filled yet. It is passed to AppInfo.getAppName for the share
        // fallback text.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean showingTrackInfoOrientationChange = false;
        if (savedInstanceState != null)
            {
            // A pending metadata fetch counts like a showing dialog here, so the playlist load
            // below uses a zero max age.
            showingTrackInfoOrientationChange = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoOrientationChange;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                showingTrackInfoOrientationChange = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restoring the last status text puts the previous title back before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

        boolean launchedFromTrackNotification = false;
        Intent intent = getIntent();
        if (intent != null)
            {
            // Only a fresh start takes the AutoPlayTrack extra, so a rotation does not auto-play
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            launchedFromTrackNotification = intent.getBooleanExtra("fromNotification", false);
            }

        // A fresh launch not marked fromNotification plays the first track when no track was named
        // and the service is stopped, or paused on another list.
        autoPlayPending = ((savedInstanceState == null) && !launchedFromTrackNotification) ? true : false;

        // Unless the manager service is already loading or expanding, an expandable list is loaded
        // or expanded by it. A fixed list is built from the resource arrays at once.
        boolean playlistExists = Audio71271_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistExists)
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71271_track_types, R.array.Audio71271_track_files);
            if (playlistExpandable)
                {
                needRefreshAction = true;
                // One day normally, zero when the info dialog is showing or its metadata is being
                // fetched.
                long maxAgeMillisecs = (!showingTrackInfo && !showingTrackInfoOrientationChange) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillisecs);
                }
            else
                {
                // audioService is still null here because binding starts in onStart, so
                // refreshPlaylistAdapter only fills the list and the auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio71271/playlist_496147_504518_71271";
                expander = expander.fromResources(this, R.array.Audio71271_track_files, R.array.Audio71271_track_titles, R.array.Audio71271_track_descriptions, R.array.Audio71271_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
                }
        }
        else
        {
        // The manager already holds the list. On a fresh start the expandable flag still has to be
        // computed for the refresh action.
        if (savedInstanceState == null)
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71271_track_types, R.array.Audio71271_track_files);
            needRefreshAction = playlistExpandable;
            }
        // An expansion already under way shows the spinner, deferred until the menu exists.
        if (Audio71271_PlaylistManager.isExpanding(this))
            startRefreshProgress();
        }

        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContentLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initial tint from the theme; onToolbarSwatchReady may tint again with a swatch color.
        applyToolbarTheme(-1);
        }

    /**
     * Builds the two dialogs of the track info flow; onPrepareDialog fills them each time
     * showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog = null;

        switch (id)
        {
        case SHOWING_INFO_DIALOG:
        {
        LayoutInflater inflater = LayoutInflater.from(Audio71271.this);
        // Kept in infoDialogView so onPrepareDialog and onSaveInstanceState can reach its text
        // views and scroll view.
        infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_context_menu_track_info)
        .setView(infoDialogView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        showingTrackInfo = false;
        }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        public void onCancel(DialogInterface dialog)
        {
        showingTrackInfo = false;
        }
        });

        dialog = builder.create();
        break;
        }
        // Indeterminate progress shown while metadata loads. Cancelling it cancels the running
        // task and removes the dialog; with no task set, pendingInfoItem is left as it is.
        case GETTING_INFO_DIALOG:
            {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                public void onCancel(DialogInterface dialog)
                    {
                    if (metadataTask != null)
                        {
                        metadataTask.cancel(true);

                        metadataTask = null;
                        pendingInfoItem = null;
                        removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });

            dialog = progressDialog;
            break;
            }
        default:
        {
        dialog = super.onCreateDialog(id);
        }
        }

        return dialog;
        }

    /**
     * Keeps the share action always visible when enabled, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
            {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
                {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                    {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        }

    /**
     * Cancels any metadata fetch with interruption allowed, drops the pending item and the service
     * reference, and stops the blink before the superclass tears down.
     */
    @Override
    public void onDestroy()
        {
        if (metadataTask != null)
            {
            metadataTask.cancel(true);
            metadataTask = null;
            }
        pendingInfoItem = null;
        audioService = null;
        stopBlinkingTime();
        super.onDestroy();
        }

    /**
     * Handles toolbar and overflow items. An item left unhandled also goes to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled = false;

        switch (item.getItemId())
            {
            // handled stays false for both shuffle items, so the superclass still receives them
            // after the mode changes.
            case R.id.shuffle_mode_off:
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                }
            case R.id.shuffle_mode_on:
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                }
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    }
                break;
                }
            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    }
                break;
                }
            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    }
                break;
                }
            // Share text prefers what the service is playing: its now-playing text unless that is
            // no_track, plus the URI for a remote item. Without a service track it uses the list's
            // current item, and as a last resort the app name.
            case R.id.share:
                {
                String listeningTo = "";

                if ((audioService != null) && audioService.hasTrack())
                    {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        {
                        listeningTo = getString(R.string.listening_to, title);
                        }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.isRemote())
                        {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += selectedItem.uri;
                        }
                    }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    listeningTo = buildListeningToText(selectedItem);
                    }
                if (listeningTo.length() == 0)
                    {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    listeningTo = getString(R.string.listening_to, appName);
                    }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;
                }
            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    }
                handled = true;
                break;
                }
            // Only shows the no_current_track toast; the list does not scroll.
            case R.id.goto_current_track:
                {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                }
            // Saves the scroll position first because the expanded list reaches
            // refreshPlaylistAdapter later, and restoreListScroll reads that position back.
            case R.id.refresh:
                {
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
                }
            default:
                break;
            }

        return handled || super.onOptionsItemSelected(item);
        }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
        {
        super.onPause();

        saveListState();

        retainingInstance = false;
        }

    /**
     * Runs before each showing of a managed dialog. For SHOWING_INFO_DIALOG it fills the info view
     * from the info fields and hides a section's heading, line and text when its value is empty.
     * For GETTING_INFO_DIALOG it starts the metadata fetch for pendingInfoItem, and its error and
     * skip paths call showTrackInfo directly.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        if (id == SHOWING_INFO_DIALOG)
            {
            if (showingTrackInfo && (infoDialogView != null))
                {
                TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText((infoTitle == null) || (infoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : infoTitle);

                View artistLayout = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if ((infoArtist == null) || (infoArtist.length() <= 0))
                    {
                    if (artistLayout != null)
                        artistLayout.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (artistLayout != null)
                        artistLayout.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                        {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                        }
                    }

                View albumLayout = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if ((infoAlbum == null) || (infoAlbum.length() <= 0))
                    {
                    if (albumLayout != null)
                        albumLayout.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (albumLayout != null)
                        albumLayout.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                        {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                        }
                    }

                View yearLayout = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if ((infoYear == null) || (infoYear.length() <= 0))
                    {
                    if (yearLayout != null)
                        yearLayout.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (yearLayout != null)
                        yearLayout.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                        {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                        }
                    }

                View shoutcastLayout = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast == null) || (infoShoutcast.length() <= 0))
                    {
                    if (shoutcastLayout != null)
                        shoutcastLayout.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (shoutcastLayout != null)
                        shoutcastLayout.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                        {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                View descriptionLayout = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if ((infoDescription == null) || (infoDescription.length() <= 0))
                    {
                    if (descriptionLayout != null)
                        descriptionLayout.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (descriptionLayout != null)
                        {
                        descriptionLayout.setVisibility(View.VISIBLE);
                        }
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                        {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog has laid out its
                        // content, restoring the offset saved across rotation.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                }
            }
        else if (id == GETTING_INFO_DIALOG)
            {
            final AudioItem item = pendingInfoItem;
            if (item != null)
                {
                // Live streams are queried with StreamInfoTask unless their URI equals
                // lastBadHtml, in which case the info shows without stream data.
                if (item.type.isLiveStream())
                    {
                    if (differsFromLastBadHtml(item.uri))
                        {
                        pendingInfoItem = item;
                        StreamInfoTask.TrackListener callback = new TrackLoadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                else
                    {
                    pendingInfoItem = item;
                    TrackInfoCallback trackInfoCallback = new Audio71271TrackInfoReceiver(this, item);

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set: folder f and URI a.mp3 give f/a.mp3.
                    if (item.isAsset())
                        {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                        metadataTask = assetMetadataTask;
                        try
                            {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor assetInfo = getAssets().openFd(filename);
                            assetMetadataTask.execute(assetInfo);
                            }
                        catch (IOException e)
                            {
                            // An asset that cannot be opened still gets the dialog, with only the
                            // item's own title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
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
                    else
                        {
                        // Other tracks go to FileMetadataTask by URI.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(trackInfoCallback);
                        metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed. Posting delays this until the current dialog call has returned.
                if (handler != null)
                    handler.post(new Runnable()
                        {
                        @Override
                        public void run()
                            {
                            removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                }
            }
        }

    /**
     * Checks the submenu entries for the current shuffle and repeat modes, read with the same
     * preference-first rule as the buttons; anything but ONE_TRACK or ALL_TRACKS checks the off
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
            {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null)
                {
                MenuItem subItem;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
                }
            }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
            {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null)
                {
                MenuItem subItem;
                int repeatModeId;

                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                switch (currentRepeatMode)
                    {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                    }
                subItem = submenu.findItem(repeatModeId);
                if (subItem != null)
                    subItem.setChecked(true);
                }
            }
        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Maps the request code, which is the menu type, back to a RingtoneManager type and sets the
     * pending track when the first result is a grant. The pending fields are cleared afterwards on
     * every path, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
        {
        switch (requestCode)
            {
            case RINGTONE_MENU_TYPE:
            {
            // An empty result array, as for an interrupted request, counts as denied.
            boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted)
                {
                setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

            break;
            }
            case NOTIFICATION_SOUND_MENU_TYPE:
            {
            boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted)
                {
                setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

            break;
            }
            case ALARM_MENU_TYPE:
            {
            boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (permissionGranted)
                {
                setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

            break;
            }
            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
            }

        pendingType = -1;
        pendingPosition = -1;
        }

    /**
     * Coming back from the stopped state, an expandable list is refreshed according to the
     * manager's saved status: EXPANDED expands again and SAVED reloads with a one-day max age.
     * Other statuses leave the list alone.
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable)
            {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio71271_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * Saves the info dialog and menu state for onCreate to restore. The scroll offset is read from
     * the live dialog and written only while the dialog is showing; onCreate reads 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
            {
            if (infoDialogView != null)
                {
                View scrollView = (View)infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null)
                    {
                    int y = scrollView.getScrollY();
                    infoScrollY = y;
                    outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
                    }
                }
            }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
        }

    /**
     * Binds to AudioService unless already bound or binding, registers the three local receivers
     * once each, and refreshes the controls. When no service reference exists yet, the refresh
     * shows the idle state and onServiceConnected refreshes again.
     */
    @Override
    public void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
            {
            bindRequested = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        if (audioServiceReceiver == null)
            {
            IntentFilter audioFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }

        if (setRingtoneReceiver == null)
            {
            IntentFilter ringtoneFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }

        if (playlistManagerReceiver == null)
            {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }

        refreshPlaybackUi();
        }

    /**
     * Runs the reverse of onStart: after an expandable list is saved unless the manager is busy
     * saving or expanding, it cancels the cache sync, unbinds, unregisters the receivers and
     * collapses the refresh spinner.
     */
    @Override
    public void onStop()
        {
        super.onStop();

        // Save playlist if needed
        if (playlistExpandable && !Audio71271_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null)
            {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        if (serviceBound)
            {
            // Clearing bindRequested along with serviceBound lets the next onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            }

        if (audioServiceReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if (setRingtoneReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
            }

        if (playlistManagerReceiver != null)
            {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
            }

        // The view references are dropped so later calls look the views up fresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        }

    /**
     * Applies a toolbar palette: titleTextColor becomes the controls background unless it is -1,
     * and toolbarSwatchTextColor goes to applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int toolbarSwatchTextColor)
        {
        if (titleTextColor != -1)
            {
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            }

        applyToolbarTheme(toolbarSwatchTextColor);
        }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

    /**
     * Binding callbacks for AudioService. On connect it takes the service from the binder,
     * refreshes the controls, starts the blink if the service is paused on this list, reconciles
     * the two playlists, carries out any pending launch auto-play and redraws the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder)
            {
            // The binder carries a reference to the running service in serviceRef.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;

            refreshPlaybackUi();

            // Blink the time display if the service is paused on this playlist
            if (audioService != null)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            if ((playlist != null) && (audioService != null))
                {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list keeps it. When that list matches, the activity
                // adopts the very same list object, so both share one list and one current index;
                // a non-matching list is left alone. A service with no list, or an empty one, is
                // given the activity's list instead.
                if ((serviceList != null) && (serviceList.size() != 0))
                    {
                    boolean playlistUpdated = playlist.matches(serviceList);
                    if (playlistUpdated)
                        {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter)adapter).setPlaylist(serviceList);
                        }
                    }
                else
                    {
                    // Make the audio service use the main app playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    }

                // As in refreshPlaylistAdapter, this path auto-plays only when the service is
                // stopped, or paused on a different list. Whichever of the two callbacks first sees
                // both a playlist and a service consumes the auto-play flags.
                boolean playlistUpdated = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistUpdated;
                if (autoPlayTrack >= 0)
                    {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    }
                else if (autoPlayPending)
                    {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                    }
                }

            // The icons are redrawn last because, without stored preferences, the modes may now
            // come from the service.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
            {
            serviceBound = false;
            }
        };

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String intentAction = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!playingCurrentPlaylist)
                return;

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(intentAction))
                {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState)
                    {
                    // Preparing already shows the pause button and a zero position before playback
                    // actually starts.
                    case Preparing:
                        {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                        }

                    case Stopped:
                        {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        // Stopped blanks the title unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                        }
                    case Playing:
                        {
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                        }
                    // Paused keeps the position on screen and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                    }

                // Every state change also redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                // Position updates are dropped while the seek bar field is null.
                if (seekBar != null)
                    {
                    int seekPosition = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                String nowPlayingText = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, a stopped service with a title already
                // showing gets a blank title instead of the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else
                    {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                        nowPlayingText = "";
                        }
                    }
                setTrackTitle(nowPlayingText);
                }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(intentAction))
                {
                // An error replaces the title text, and refreshPlaybackUi then leaves it in place
                // because it is not no_track.
                String error = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
                }
            }
        }

    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String intentAction = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(intentAction))
                {
                }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(intentAction))
                {
                }
            }
        }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list and
     * is synced with the service, a failed load starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String intentAction = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
                {
                // Computed against the old list before it is replaced. It is true when a service
                // exists and either has no list or plays a list matching the old one, in which
                // case the service follows the new list.
                boolean playlistUpdated = audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio71271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    // The new list takes the current preference modes, overriding the modes it was
                    // loaded with.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Unlike the expanded branch, a loaded list is written back to
                    // Audio71271_playlist.json at once, and the controls are refreshed afterwards.
                    savePlaylistToFile();

                    // This hand-over happens even when syncServicePlaylist returned early because
                    // the service list matched neither.
                    if (playlistUpdated)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }

                    refreshPlaybackUi();

                    if (audioService != null)
                        {
                        boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                        if (playingCurrentPlaylist)
                            {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
                {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
                }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
                {
                boolean playlistUpdated = audioService != null && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio71271_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (playlistUpdated)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        }
                    }

                // The spinner stops even when the manager returned no list.
                stopRefreshProgress();
                }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
                {
                }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71271.PlaylistManager.broadcast.ERROR".equals(intentAction))
                {
                String status = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if (status != null)
                    {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
                        stopRefreshProgress();
                    }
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
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with the service. It clears the downloaded mark when caching is off or the file is gone,
     * settles entries in DOWNLOADED state and starts queued auto-downloads. With a service, it
     * also marks the playing track as playing, streaming or paused and sets other playing entries
     * to stopped. It reads everything through activity, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Audio71271 activity;

        @Override
        protected final Object doInBackground(Object[] params)
            {
            boolean cacheDataChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
                {
                if (activity.playlist != null)
                    {
                    }
                }
            else
                {
                boolean cacheSave = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int trackCount = 0;
                AudioItem playingItem = null;
                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another list playing, AudioItem.empty() is compared instead of the
                    // service's item, so no track is treated as the playing one.
                    playingItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                        {
                        // Checked for each track, so a cancel from onStop ends the loop between
                        // tracks.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String key = item.uri;
                            boolean playableItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(key))
                                {
                                CacheItem cache = activity.audioCacheService.getItem(key);
                                // A downloaded entry keeps its mark only if caching is on and its
                                // named file exists. For example, with caching off every
                                // downloaded entry is unmarked.
                                if (cache.downloaded)
                                    {
                                    boolean saveCache = false;
                                    if (cacheSave && (activity.audioCacheService != null) &&
                                            (cache.fileName != null) && (cache.fileName.length() > 0))
                                            {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cache.fileName));
                                            if (cacheFile.exists())
                                                    {
                                                    saveCache = true;
                                                    }
                                            }
                                    if (!saveCache)
                                        {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        cacheDataChanged = true;
                                        }
                                    }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    // An entry in DOWNLOADED state without the mark is marked
                                    // downloaded when caching is on and its file exists, and is
                                    // otherwise reset to NONE. Either way the list needs a redraw.
                                    boolean saveCache = false;
                                    if (cacheSave && (activity.audioCacheService != null) &&
                                            (cache.fileName != null) && (cache.fileName.length() > 0))
                                            {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cache.fileName));
                                            if (cacheFile.exists())
                                                    {
                                                    saveCache = true;
                                                    }
                                            }
                                    if (saveCache)
                                        {
                                        activity.audioCacheService.setDownloaded(key, true);
                                        }
                                    else
                                        {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    cacheDataChanged = true;
                                    }
                                CacheItem.CacheState cacheState = cache.state;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading; this alone does not count as a data change.
                                if (autoDownload &&
                                        (cacheState == CacheItem.CacheState.QUEUED))
                                    {
                                    boolean remote = item.isRemote();
                                    if (remote && !item.type.isLiveStream())
                                        {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                        }
                                    }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track in this list.
                                    if (!playingCurrentPlaylist || !playableItem)
                                        {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        cacheDataChanged = true;
                                        }
                                    }
                                }

                                // The service's current track in this list gets its live status
                                // whether or not the cache held an entry for it. A service that is
                                // neither playing nor paused leaves the entry unchanged.
                                if (playingCurrentPlaylist && playableItem)
                                    {
                                    if (activity.audioService.isPlaying())
                                        {
                                        if (activity.audioService.isStreaming())
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        else
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        cacheDataChanged = true;
                                        }
                                    else if (activity.audioService.isPaused())
                                        {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        cacheDataChanged = true;
                                        }
                                    }
                                }
                            }
                }
                else
                {
                    // Without a service only the downloaded-state reconciliation runs.
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                        {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String key = item.uri;
                            if (activity.audioCacheService.contains(key))
                                {
                                CacheItem cache = activity.audioCacheService.getItem(key);
                                if (cache.downloaded)
                                    {
                                    boolean saveCache = false;
                                    if (cacheSave && (activity.audioCacheService != null) &&
                                            (cache.fileName != null) && (cache.fileName.length() > 0))
                                            {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cache.fileName));
                                            if (cacheFile.exists())
                                                    {
                                                    saveCache = true;
                                                    }
                                            }
                                    if (!saveCache)
                                        {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        cacheDataChanged = true;
                                        }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    boolean saveCache = false;
                                    if (cacheSave && (activity.audioCacheService != null) &&
                                            (cache.fileName != null) && (cache.fileName.length() > 0))
                                            {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cache.fileName));
                                            if (cacheFile.exists())
                                                    {
                                                    saveCache = true;
                                                    }
                                            }
                                    if (saveCache)
                                        {
                                        activity.audioCacheService.setDownloaded(key, true);
                                        }
                                    else
                                        {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                    cacheDataChanged = true;
                                    }
                                }
                            }
                        }
                }
                }

            return cacheDataChanged;
            }

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final void onPostExecute(Object result)
            {
            // The Boolean from doInBackground. A cancelled task or an unchanged cache leaves the
            // list as it is.
            boolean cacheDataChanged = (Boolean)result;
            if (!isCancelled() && cacheDataChanged)
                {
                if (activity.recyclerView != null)
                    {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3 that the menu types supply.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Intent extra naming the track to auto-play on a fresh launch.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Context menu group ids; the first three also serve as permission request codes
    private static final int RINGTONE_MENU_TYPE = 1;
    private static final int NOTIFICATION_SOUND_MENU_TYPE = 2;
    private static final int ALARM_MENU_TYPE = 3;
    private static final int SHARE_TRACK_TYPE = 4;
    private static final int GET_TRACK_INFO_TRACK_TYPE = 6;
    /**
     * Group ids from 11 up drive playback and cache actions in onContextItemSelected.
     */
    private static final int PLAY_TRACK_TYPE = 11;
    private static final int DOWNLOAD_FOR_CACHE_TYPE = 12;
    private static final int CANCEL_DOWNLOAD_TYPE = 13;
    private static final int PLAY_SELECTED_TYPE = 14;
    private static final int PLAY_SELECTED_ALT_TYPE = 15;
    private static final int PAUSE_TRACK_TYPE = 16;
    private static final int STOP_TRACK_TYPE = 17;
    private static final int RESTART_TRACK_TYPE = 18;
    private static final int REMOVE_FROM_CACHE_TYPE = 19;

    /**
     * Ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog. They share numbers
     * with menu types but are only compared with other dialog ids.
     */
    private static final int GETTING_INFO_DIALOG = 3;
    private static final int SHOWING_INFO_DIALOG = 2;

    /**
     * Callbacks for the cache service binding. On connect it loads audio_cache.dat and then calls
     * mergeAndDelete with Audio71271_cache.dat, in that order. On disconnect it clears the bound
     * flag and the session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder)
            {
            // From here on, cache actions in onContextItemSelected call this service directly
            // instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();

            cacheBound = true;

            audioCacheService.load("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio71271_cache.dat");
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
            {
            cacheBound = false;
            cacheSession = null;
            }
        };
    /**
     * Each tick flips the current time between visible and invisible to make the paused blink; the
     * tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
        @Override
        public void run()
            {
            if (currentTimeView != null)
                {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
                }
            }
        });
    /**
     * Advances the seek bar and the time text from the service's position, then reposts itself
     * after 1000 ms while the service is playing. A missing service or seek bar ends the cycle.
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            if (audioService == null)
                return;

            if (seekBar != null)
                {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1)
                    {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                else
                    {
                    // A -1 position is handed to the seek bar, which clamps progress to its range,
                    // so the bar shows 0 like the text.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                    }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }

        };
    }
