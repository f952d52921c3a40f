/*
 * Shows a list of audio tracks, plays them through a bound AudioService and mirrors the service's
 * state in the play, pause, seek bar and title controls; a long press on a track offers track
 * info, sharing, caching and setting the track as a system sound. The playlist is built at once
 * from resource arrays, or, when those need expanding, it is requested from
 * Audio71217_PlaylistManager, whose answers arrive as local broadcasts that swap in the playlist
 * and merge it into the service. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters. Shuffle and repeat modes live in shared preferences, and pending
 * fields carry permission and track-info requests across dialogs and callbacks.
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

public class Audio71217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // ------------------------------------------------------------------------

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ------------------------------------------------------------------------

    private static boolean defaultEnabled = true;
    /**
     * Each of these four flags is tested twice: once in onCreateItemContextMenu when the entry is
     * added, and again in onContextItemSelected before acting. Clearing one therefore both hides
     * its menu entry and turns a selection of it into a no-op.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Read only by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, and
     * false removes the item from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Set in onCreate. refreshList returns early while it is null, and the adapter it holds is
     * created on the first refreshList call.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field, so repeated start/stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True from onServiceConnected until onStop unbinds; onServiceDisconnected also clears it.
     */
    private boolean audioServiceBound = false;
    /**
     * Set whenever bindService is called and cleared in onStop together with audioServiceBound.
     * While either flag is true, onStart does not bind again, so a bind that is still in flight is
     * not duplicated.
     */
    private boolean audioServiceStarting = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Control paths check it
     * for null before use, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. While it is null, the caching actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent, and actions
     * that need the live service, such as cancelling a download, do nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * These view references are looked up lazily on first use. onStop nulls trackTitleView and
     * seekBar, and playTrackAt nulls trackTitleView, so the next access finds the view again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * One Toast is created and reused by showToast, so a new message replaces the text of the one
     * already on screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it survives recreation
     * through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Whichever of refreshList
     * and onServiceConnected first sees both a playlist and the service consumes it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingForConfigChange;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * ignored after recreation and takes precedence over autoPlayPending, which would start track
     * 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist is expandable and is carried through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshAction ran before the options menu existed, so that
     * onCreateOptionsMenu can expand the refresh item once it has found it.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has no refresh item, so showRefreshAction and hideRefreshAction test
     * this field instead of the menu.
     */
    private MenuItem refreshMenuItem;

    // ------------------------------------------------------------------------

    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. Both share
     * paths fall back to it when no track text can be built.
     */
    int fallbackNameRes = -1;

    // ------------------------------------------------------------------------

    private final Handler mainHandler = new Handler();

    // ------------------------------------------------------------------------

    private int activeColor = -536870913;
    /**
     * Starting values only. applyThemeColors overwrites activeColor from the toolbar theme or from
     * the swatch text color, and derives inactiveColor from it.
     */
    private int inactiveColor = -536870913;

    // ------------------------------------------------------------------------

    private String getListeningToText(AudioItem audioItem)
    {
        // Builds the share text for one track: the title, then artist, album and year in that
        // order inside one pair of parentheses when any of them is set, then a space and the URI
        // for remote items. With title "Track 1", artist "Reader", no album and year "2010", the
        // inner text is "Track 1 (Reader, 2010)". Without a title the URI alone is used, or an
        // empty text for a null item or empty URI; the result always passes through the
        // listening_to format string.
        String textTrackInfo = "";

        if (audioItem != null)
        {
            textTrackInfo = audioItem.title;

            // A missing title skips both the metadata suffix and the remote URI suffix, because
            // the URI itself becomes the whole text.
            if ((textTrackInfo == null) || (textTrackInfo.length() <= 0))
            {
                textTrackInfo = audioItem.uri;

                if ((textTrackInfo != null) && (textTrackInfo.length() > 0))
                {
                    textTrackInfo = audioItem.uri;
                }
                else
                {
                    textTrackInfo = "";
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear)
                {
                    textTrackInfo += " (";

                    if (haveArtist)
                    {
                        textTrackInfo += artist;

                        if (haveAlbum)
                        {
                            // Album and year are joined with ", " after whatever came before them;
                            // for example artist "A" and album "B" add " (A, B)".
                            textTrackInfo += ", " + album;
                        }

                        if (haveYear)
                        {
                            textTrackInfo += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        textTrackInfo += album;

                        if (haveYear)
                        {
                            textTrackInfo += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        textTrackInfo += year;
                    }

                    textTrackInfo += ")";
                }

                // The URI goes after the parenthesised metadata, for example "Track 1 (Reader)"
                // followed by a space and the URI; local items get no URI.
                if (audioItem.isRemote())
                {
                    if (textTrackInfo.length() > 0)
                    {
                        textTrackInfo += " ";
                    }

                    textTrackInfo += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, textTrackInfo);
    }

    // ------------------------------------------------------------------------

    private void handleStoragePermissionResult(int requestCode, int index)
    {
        // The request code (1 ringtone, 2 notification, 3 alarm) and the track index are parked in
        // fields. The rationale dialog's OK button and onRequestPermissionsResult then use them to
        // finish the job after the asynchronous permission round trip.
        pendingRequestCode = requestCode;
        pendingPermissionCode = index;

        // If storage permission is already granted, the sound is set immediately and the pending
        // pair is cleared. Otherwise the request is sent, directly or after the rationale, with
        // the same code, so onRequestPermissionsResult can map it back to a sound type.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Do we need to show the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Yes -- Show the rationale.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            // Either "OK" or "cancel" button was tapped.
                            switch (which)
                            {
                            // OK sends the real request; its result arrives in
                            // onRequestPermissionsResult with the same code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // "OK" button was tapped.
                                ActivityCompat.requestPermissions(
                                    Audio71217.this,
                                    new String[]
                                        { Manifest.permission.
                                            WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            // Cancel falls through into default on purpose, so both it and any
                            // unexpected button clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // "Cancel" button was tapped.
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        // Dismissing the dialog with back or a touch outside lands here rather
                        // than in onClick, so the pending pair is cleared here as well.
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                );
            }
            else
            {
                // No -- Permission has not been granted yet. Request it
                // directly. The result will be received in a callback that we
                // handle in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 set nothing, but the pending pair is still cleared below.
            switch (requestCode)
            {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age in its extra. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; on PLAYLIST_NOT_LOADED the receiver starts an
     * expansion instead. Callers pass 0 or one day, which is 86,400,000 ms (24 × 60 × 60 × 1000).
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.action.LOAD", null, this,
            Audio71217_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71217_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        // Load the playlist in the PlaylistManager service.
        startService(intent);
    }

    // ------------------------------------------------------------------------

    private static void applyTrackInfo(Audio71217 activity,
        AudioItem audioItem, TrackMetadata trackMetadata)
    {
        // Fills the trackInfo fields that onPrepareDialog shows. The comparison with
        // TrackMetadata.empty() is by reference, so only null or that very object counts as no
        // metadata and takes the plain-title branch.
        if ((trackMetadata == null) ||
            (trackMetadata == TrackMetadata.empty()))
        {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        }
        else
        {
            String delim = System.getProperty("line.separator");

            // When a stream title is present, it is placed under the item title after two line
            // separators.
            if (trackMetadata.getStreamTitle().length() > 0)
            {
                activity.trackInfoTitle = audioItem.title + delim + delim +
                    trackMetadata.getStreamTitle();
            }
            else
            {
                activity.trackInfoTitle = audioItem.title;
            }

            String text;

            // The status text has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate. Each line except the last ends with
            // the platform line separator.
            if (trackMetadata.online != 0)
            {
                text = activity.
                    getString(R.string.metadata_status_online);
            }
            else
            {
                text = activity.
                    getString(R.string.metadata_status_offline);
            }

            activity.trackInfoShoutcast = text + delim;

            text = activity.getString(R.string.metadata_current_listeners,
                trackMetadata.currentListeners,
                trackMetadata.uniqueListeners);

            activity.trackInfoShoutcast += text + delim;

            text = activity.getString(R.string.metadata_peak_listeners,
                trackMetadata.peakListeners);

            activity.trackInfoShoutcast += text + delim;

            text = activity.getString(R.string.metadata_max_listeners,
                trackMetadata.maxListeners);

            activity.trackInfoShoutcast += text + delim;

            text = activity.getString(R.string.metadata_bitrate,
                trackMetadata.bitrate);

            activity.trackInfoShoutcast += text;
        }

        // Artist, album and year are always blanked here, so after a fetch their rows in the info
        // dialog stay hidden; only the description comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem,
        final TrackMetadata trackMetadata)
    {
        // Called from the metadata task callbacks. The pending fetch is cleared at once, so
        // onSaveInstanceState no longer saves it and a recreated activity does not start it again.
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            // The dialog work is posted to the main thread. There the progress dialog is removed
            // before the info dialog is shown, and the scroll position is reset so each new
            // track's info opens at the top.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(Audio71217.this, audioItem,
                        trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the current drawable with activeColor. SEQUENTIAL, and any other value,
     * restore the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(
            R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, redraws the
     * indicator, persists the mode, and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
        String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // The activity's playlist is shuffled first. The check below then skips a second
            // shuffle when the service's playlist already has the same order, as happens when both
            // fields hold the same object after onServiceConnected adopted the service's playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored as the enum name under PLAYLIST_MODE_KEY, and loadShuffleMode turns
        // it back with valueOf. commit writes synchronously, so an immediate read sees the new
        // value.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * OFF and any unknown value show the plain repeat icon in inactiveColor, ALL_TRACKS shows the
     * plain icon in activeColor, and ONE_TRACK shows the repeat-one icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(
                    activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode first, so playback in progress follows it. The name persisted
     * under REPEAT_MODE_KEY is what getRepeatMode returns later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument. A dismissal
     * without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(msg).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and its playlist matches this activity's
        // playlist; in every other case play is shown. When both views exist, exactly one of the
        // two is visible.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity explicitly, because CacheRefreshTask calls it from its
     * background thread. Returns true only when the cache service is bound, the path is non-empty,
     * and the file the service maps the path to exists.
     */
    private static boolean isCachedFile(Audio71217 activity,
        String relativePath)
    {
        boolean cached = false;

        if ((activity.audioCacheService != null) &&
            (relativePath != null) && (relativePath.length() > 0))
        {
            String filePath = activity.audioCacheService.
                getFilePath(relativePath);
            File file = new File(filePath);

            if (file.exists())
            {
                cached = true;
            }
        }

        return cached;
    }

    /**
     * Returns false for a null URI and for the value saved in lastBadHtml after a stream info
     * error. onPrepareDialog fetches stream metadata only when this returns true; otherwise it
     * shows empty info at once.
     */
    private boolean differsFromLastBadHtml(String uri)
    {
        boolean differs = false;

        if ((uri != null) && !uri.equals(lastBadHtml))
        {
            differs = true;
        }

        return differs;
    }

    private void handleWriteSettingsPermission(int requestCode, int index)
    {
        // The pending pair is stored before the dialog opens, so onActivityResult can carry on to
        // the storage step with the same code and track once the system settings screen returns.
        pendingRequestCode = requestCode;
        pendingPermissionCode = index;

        // Explain why the permission is needed, then let the user grant it
        // in the system settings.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog,
                    int which)
                {
                    // Either "OK" or "cancel" button was tapped.
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // "OK" button was tapped.
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse(
                            "package:com.pridetia.quranaudiolengkap30juz");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // "Cancel" button was tapped.
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
            }
        );
    }

    /**
     * Hands fromList to the service while keeping the service's current track. When the service
     * holds a different playlist that matches fromList, the index of the service's current item is
     * carried over. If toList's current index still points at that item, the index is reused;
     * otherwise the item is looked up in fromList, first by identity and then by URI. For example,
     * a service on item 4 of a matching list, with toList's index at 4, gives fromList a current
     * index of 4.
     */
    private void mergePlaylist(Playlist fromList)
    {
        if ((audioService != null) && (fromList != null))
        {
            Playlist toList = audioService.getPlaylist();

            if (toList != null)
            {
                Playlist.prepare();

                // When the service's playlist does not match, the method returns without replacing
                // it, so a different playlist that is playing is left alone.
                if (!toList.isEqualTo(playlist))
                {
                    if (toList.matches(fromList))
                    {
                        int toIndex = toList.getCurrentIndex();

                        if ((toIndex == -1) || !AudioItem.areSame(
                            toList.getItem(toIndex), audioService.getCurrentItem()))
                        {
                            AudioItem audioItem = audioService.getCurrentItem();

                            if (audioItem != null)
                            {
                                toIndex = fromList.indexOf(audioItem);

                                if (toIndex == -1)
                                {
                                    toIndex = fromList.indexOfUri(audioItem.uri);
                                }
                            }
                            else
                            {
                                toIndex = -1;
                            }
                        }

                        // An index of -1, or one outside fromList's range, leaves fromList's own
                        // current index in place.
                        if (fromList.isValidIndex(toIndex))
                        {
                            fromList.setCurrentIndex(toIndex);
                        }
                    }
                    else
                    {
                        return;
                    }
                }

                // The service's playback state is copied onto the incoming playlist before the
                // service receives it.
                fromList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(fromList);
            // In this activity, every call to setPlaylist is followed by resetting startIndex to
            // 0.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String toastMsg)
    {
        // Null or empty text shows nothing.
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means no explicit color: activeColor is then taken from the toolbar
     * theme's primary color, or kept as it was when there is no toolbar theme. inactiveColor
     * starts equal to activeColor and is replaced by the theme's inactive variant when a toolbar
     * theme exists.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, themeAttr));
                activeColor = textColor;
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeAttr != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);

        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are always tinted inactive here; their active tint returns on the
        // next call to updateShuffleIndicator or updateRepeatIndicator.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);

        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in a fixed order, and each failure ends in a long toast: external storage is
     * mounted, there is a playlist, the index is valid, and the track is not a live stream. The
     * ringtone type also requires isWifiOnly() to be true, a check that notification and alarm
     * skip. On success, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index))
                {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        if (isWifiOnly() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // getSoundTypeName accepts only the three RingtoneManager types used by
                        // the callers here and throws for any other.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeStr)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Marks the index as current on the activity's playlist, then takes the item from the adapter;
     * without an adapter or an item nothing starts. The service receives the playlist with
     * autostart off, followed by a play intent that carries the track index. If the service is not
     * bound yet, the same intent is used to bind and onServiceConnected refreshes the controls;
     * otherwise they are refreshed now.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;

            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    private static String getSharedPrefsName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their localised names. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String text)
    {
        // The text is kept in statusText even when the view is missing. updateControls and
        // AudioServiceReceiver compare statusText with the no_track string, and it is saved in the
        // instance state.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio71217_PlaylistManager.class);
        // The playlist published through setCurrentPlaylist carries no resource contents, only the
        // persisted modes, the AUTOMATIC source and this class's name as its id; the resource
        // array ids travel in the intent. It is published before startService, so it is in place
        // when the intent is handled.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio71217_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio71217_track_files);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio71217_track_titles);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio71217_track_descriptions);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio71217_track_types);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71217_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        // Expands the playlist in the PlaylistManager service.
        startService(intent);

        // The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // makes the receiver call hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. It also runs a pending auto-play once both a playlist and the service
     * exist. A requested track takes precedence over track 0. Playback starts only when the
     * service is stopped or is paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as the context and as both the item-click and the context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio71217));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after the adapter has its playlist, so it applies to the
        // new rows.
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.matches(
                    audioService.getPlaylist());

                if (audioService.isStopped() ||
                    ((audioService.isPaused() && !playingPlaylist)))
                {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when playback was not started, so the request cannot fire later
                // during some other refresh.
                autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request this returns before the reset below, so
                // autoPlayPending stays unchanged.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playingPlaylist = playlist.matches(
                    audioService.getPlaylist());

                if (audioService.isStopped() ||
                    ((audioService.isPaused() && !playingPlaylist)))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed file name, separate from the per-activity file that getPreferences uses for the
        // list position.
        return this.getSharedPreferences(
            "com.pridetia.quranaudiolengkap30juz.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode already defaults to OFF, so the playlist, service and OFF fallbacks run
        // only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As in getRepeatMode, loadShuffleMode already defaults to SEQUENTIAL, so the fallbacks
        // below matter only when there are no preferences.
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE_KEY,
                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String name = prefs.getString(PLAYLIST_MODE_KEY,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Read from the activity's own preferences; the position is 0 when nothing was saved.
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

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list; that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playback state name and the current index are written next to the
                        // scroll position in the same commit.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void resetProgressDisplay()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private boolean isPlayingPlaylist()
    {
        // The main gate for showing the service's state here: false while either side is missing
        // or while the service's playlist does not match this activity's playlist.
        boolean playingPlaylist = ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));

        return playingPlaylist;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = false;

        // From API 23 on, changing system settings needs an explicit grant checked with
        // Settings.System.canWrite. Earlier versions grant it through the manifest, so this
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    private boolean isWifiOnly()
    {
        // onCreateItemContextMenu and setAsSound require this to return true before they offer or
        // set a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        // True when there is no telephony manager or the device has a
        // phone radio.
        boolean isWifiOnly = ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return isWifiOnly;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
        // unavailable.
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));

        return mounted;
    }

    private void showRefreshAction()
    {
        // When the menu item exists, it is expanded now and the flag is cleared; otherwise the
        // flag makes onCreateOptionsMenu expand it later.
        boolean startProgressWhenReady = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }

        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up again on every call rather than reused.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // There are two outcomes. With this playlist in the service, the bar is enabled and
            // filled from the service; otherwise everything resets to 0:00 and the title shows
            // no_track.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's maximum is the service's duration, so positions reported by the
                    // service and positions picked by a drag use the same unit.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title is known yet or the
                    // current one is the no_track text, so an error message or stream text set by
                    // a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int position = audioService.getCurrentPosition();
                    String timeStr;

                    // A position of -1 from the service means none is known yet; it is shown as
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setCurrentTime(timeStr);

                    duration = audioService.getDuration();

                    // A duration of -1 is also shown as 0:00.
                    if (duration != -1)
                    {
                        timeStr = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeStr = "0:00";
                    }

                    setTotalTime(timeStr);

                    // Starts the progressUpdater loop one second later; the loop reposts itself
                    // only while the service keeps playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call. Only user drags seek, and only when
                // this playlist is in the service; the time label follows the drag either way.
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
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTime(timeStr);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                String nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
                showCacheProgress();

                // The list is redrawn so that the rows show the no-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The playlist is published through the static setCurrentPlaylist before the SAVE intent
        // is sent, so it is in place when the intent is handled.
        Intent intent = new Intent(
            "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.action.SAVE", null, this,
            Audio71217_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
            "Audio71217_playlist.json");
        Audio71217_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist in the PlaylistManager service.
        startService(intent);
    }

    private void showCacheProgress()
    {
        // Ends the blinking used while paused and leaves the time visible. It needs both the
        // animator and the time view.
        if ((progressAnimator != null) && (currentTimeView != null))
        {
            progressAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------------
    // PlaylistAdapter.ItemClickListener overrides
    // ------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        // Analytics values; the results are not used.
        getSharedPrefsName();
        getActivityTitleForAnalytics();
    }

    // ------------------------------------------------------------------------
    // PlaylistAdapter.ContextMenuListener overrides
    // ------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        // Every entry uses the track index as its item id and one CONTEXT_GROUP constant as its
        // group id, which is how onContextItemSelected recovers both. Nothing is added for an
        // invalid index.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isWifiOnly())
            {
                contextMenu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 cannot be a track index, so such items go to the superclass.
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only stores the item and opens the progress dialog; onPrepareDialog starts
        // the fetch and showTrackInfo finishes it.
        if (groupId == CONTEXT_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        // For the three sound groups, request codes 1, 2 and 3 are passed on. With write-settings
        // access, the storage permission step runs at once; otherwise the write-settings dialog
        // runs first and onActivityResult resumes the flow.
        switch (groupId)
        {
        case CONTEXT_GROUP_RINGTONE:

            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermissionResult(1, itemId);
                }
                else
                {
                    handleWriteSettingsPermission(1, itemId);
                }
            }

            break;

        case CONTEXT_GROUP_NOTIFICATION:

            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermissionResult(2, itemId);
                }
                else
                {
                    handleWriteSettingsPermission(2, itemId);
                }
            }

            break;

        case CONTEXT_GROUP_ALARM:

            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    handleStoragePermissionResult(3, itemId);
                }
                else
                {
                    handleWriteSettingsPermission(3, itemId);
                }
            }

            break;

        case CONTEXT_GROUP_SHARE:

            if (shareEnabled)
            {
                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        String listeningToText = getListeningToText(audioItem);

                        // When no track text could be built, the share text names the app instead.
                        if (listeningToText.length() == 0)
                        {
                            listeningToText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, fallbackNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }

            break;

        case CONTEXT_GROUP_LOCAL:

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from IdGenerator. The platform
                    // treats intents that differ only in their extras as the same PendingIntent,
                    // so without distinct codes one would be reused.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    // This play intent is fired after the download finishes. It names the track,
                    // the playlist id, the manager's action prefix and the title, and it carries a
                    // pending intent that reloads the saved playlist.
                    Intent playIntent = new Intent(
                        "com.pridetia.quranaudiolengkap30juz.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX",
                        itemId);
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE",
                        0);

                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }

                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio71217_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty())
                    {
                        playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE",
                            title);
                    }

                    Intent loadIntent = Audio71217_PlaylistManager.createLoadIntent(this,
                        "Audio71217_playlist.json");
                    playIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);

                    if (pendingIntent != null)
                    {
                        // A bound cache service is called directly. Otherwise the same download is
                        // requested by intent, with autoplay set and the play intent attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true,
                                pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                                audioItem.uri);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                                true);
                            downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                            startService(downloadIntent);
                        }

                        // Analytics values; the results are not used.
                        getSharedPrefsName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;

        case CONTEXT_GROUP_CACHE_AND_PLAY_LOCAL:

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if ((audioItem != null) && audioItem.isDownloadable() &&
                    !audioItem.type.isLiveStream())
                {
                    // Downloads without playing: by intent with autoplay false when the cache
                    // service is not bound, or else through downloadSimple.
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent(
                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                            audioItem.uri);
                        downloadIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY",
                            false);
                        startService(downloadIntent);
                    }
                    else
                    {
                        audioCacheService.downloadSimple(audioItem.uri);
                    }
                }
            }

            break;

        case CONTEXT_GROUP_CANCEL_CACHE_AND_PLAY:

            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;

        case CONTEXT_GROUP_PLAY_CACHED:
        case CONTEXT_GROUP_PLAY_CACHED_FILE_CACHE:

            playTrackAt(itemId);

            // Analytics values; the results are not used.
            getSharedPrefsName();
            getActivityTitleForAnalytics();

            break;

        case CONTEXT_GROUP_PAUSE:

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; other rows are ignored.
            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
            }

            break;

        case CONTEXT_GROUP_STOP:

            if ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
            }

            break;

        case CONTEXT_GROUP_SEEK_TO_START:

            if ((audioService != null) && (playlist != null))
            {
                boolean changed = false;

                // On the current track, the service seeks to 0 and the stored progress is reset.
                // On any other track only the stored progress is reset, which needs the bound
                // cache service. The list is redrawn only when something changed.
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    }

                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        case CONTEXT_GROUP_CLEAR_PIN:

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    // Clearing a pin deletes the cached copy, directly when the cache service is
                    // bound and by a DELETE intent otherwise.
                    if (audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent(
                            "com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI",
                            audioItem.uri);
                        startService(deleteIntent);
                    }
                    else
                    {
                        audioCacheService.delete(audioItem.uri);
                    }
                }
            }

            break;

        default:
            // Unknown groups go to the superclass; only handled groups reach the true below.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // ------------------------------------------------------------------------
    // AndromoActivity overrides
    // ------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio71217_activity_title);
        return title;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // A swatch of -1 means there is none, so the controls keep their background color, but the
        // text color is still applied.
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    // ------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls are inflated and wired first, then the list is set up, saved
        // state is restored, and the playlist is built or requested. Theme colors are applied
        // last, once all the views exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71217_activity_title);

        // The controls are inflated from a ViewStub when one is present; if inflation yields no
        // view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedLayout = viewStub.inflate();

            if (inflatedLayout == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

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
        // A fixed size lets the RecyclerView skip relaying out itself when rows change, since its
        // own size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1)
        {
            fallbackNameRes = AppInfo.getAppNameResId(this);
        }

        // True while track info is shown or still being fetched.
        boolean trackInfoInProgress = false;

        if (savedInstanceState != null)
        {
            // Track info counts as in progress when its dialog was showing or a fetch was pending
            // when state was saved; that choice sets the playlist load age below.
            trackInfoInProgress = this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                trackInfoInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // Only a fresh launch reads the auto-play extras. A recreated activity gets -1 and no
            // pending auto-play, so a rotation does not restart playback.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && !startedFromNotification;

        // If the manager is idle, a playlist that needs no expansion is built right away from the
        // resource arrays and shown. An expandable one is loaded instead, with age 0 while track
        // info is showing or pending and one day otherwise. If the manager is busy, its broadcast
        // delivers the playlist later.
        if (!Audio71217_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio71217_track_types,
                R.array.Audio71217_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder = builder.fromResources(this,
                    R.array.Audio71217_track_files,
                    R.array.Audio71217_track_titles,
                    R.array.Audio71217_track_descriptions,
                    R.array.Audio71217_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
            else
            {
                needRefreshAction = true;

                long maxAgeMillis = 0L;

                if (!showingTrackInfo && !trackInfoInProgress)
                {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio71217_track_types,
                    R.array.Audio71217_track_files);
                // On a fresh start while the manager is busy, the refresh item is kept exactly
                // when the playlist is expandable, and the spinner shows if an expansion is
                // running.
                needRefreshAction = playlistExpandable;
            }

            if (Audio71217_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Lets the volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 lets applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    // ------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions are recognised but ignored.
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action))
            {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Computed before the swap: true when the service has no playlist or one that
                // matches the old playlist. That decides whether the service is handed the new
                // playlist below.
                boolean playingPlaylist = (audioService != null) && (audioService.
                    getPlaylist() == null || audioService.getPlaylist().
                    matches(playlist));

                // The persisted modes are read before the swap, so the loaded playlist takes the
                // user's saved shuffle and repeat modes rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is saved back through the manager, which answers with
                    // PLAYLIST_SAVED; that broadcast is ignored below.
                    savePlaylist();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused track from this playlist starts the time blinking, as it does in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressAnimator != null)
                        {
                            progressAnimator.start();
                        }
                    }
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // No saved playlist could be loaded, so the resource arrays are expanded instead,
                // and PLAYLIST_EXPANDED follows.
                expandPlaylist();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Handled as in the loaded case, except that nothing is saved here because the
                // expand request already asked for saving. The spinner is hidden whether or not a
                // playlist came back.
                boolean playingPlaylist = (audioService != null) && (audioService.
                    getPlaylist() == null || audioService.getPlaylist().
                    matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio71217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                String statusStr = intent.getStringExtra(
                    "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about other playlists are dropped entirely, so these controls show only
            // this activity's playback.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                case Stopped:
                    // Stopped resets the bar, shows play and clears the title, unless the title
                    // already reads no_track.
                    resetProgressDisplay();
                    updatePlayPauseButtons(false);
                    showCacheProgress();

                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        String title = "";
                        setTrackTitle(title);
                    }
                    break;

                case Preparing:

                    if (audioService != null)
                    {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    // Preparing already shows the pause button and zeroes the bar before playback
                    // starts.
                    updatePlayPauseButtons(true);
                    showCacheProgress();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");

                    break;

                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    showCacheProgress();
                    break;

                // Paused starts the blinking; showCacheProgress stops it on the next stop, prepare
                // or play.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (progressAnimator != null)
                    {
                        progressAnimator.start();
                    }
                    break;

                default:
                    break;
                }

                // After any state change, the rows are redrawn to show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeStr = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeStr);
                }

                // Position updates return here without redrawing the list.
                return;
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped and a title other than
                // no_track is shown, the title is cleared instead.
                if ((nowPlayingText == null) ||
                    (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() ==
                    AudioService.PlaybackState.Stopped) && (statusText != null) &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra(
                    "com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                {
                    // The service's error message replaces the track title.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------------

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // ------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED status triggers a new
        // expansion, SAVED triggers a load with a one-day age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Audio71217_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000L;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; onServiceConnected then syncs the playlists and the
        // controls.
        if (!audioServiceBound && !audioServiceStarting)
        {
            audioServiceStarting = true;
            Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

            // Bind to the audio service.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Register for local broadcasts that match the filter.
            if (audioServiceReceiver != null)
            {
                // Local broadcasts are delivered only within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register for local broadcasts that match the filter.
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register for local broadcasts that match the filter.
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are drawn at once and show the no-track state until the service connects.
        updateControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause so that refreshList can restore it.
        saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio71217_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache refresh is cancelled, so its onPostExecute skips the list update.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound)
        {
            // Unbind from services
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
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

        // The cached views are dropped so that they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a metadata fetch that would otherwise call back into this destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // With the reference gone, later callbacks such as progressUpdater find no service and do
        // nothing.
        audioService = null;

        if (progressAnimator != null)
        {
            progressAnimator.stop();
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending track-info fetch is saved so that onCreate can mark it as in progress and the
        // recreated dialog can start it again.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is saved and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track-info strings are saved even when no dialog is open, so a recreated activity
        // still has the last fetched info.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String title;

        // Each info section (artist, album, year, stream status, description) shows its heading,
        // divider and text together when its value is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title is replaced by the track_has_no_title text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));

                    if (hasArtist)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));

                    if (hasAlbum)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));

                    if (hasYear)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));

                    if (hasShoutcast)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));

                    if (hasDescription)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after layout. The saved offset
                            // is restored only when a description exists, because only this branch
                            // scrolls.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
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
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (pendingItem != null)
            {
                String uri;
                final AudioItem audioItem = pendingItem;

                // Live streams are queried with StreamInfoTask, except when the URI equals
                // lastBadHtml, which shows empty info at once. Other tracks read their tags from
                // an asset or a file.
                if (audioItem.type.isLiveStream())
                {
                    if (differsFromLastBadHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        StreamInfoTask.TrackListener listener = new StreamInfoTask.TrackListener()
                        {
                            @Override
                            public void onMetadata(TrackMetadata trackMetadata)
                            {
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public void onError(String badHtml, int code)
                            {
                                // Only content-type and bad-HTML errors close the progress dialog
                                // here; other error codes leave it open until the user cancels.
                                if ((code == StreamInfoTask.ERROR_CONTENT_TYPE) ||
                                    (code == StreamInfoTask.ERROR_BAD_HTML))
                                {
                                    lastBadHtml = badHtml;
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };

                        // The task is kept in pendingTask so that the progress dialog's cancel and
                        // onDestroy can stop it.
                        StreamInfoTask streamTinfoFetcher = new StreamInfoTask(listener);
                        pendingTask = streamTinfoFetcher;
                        uri = audioItem.uri;
                        String[] params = new String[] { uri };
                        streamTinfoFetcher.execute(params);
                    }
                    else
                    {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;
                    // Non-stream tracks report back through Audio71217TrackInfoLoadedCallback.
                    TrackInfoCallback listener = new Audio71217TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTinfoFetcher = new AssetMetadataTask(listener);
                        pendingTask = assetTinfoFetcher;

                        try
                        {
                            uri = audioItem.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;

                            // Asset URIs are relative to the playlist folder when one is set; for
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if ((folderPath != null) && !"".equals(folderPath))
                            {
                                uri = folderPath + "/" + uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(uri);

                            AssetFileDescriptor[] params = new AssetFileDescriptor[] { fd };
                            assetTinfoFetcher.execute(params);
                        }
                        catch (IOException e)
                        {
                            // A missing asset still ends in an info dialog, built from empty
                            // metadata on the main thread.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        TrackMetadata trackMetadata = TrackMetadata.empty();
                                        showTrackInfo(audioItem, trackMetadata);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTinfoFetcher = new FileMetadataTask(listener);
                        pendingTask = fileTinfoFetcher;
                        uri = audioItem.uri;
                        // File tracks pass their URI unchanged to FileMetadataTask.
                        fileTinfoFetcher.execute(new String[] { uri });
                    }
                }
            }
            else
            {
                // Without a pending item, for example after recreation once a fetch had finished,
                // the progress dialog is removed and the title cleared.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            setTrackTitle("");
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog = null;

        switch (id)
        {
        // The info view is inflated once per dialog creation and kept in trackInfoView.
        // onPrepareDialog fills it before every showing, and onSaveInstanceState reads its scroll
        // position.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.
                from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.
                support.v7.app.AlertDialog.Builder(this);
            dialog = builder.
                setTitle(R.string.audio_context_menu_track_info).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).
                create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate, because the fetch reports no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the running fetch; if no task is
                    // running, nothing is changed.
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            break;

        default:
            // Other ids are left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            case R.id.play:

                if (audioService != null)
                {
                    // Play hands the playlist to the service and starts at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.
                        getClass());

                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics values; the results are not used.
                    getSharedPrefsName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.stop:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.prev:

                // While this playlist is playing, previous and next go to the service; otherwise
                // only the playlist's selection moves and the list is redrawn.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:

                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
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
                }

                break;
            }
        }
    }

    // ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareMenuVisible is set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                //noinspection WrongConstant
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                //noinspection WrongConstant
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is expanded here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                // The radio items are checked from the persisted modes each time the menu is
                // prepared.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.share:
        {
            String listeningToText = "";

            // The share text prefers the service's now-playing text, skipping the no_track text,
            // plus the URI for a remote item. Without a track in the service it uses the
            // playlist's current item, and finally the app name. For example, a remote item
            // playing as "Track 1" gives the formatted text, a space and the URI.
            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();

                if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                    !nowPlayingText.equals(getString(R.string.no_track)))
                {
                    listeningToText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if ((audioItem != null) && audioItem.isRemote())
                {
                    if (listeningToText.length() > 0)
                    {
                        listeningToText += " ";
                    }

                    listeningToText += audioItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem audioItem = playlist.getCurrentItem();
                listeningToText = getListeningToText(audioItem);
            }

            if (listeningToText.length() == 0)
            {
                listeningToText = getString(R.string.listening_to,
                    AppInfo.getAppName(this, fallbackNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList restores it
            // afterwards.
            saveListPosition();
            expandPlaylist();

            // Analytics values; the results are not used.
            getSharedPrefsName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.goto_current_track:
            // Going to the current track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();

            handled = true;
            break;

        case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

            break;

        case R.id.shuffle_mode_on:

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;

        case R.id.repeat_mode_off:

            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass also receives them.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_all:

            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.stop:

            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // ------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // On return from the write-settings screen: if access is now granted, the storage step
        // continues with the parked code and track; if not, the pending pair is dropped.
        case 50:
            // Request for WRITE_SETTINGS permission returns.
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingPermissionCode != -1))
                {
                    handleStoragePermissionResult(pendingRequestCode, pendingPermissionCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }

            break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm, as in
        // handleStoragePermissionResult; a denial sets nothing.
        switch (requestCode)
        {
        case 1:
            // An empty grantResults array, as happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }


        // The pending pair is cleared on every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    // ------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;

    boolean showingTrackInfo;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A value of -1 in either field means no permission flow is waiting; both are set together and
     * cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * volatile, so a value written by a metadata task callback on any thread is seen by the next
     * read in onPrepareDialog.
     */
    volatile String lastBadHtml;

    /**
     * The view inside the info dialog; its scroll offset is kept in trackInfoScrollY across
     * recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The running metadata fetch and its item; both are null when no fetch is under way.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;

    // ------------------------------------------------------------------------

    String statusText;

    // ------------------------------------------------------------------------

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // ------------------------------------------------------------------------

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Preference keys for the persisted shuffle and repeat modes; the stored values are enum
     * names.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Context menu group ids. They must stay distinct, because onContextItemSelected dispatches on
     * the group id alone.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;

    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_GROUP_LOCAL = 11;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY_LOCAL = 12;
    private static final int CONTEXT_GROUP_CANCEL_CACHE_AND_PLAY = 13;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED_FILE_CACHE = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_SEEK_TO_START = 18;
    private static final int CONTEXT_GROUP_CLEAR_PIN = 19;

    // ------------------------------------------------------------------------

    /**
     * Toggles the current time's visibility while blinking.
     */
    private boolean blinkVisible;

    /**
     * Blinks the current time view.
     */
    private BlinkTimer progressAnimator = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible; BlinkTimer decides how
        // often the ticks come.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run shows the service's position and reschedules itself one second later while
            // the service is playing, so the loop ends by itself after a pause or stop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio71217.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // ------------------------------------------------------------------------

    /**
     * Task that refreshes the cache.
     */
    private CacheRefreshTask cacheRefreshTask;

    private CacheSession cacheReceiver;

    // ------------------------------------------------------------------------

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder is a ServiceBinder holding a reference to the service. The cache then
            // loads audio_cache.dat and passes Audio71217_cache.dat to mergeAndDelete.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.load("audio_cache.dat");
            String priorCacheFilename = "Audio71217_cache.dat";
            audioCacheService.mergeAndDelete(priorCacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheReceiver = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The controls are refreshed first, and then the two playlists are reconciled.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;

            updateControls();

            if ((audioService != null) && isPlayingPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (progressAnimator != null)
                {
                    progressAnimator.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this activity's playlist. A matching one is adopted
                // instead, so the activity, the adapter and the service share one object and the
                // rows show the service's current state.
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update the PlaylistAdapter's playlist to reflect the
                        // state of the AudioService playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. An explicit track takes precedence over track 0, and both requests are
                // consumed whether or not playback starts.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn last, so they show the modes that apply after any
            // playlist swap.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    // ------------------------------------------------------------------------

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and the player's state.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio71217 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing is reconciled, and the
            // result is false.
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.matches(
                        activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); the current-item branch below is skipped anyway, because
                    // it also requires playingPlaylist.
                    AudioItem currentItem = playingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag is cleared when its file is gone or caching is
                                // off. A DOWNLOADED state without the flag becomes the flag when
                                // the file exists, and NONE when it does not.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageAvailable && isCachedFile(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    // Reconciling a DOWNLOADED state always counts as a change,
                                    // whichever way it went.
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading when auto-download is on. PLAYING
                                // or STREAMING on any track other than the service's current one
                                // becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadSimple(audioItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!playingPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused; a stopped service leaves the
                            // state unchanged.
                            if (playingPlaylist && isCurrent)
                            {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are reconciled, and play
                    // states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName))
                                    {
                                        // A downloaded item whose file is present needs no change
                                        // and is skipped.
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The rows are redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
