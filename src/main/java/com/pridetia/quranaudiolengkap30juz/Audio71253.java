/*
 * Runs one playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and sends play, pause, skip, seek, shuffle and repeat requests to a bound AudioService. The
 * service reports back through local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time label, title and play/pause button updates. PlaylistManagerReceiver installs playlists that
 * Audio71253_PlaylistManager has loaded from the JSON file or expanded from resource arrays, and
 * syncServicePlaylist passes each one to the service while keeping its current track. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service-driven updates arrive only between those two calls. Context menu
 * actions on a row can set the track as a ringtone, notification or alarm sound after
 * write-settings and storage permission checks, manage cached downloads, share the track, or open
 * a track metadata dialog.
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

public class Audio71253 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance. isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}	
    }
    
    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the screen is
     * started. STATE_CHANGED drives the buttons, seek bar and row highlighting. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR set the title. TRACK_CHANGED is
     * accepted but does nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist by matches,
            // so another screen's playback never changes this one.
            if(!isCurrentPlaylistPlaying())
                return;

            // The state name is converted with Enum.valueOf. A missing STATE extra throws
            // NullPointerException, and a name that is not a PlaybackState constant throws
            // IllegalArgumentException, so the service has to send one of the enum names exactly.
            if("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.STATE");
                intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                // Playing refreshes the whole player first, which sets the seek bar maximum, the
                // times and the title from the service, before the pause button is shown.
                case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                    }
                    break;
                // Paused shows the play button and starts blinkTask. Its runnable flips the
                // current-time label between visible and invisible on every tick, so the paused
                // position flashes.
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;
                // Preparing covers the gap before the new track can report a position. The title
                // comes from the service's now-playing text, the pause button is shown so a tap
                // can cancel, and the seek bar and time label are reset to zero.
                case Preparing:
                    {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                // onStop sets seekBar to null, so a Stopped broadcast that arrives after a restart
                // looks the view up again before resetting it. The title is cleared only when it
                // does not already read the no-track text, which leaves that placeholder in place.
                case Stopped:
                    {
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                default:
                    {
                    }
                    break;
                }

                // Every row is redrawn after any state broadcast, including an unknown state, so
                // each row's view of the playing track and its status follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position extra uses the same units as the seek bar maximum, which
                    // updatePlayerUi sets from audioService.getDuration(). A missing extra moves
                    // the bar to 0.
                    int position = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text falls back to the no-track string. A real title
                // is replaced with an empty one when the service is stopped and the title is not
                // already the no-track text, which matches the Stopped handling above.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

              setTrackTitle(title);

            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title. A broadcast without a message
                // leaves the current title alone.
                String errorMessage = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}
    
    /**
     * Handles the results that Audio71253_PlaylistManager broadcasts. LOADED and EXPANDED install
     * the manager's playlist, NOT_LOADED falls back to expanding from the resource arrays, and an
     * ERROR whose status is ERROR_EXPANDING stops the refresh animation. The loaded playlist
     * object is passed through the manager's static getLoadedPlaylist, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with this screen's old playlist. It is true when the service
                // has no playlist or already holds this screen's one. In that case the service is
                // given the new object again further down.
                boolean needReplayingChange = false;
                if(audioService != null) {
                    Playlist oldAudioPlaylist = audioService.getPlaylist();
                    if(oldAudioPlaylist == null ||
                       oldAudioPlaylist.matches(playlist)) {
                        needReplayingChange = true;
                    }
                }

                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // playlist. The user's current choice therefore outlives a reload, whatever modes
                // the file held.
                Playlist.RepeatMode oldrepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                // A null playlist from the manager leaves everything unchanged, including the list
                // and the service.
                Playlist newPlaylist = Audio71253_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldrepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // syncServicePlaylist runs before the list is redrawn. When the service is
                    // playing from a matching playlist, the new object gets the service's current
                    // track index and playback state first, so the redrawn list shows the right
                    // row.
                    syncServicePlaylist(playlist);
               
                    refreshTrackList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Only the LOADED branch saves right away. The EXPANDED branch does not,
                    // because expandPlaylist already asks the manager to save with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if(needReplayingChange && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // After a reload, a service that is paused on this playlist restarts the
                    // blinking time label. The Paused broadcast, which would normally start it,
                    // may have arrived before the new playlist was in place.
                    if(null != audioService && isCurrentPlaylistPlaying()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the tracks are rebuilt from the resource
                // arrays. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean needReplayingChange = false;
                if(audioService != null) {
                    Playlist oldAudioPlaylist = audioService.getPlaylist();
                    if(oldAudioPlaylist == null ||
                       oldAudioPlaylist.matches(playlist)) {
                        needReplayingChange = true;
                    }
                }

                Playlist.RepeatMode oldrepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio71253_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldrepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if(needReplayingChange && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not the manager handed back a playlist,
                // so a null result does not leave the spinner running.
                stopRefreshAnimation();

            } else if("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through Enum.valueOf, so it has to be a PlaylistStatus
                // constant name. Every status other than ERROR_EXPANDING is ignored.
                String statusString = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a non-null playlist.
        if(audioService != null && newPlaylist != null) {
            Playlist oldAudioPlaylist = audioService.getPlaylist();
            if(oldAudioPlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to the playlist field before calling, so this
                // tests whether the service holds the same playlist as the new one. When isEqualTo
                // is true, no track index needs to be carried across.
                if(!oldAudioPlaylist.isEqualTo(playlist)) {
                    // A service playlist that is neither this object nor matches the new one
                    // belongs to another screen. Returning here leaves it, and whatever it is
                    // playing, untouched.
                    if(!oldAudioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old playlist's current index is kept only while it still points at the
                    // item the service is playing. Otherwise the service's item is looked up in
                    // the new playlist, first as an item and then by uri. For example, if the old
                    // index is 3 but the playing item now sits at position 5 of the new list,
                    // indexOf gives 5.
                    int oldAudioTrackIndex = oldAudioPlaylist.getCurrentIndex();
                    if(oldAudioTrackIndex == -1 ||
                       !AudioItem.areSame(oldAudioPlaylist.getItem(oldAudioTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if(null != currentAudioItem) {
                            oldAudioTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if(oldAudioTrackIndex == -1) {
                                oldAudioTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            oldAudioTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(oldAudioTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldAudioTrackIndex);
                    }
                }
                // The service's playback state is copied onto the playlist, and saveListPosition
                // later stores it under playerState.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or had this same one. startIndex is reset
            // because the playlist object changed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text for one item. A titled item gives "Title (Artist, Album, Year)" with
     * empty parts left out, plus the uri after a space for remote items. An item without a title
     * gives only its uri. For example, title T with album A and year Y but no artist becomes "T
     * (A, Y)". The text is then placed into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. A title alone is used bare.
                if(hasArtist || hasAlbum || hasYear) {

                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if(hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their address, so whoever receives the shared text can
                // open the stream. Local items share only the descriptive text.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else {
                // With no title, the raw uri is used for local and remote items alike. A null
                // item, or one with no title and no uri, leaves the message empty before it is
                // formatted.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The view is looked up on every call and skipped if it is absent. OFF draws the plain repeat
     * icon in the dimmer secondaryColor, ONE_TRACK draws the repeat-one icon in primaryColor, and
     * ALL_TRACKS draws the plain icon in primaryColor. Any other value is drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {

            switch(repeatMode) {
            case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break; 
            case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break; 
            case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break; 
            default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode draw the shuffle icon in secondaryColor. SHUFFLE only
     * recolours the current drawable with primaryColor and does not replace it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {

            switch(shuffleMode) {
            case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break; 
            case SHUFFLE:
                {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to the service, to this screen's playlist and to the indicator, then stores
     * the enum name under REPEAT_MODE in the player preferences. Because currentRepeatMode reads
     * that preference first, the stored value is what the rest of the screen sees afterwards. The
     * menu passes a null message, so it shows no toast, while the indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if(null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling this screen's playlist and the service's copy are separate steps. When
     * hasSameOrder reports that the service's playlist is already in this playlist's order, which
     * is true when both are the same object, it is not shuffled a second time. Otherwise it gets
     * its own shuffle. SEQUENTIAL only sets the mode field on both and never calls shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist cachedPlaylist = null;
        if(audioService != null) {
            cachedPlaylist = audioService.getPlaylist();
        }
        if(cachedPlaylist != null) {
            cachedPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if(null != playlist && cachedPlaylist.hasSameOrder(playlist)) {
                    shouldShuffle = false;
                }
                if(shouldShuffle) {
                    cachedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if(null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if(null != editor) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when the caller asks
     * for it and the service holds this screen's playlist. For example, with another screen's
     * playlist playing, a Playing broadcast still leaves the play button showing here. Both
     * buttons are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean highlightPlay) {

        boolean highlight = false;
        if(highlightPlay && isCurrentPlaylistPlaying()) {
            highlight = true;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(highlight) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(highlight) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service, or for a null or empty file name. Otherwise it checks
     * that a file exists at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Returns true for a non-null url that differs from lastHtml. A null url gives false. The
     * method only compares and does not update lastHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if(url != null && !url.equals(lastHtml)) {
            hasNew = true;
        }
        return hasNew;
    }

    /**
     * Clears the pending task and item, then posts the rest to the handler so the dialog work runs
     * on the thread that created the activity. It fills the trackInfo fields that onPrepareDialog
     * reads and then shows the info dialog. Artist, album and year are always set to empty here,
     * so their rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
                    String shoutcast = null;
                    // TrackMetadata.empty() is compared by reference. Only a real metadata object
                    // produces the stream title and the listener lines.
                    boolean hasInfo = (metadata != null) && (metadata != TrackMetadata.empty());
                    if(hasInfo) {
                        String newline = System.getProperty("line.separator");        
                        // When the stream reports a title, the dialog title becomes the item
                        // title, a blank line, then the stream title.
                        trackInfoTitle = (metadata.getStreamTitle().length() > 0) ? (item.title + newline + newline + metadata.getStreamTitle()) : item.title;
                        // Five lines joined with the system line separator: the online or offline
                        // status, then the current and unique listeners, the peak listeners, the
                        // maximum listeners and the bitrate, each filled in from the metadata
                        // fields.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                            newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before API 23 (Android M) there is no runtime write-settings grant, so the method returns
     * true. From M onward it returns what Settings.System.canWrite reports for this app.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * The request code and track index go into the pending fields first, so the rationale dialog,
     * the system permission prompt and onRequestPermissionsResult can all finish the same request.
     * The same request code is reused as the permission request code, which lets
     * onRequestPermissionsResult tell ringtone, notification and alarm requests apart. If storage
     * permission is already granted, the sound is set at once.
     */
    private void requestStoragePermission(int requestChoice, int contextMenuItemIndex) {
        pendingRequestCode = requestChoice;
        pendingTrackIndex = contextMenuItemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {

            boolean needExplanation = false;

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                needExplanation = true;
            }

            if(needExplanation) {
                // showConfirmDialog connects this one listener to both buttons, so it has to
                // branch. OK asks the system for storage permission with the saved request code.
                // Cancel and anything else drop the pending request.
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch(whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71253.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };

                // Dismissing the dialog with back or an outside tap drops the pending request, the
                // same as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                String permissionReason = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionReason, okClickListener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestChoice);
            }

        } else {
            // Maps request codes to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION_SOUND
            // and 3 to TYPE_ALARM_SOUND (4). Any other code sets nothing, but the pending fields
            // are still cleared.
            switch(requestChoice) {
            case REQUEST_CODE_RINGTONE:
                setTrackAsSound(contextMenuItemIndex, TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND: 
                setTrackAsSound(contextMenuItemIndex, TYPE_NOTIFICATION_SOUND);
                break;
            case REQUEST_CODE_ALARM_SOUND: 
                setTrackAsSound(contextMenuItemIndex, TYPE_ALARM_SOUND);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen that manages write settings for this package, and onActivityResult picks up
     * the result under REQUEST_ACTION_MANAGE_WRITE_SETTINGS to continue with the storage
     * permission.
     */
    private void requestWriteSettingsPermission(int requestChoice, int contextMenuItemIndex) {
        pendingRequestCode = requestChoice;
        pendingTrackIndex = contextMenuItemIndex;

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch(whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pridetia.quranaudiolengkap30juz"));
                            startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

        String permissionReason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionReason, okClickListener, cancelListener);
    }

    /**
     * Returns the localised label used in error toasts. Any value other than the three TYPE_
     * constants throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch(type) {
        case TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case TYPE_NOTIFICATION_SOUND:
            name = getString(R.string.notification_sound);
            break;
        case TYPE_ALARM_SOUND:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;               
    }

    /**
     * The checks run in order, and each failure shows a long toast and returns: external storage
     * mounted, a playlist present, a valid index with an item, the item not a live stream, and a
     * phone radio for ringtones. Only after all pass does SetRingtoneService start with the item,
     * the playlist folder and the sound type.
     */
    private void setTrackAsSound(int index, int soundType) {

        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
            
                // Devices with no phone radio cannot take a ringtone, but notification and alarm
                // sounds are still allowed on them.
                if(!hasPhoneService() && soundType == TYPE_RINGTONE) {
                    Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(intent);
                
            } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The same click listener serves OK and Cancel, so callers tell the buttons apart by
     * whichButton. The cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(
        String message, 
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        
        confirmDialog.show();
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available. It returns false only when the phone
     * type is PHONE_TYPE_NONE, for example on a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService() {

        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * The sound request codes double as runtime permission request codes and as pendingRequestCode
     * values, and -1 means nothing is pending. 50 is the activity request code for the
     * write-settings screen.
     */
    private static final int REQUEST_CODE_NONE = -1;
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra. soundTypeName and the request-code
     * switches accept only these three values.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog and a pending metadata fetch survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Bundle keys that restore the refresh menu state, the playlist-expandable flag and the title
     * text after recreation.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. 2 is the metadata dialog and
     * 3 is the progress dialog shown while metadata loads.
     */
    static final int AUDIO_DIALOG_TRACK_INFO_ID = 2;
    static final int AUDIO_DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Keys in the file returned by getPlayerPreferences, not in this activity's own getPreferences
     * file. Each holds an enum name that savedRepeatMode and savedShuffleMode read back with
     * valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Launch intent extras read in onCreate. AutoPlayTrack gives a track index to start, and
     * fromNotification suppresses auto-play of the first track.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Starts at Color.WHITE. onCreate replaces it with AppInfo.getAppNameResId only while it still
     * holds that value. The share paths use it to get the app name when no track text is
     * available.
     */
    int appNameResId = Color.WHITE;
    /**
     * Hold an unfinished ringtone, notification or alarm request across the rationale dialog, the
     * settings screen and the permission prompt. Every outcome resets them to -1.
     */
    private int pendingRequestCode = REQUEST_CODE_NONE;
    private int pendingTrackIndex = -1;
 
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
     * the description scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo sets these fields, and they are saved to
     * and restored from the instance state, so a recreated activity can show the dialog again with
     * the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose metadata is being fetched, and pendingTask is the loader
     * doing it. pendingItem goes into the saved state, and when it comes back onCreate loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastHtml;
    boolean showingTrackInfo;

    /**
     * True when the track arrays need Audio71253_PlaylistManager to expand them. It decides
     * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    private PlayerType audioType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when the two match, so that both share one object.
     */
    private Playlist playlist;

    private CacheSession playlistLoader;

    private Toast toast = null;

    /**
     * Both start at the same fixed value until applyToolbarColor, called from onCreate and
     * onToolbarSwatchReady, sets them from the theme or toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * audioService comes from the binder in onServiceConnected, is null until then, and is set to
     * null in onDestroy. serviceBinding is set before bindService, so a second onStart during a
     * pending bind does not bind again. onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled only through cacheConnection. The code paths here fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    private boolean resumedFromRetain;
    /**
     * progressWhenReady records a refresh animation that was asked for before the refresh menu
     * item existed, so onCreateOptionsMenu can start it. needRefreshAction decides whether the
     * refresh item is kept in the menu.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gate the ringtone, notification, alarm and share entries, both when the row menu is built
     * and when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

	/**
	 * Non-null only while the menu includes the refresh action. Expanding its action view is the
	 * refresh animation.
	 */
	private MenuItem refreshMenuItem;
   
    private boolean shareMenuItemEnabled = true;

    private TextView titleView;

    /**
     * Found lazily and cached. Callers check for null because the music controls stub may not have
     * inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Looked up again on every updatePlayerUi and set to null in onStop. Code that runs outside
     * those calls therefore checks for null or looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean textBlinkVisible = false;

    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no-track string.
     */
    private String statusText;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo and onPrepareDialog use it to show and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * autoPlayTrack is a track index from the launch intent, or -1 for none. autoPlayPending asks
     * for track 0 instead. Whichever of onServiceConnected and refreshTrackList first has both a
     * playlist and a service consumes them, so auto-play is attempted at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * On connection it takes the AudioService from the ServiceBinder's serviceRef, which may yield
     * null, so later uses check for it. It then refreshes the player, reconciles this playlist
     * with the service's, handles any pending auto-play and redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;

                updatePlayerUi();

                if(audioService != null && isCurrentPlaylistPlaying()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

                if(playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        if(playlist.matches(audioServicePlaylist)) {
                            // Adopting the service's instance means the current index, shuffle
                            // order and playback state shown here follow the service directly.
                            // startIndex is reset and auto-start turned off so adopting the
                            // playlist does not start playback.
                            playlist = audioServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, gets this screen's playlist
                        // without auto-start, so it is ready for the first play tap.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // As in refreshTrackList, playback starts only when the service is stopped, or
                    // paused on another playlist.
                    boolean playNow = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit index takes priority over autoPlayPending. Both are cleared even
                    // when playback does not start, so returning to a running service never
                    // triggers a second auto-play.
                    if(autoPlayTrack >= 0) {
                        if(playNow) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if(autoPlayPending) {
                            if(playNow) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }

                updateShuffleIndicator(currentShuffleMode());
                updateRepeatIndicator(currentRepeatMode());
            } 

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    /**
     * On connection it loads the shared audio_cache.dat and then calls mergeAndDelete with this
     * screen's own cache file. On disconnection it drops playlistLoader as well as clearing the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.load("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio71253_cache.dat");
            } 

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                playlistLoader = null;
            }
        };

    /**
     * Creates the adapter on the first call and afterwards only points it at the current playlist.
     * It then restores the saved scroll position and runs the same auto-play rule as
     * onServiceConnected. For example, with the service paused on this same playlist nothing
     * starts, but paused on another screen's playlist, the requested track plays.
     */
    private void refreshTrackList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio71253);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();

        if(playlist != null && audioService != null) {
            boolean playNow = false;
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped()) {
                    playNow = true;
                } else {
                    if(audioService.isPaused()) {
                        if(!isCurrentPlaylist) {
                            playNow = true;
                        }
                    }
                }
                if(playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if(autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                    if(audioService.isStopped()) {
                        playNow = true;
                    } else {
                        if(audioService.isPaused()) {
                            if(!isCurrentPlaylist) {
                                playNow = true;
                            }
                        }
                    }
                    if(playNow) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

    }

    /**
     * Asks the manager to load Audio71253_playlist.json, passing the maximum acceptable age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and
     * onRestart pass 86,400,000, which is 24 hours.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.action.LOAD", null, this, Audio71253_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71253_playlist.json");
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers an empty playlist shell with the manager through setLoadedPlaylist before the
     * EXPAND request. The shell carries this screen's id, source, current shuffle and repeat modes
     * and owner class name. The intent names the resource arrays to read and asks for a save
     * afterwards. The manager replies with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and
     * either reply stops the animation started here.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71253_PlaylistManager.class);
 
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio71253/playlist_496147_504518_71253";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio71253_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71253_track_files);
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71253_track_titles);
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71253_track_descriptions);
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71253_track_types);
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71253_playlist.json");
        managerIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw. The result is null only when getPlayerPreferences returns
     * null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if(null != preferences) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Same as savedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode savedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPlayerPreferences();
        if(null != preferences) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
     * used only when savedShuffleMode returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Resolved like currentShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if(audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads listIndex, default 0, from this activity's own preferences file, the one
     * saveListPosition writes.
     */
    private void restoreListPosition() {

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(null != preferences) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when none is fully visible (-1). When a
     * playlist exists it also saves its playback state and current index. Everything is committed
     * in one edit.
     */
    private void saveListPosition() {

        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if(null != editor) {

                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist by matches, whatever its state; paused and
     * stopped count too.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Any non-null service playlist that this playlist matches counts, so a stopped service
        // still holding this playlist returns true.
        boolean playing = false;
        if(audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(playlist.matches(audioServicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * If the menu already exists, the refresh item's action view is expanded now. Otherwise
     * progressWhenReady is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean allowAnimation = true;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            allowAnimation = false;
        }

        progressWhenReady = allowAnimation;
    }

    /**
     * Collapses the action view if it is present, and always clears the deferred flag so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * A fixed, private preferences file, separate from the per-activity getPreferences file that
     * holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.pridetia.quranaudiolengkap30juz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the service holds this playlist, it enables the seek bar, sets its maximum to the track
     * duration, fills in the position, the total time and, if needed, the title, starts the
     * one-second progress poll while playing and attaches the seek listener. Otherwise it disables
     * the bar, zeroes both times, shows the no-track title and redraws the list. Nothing happens
     * when the seek bar view is missing.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when there is no cached title
                    // view, no text yet, or the no-track placeholder. A title or error message set
                    // by a broadcast is kept. playTrack sets titleView to null to force the
                    // replacement.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted.
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if(totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // The first progress tick runs one second later. progressRunnable then
                        // reposts itself every 1000 ms for as long as the service reports it is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, because fromUser is false for the setProgress calls
                // made by broadcasts and the poll. The label follows the drag even when the
                // service holds another playlist, but the service only seeks when it holds this
                // one.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener(){

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                            if(fromUser && audioService != null) {
                                if(isCurrentPlaylistPlaying()) {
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

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager receives the playlist through the static setLoadedPlaylist, not through the
     * intent, so it must be set before startService. The manager writes Audio71253_playlist.json
     * and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.action.SAVE", null, this, Audio71253_PlaylistManager.class);
        intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", "Audio71253_playlist.json");
        Audio71253_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // seekbar ui
    private void setTrackTitle(String title) {
        // statusText is updated even if the title view cannot be found, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blink timer and leaves the current-time label visible. It acts only when both
     * blinkTask and the label exist.
     */
    private void startBlinking() {
        if(blinkTask != null) {
            if(currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE); 
            }
        }
    }

    /**
     * Marks the index as current in the playlist, then reads the item through the adapter. Without
     * an adapter item nothing is sent to the service. The play intent goes through startService so
     * the service keeps running after this screen unbinds. The service is bound here if it is not
     * already, and otherwise the player is refreshed at once.
     */
    private void playTrack(int index) {

        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlayerUi take the new
                // track's now-playing text instead of the old title.
                titleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label according to textBlinkVisible and then flips
     * the flag. startBlinking stops it and makes the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    if(textBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    textBlinkVisible = !textBlinkVisible;
                }
            }
        });

    /**
     * Polls the service position once a second. It stops rescheduling itself as soon as the
     * service is not playing, so a new poll starts only when updatePlayerUi runs again while
     * playing.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                if(audioService != null) {
                    if(seekBar != null) {
                        int seekPosition = audioService.getCurrentPosition();
                        if(seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };

    /**
     * -1 means primaryColor is the primary text color of the toolbar theme; with no toolbar theme
     * the previous primaryColor is kept. secondaryColor, used for the shuffle and repeat icons, is
     * the toolbar theme's inactive form of primaryColor, or primaryColor itself without a toolbar
     * theme.
     */
    private void applyToolbarColor(int color) {

        if(color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        // The transport buttons, the title and both time labels take primaryColor. The shuffle and
        // repeat indicators take secondaryColor here, and updateShuffleIndicator and
        // updateRepeatIndicator later recolour them to primaryColor when their mode is active.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71253_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the static parentChecker with the "material" style name to decide whether up-navigation
     * has a parent to go to.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. If the grant was given and a request is
     * still pending, it continues to the storage permission step with the same request code and
     * track. If not, the pending request is dropped. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
            {
                if(canWriteSettings()) {
                    if(!(pendingRequestCode == REQUEST_CODE_NONE ||
                         pendingTrackIndex == -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = REQUEST_CODE_NONE;
                    pendingTrackIndex = -1;
                }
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
     * Handles the music control buttons. Prev and next go to the service only when it holds this
     * playlist. Otherwise they move this playlist's current index locally and redraw the list
     * without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if(viewId == R.id.play) {
                if(audioService != null) {
                    // Play hands this screen's playlist to the service before every request, so a
                    // service left on another screen's playlist switches to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is requested, or 0 when there is no playlist.
                    // The service is responsible for the case where the index is -1.
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }

            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if(viewId == R.id.prev) {

                // isCurrentPlaylistPlaying returns true only with a non-null audioService, so the
                // service is available inside this branch.
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }

            } else if(viewId == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }

            } else if(viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if(viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Row menu items use the track index as their item id, and the group id selects the action.
     * Groups 1 to 3 set sounds through the permission chain, 6 opens the metadata dialog, and 4
     * shares the track. Groups 11 to 19 download, cancel, delete, reset, stop, pause or play that
     * track. Unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId != -1) {
            final int groupId = item.getGroupId();
            switch(groupId) {
            case 1:
                {
                    if(ringtoneMenuEnabled) {
                        // The write-settings grant is checked first. Only once it is present does
                        // the request move on to the storage permission and then to
                        // SetRingtoneService.
                        if(canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                        }
                    }
                }
                break;
            case 2:
                {
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
                        }
                    }
                }
                break;
            case 3:
                {
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemId);
                        }
                    }
                }
                break;
            case 6:
                {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            // pendingItem is set before showDialog because onPrepareDialog for the
                            // progress dialog reads it to decide which metadata loader to start.
                            pendingItem = audioItem;
                            showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                }
                break;
            case 4:
                {
                    if(shareMenuEnabled) {

                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if(audioItem != null) {
                                String message = describeTrack(audioItem);
                                if(message.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    message = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                
            default:
                {
                    switch(groupId) {
                    case 19:
                        {
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    Intent intent;
                                    // Without a bound cache service, deletion is sent as a DELETE
                                    // intent carrying the uri. With one, it is a direct call.
                                    if(audioCacheService == null) {
                                        intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    } else {
                                        audioCacheService.delete(audioItem.uri);
                                    }
                                }
                            }
                        }
                        break;
                    case 18:
                        {
                            // Group 18 resets the stored progress of the track to 0. If it is the
                            // service's current track on this playlist, the service also seeks to
                            // 0. The list is redrawn only when something changed, which for a
                            // track that is not current requires a bound cache service.
                            if(audioService != null && playlist != null) {
                                boolean refresh = false;
                                if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    AudioCacheService activeCache = audioCacheService;
                                    if(activeCache != null) {
                                        activeCache.setProgress2(playlist.getUri(itemId), 0);
                                    }
                                    refresh = true;
                                } else {
                                    AudioCacheService activeCache = audioCacheService;
                                    if(activeCache != null) {
                                        activeCache.setProgress2(playlist.getUri(itemId), 0);
                                        refresh = true;
                                    }
                                }
                                if(refresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    case 17:
                        {
                            // Group 17 stops playback, but only when this row is the current track
                            // of the playlist the service holds. Other rows do nothing.
                            if(audioService != null && playlist != null) {
                                if(playlist.matches(audioService.getPlaylist())) {
                                    if(playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break; 
                    case 16:
                        {
                            // Group 16 pauses, with the same condition as stop: this row has to be
                            // the service's current track on this playlist.
                            if(audioService != null && playlist != null) {
                                if(playlist.matches(audioService.getPlaylist())) {
                                    if(playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                        break; 
                    // 11 downloads a remote, non-live track and plays it when the download
                    // completes. The play request travels as a PendingIntent. Each PendingIntent
                    // gets its own IdGenerator.next() code because getService with flags 0 hands
                    // back an existing PendingIntent when the code and intent match, keeping that
                    // one's old extras.
                    case 11:
                        {
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    if(audioItem.isRemote()) {
                                        boolean allowDownload = true;
                                        if(audioItem.type.isLiveStream()) {
                                            allowDownload = false;
                                        } 
                                        if(allowDownload) {
                                            int setAutoplayCode = IdGenerator.next();
                                            Playlist audioPlaylist = playlist;

                                            // The track title goes into the TITLE extra only when
                                            // it is non-empty.
                                            String address = audioItem.title;
                                            Intent intent;
                                            intent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.PLAY", null, this, AudioService.class);
                                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX", itemId);
                                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);
                                            if(null != audioPlaylist) {
                                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_ID", audioPlaylist.id);
                                            }
                                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_MANAGER_PREFIX", Audio71253_PlaylistManager.getActionPrefix());
                                            if(null != address && !address.isEmpty()) {
                                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.TITLE", address);
                                            }
                                            // A playlist load request for Audio71253_playlist.json
                                            // is wrapped in its own PendingIntent with a fresh
                                            // code and attached to the play intent as
                                            // PLAYLIST_LOAD_INTENT.
                                            Intent playListLoadIntent = Audio71253_PlaylistManager.createLoadIntent(this, "Audio71253_playlist.json");
                                            PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), playListLoadIntent, 0);
                                            intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                                            // If the autoplay PendingIntent cannot be created, no
                                            // download starts and an error toast is shown instead.
                                            PendingIntent autoplay = PendingIntent.getService(this, setAutoplayCode, intent, 0);
                                            if(null != autoplay) {

                                                AudioCacheService cacheService = audioCacheService;
                                                if(null != cacheService) {
                                                    // With a bound cache service, the autoplay
                                                    // PendingIntent is passed in the call. Otherwise a
                                                    // DOWNLOAD intent carries it with AUTOPLAY set to
                                                    // true.
                                                    cacheService.download(audioItem.uri, false, true, autoplay);
                                                } else {
                                                    Intent cacheIntent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
                                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", true);
                                                    cacheIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY_INTENT", autoplay);
                                                    startService(cacheIntent);
                                                }

                                                eventName();
                                                getActivityTitleForAnalytics();
                                            } else {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case 13:
                        {
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    AudioCacheService activeCache = audioCacheService;
                                    if(activeCache != null) {
                                        // Group 13 cancels a running download, and only when the
                                        // cache service is bound. No intent fallback exists for
                                        // it.
                                        activeCache.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                        {
                            // Group 12 downloads a remote, non-live track without starting
                            // playback, directly or through a DOWNLOAD intent with AUTOPLAY set to
                            // false. Local items and live streams are ignored.
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null) {
                                    if(audioItem.isRemote()) {
                                        boolean allowDownload = true;
                                        if(audioItem.type.isLiveStream()) {
                                            allowDownload = false;
                                        } 
                                        if(allowDownload) {
                                            Intent intent;
                                            if(audioCacheService == null) {
                                                intent = new Intent("com.pridetia.quranaudiolengkap30juz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
                                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.FROM_URI", audioItem.uri);
                                                intent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.AUTOPLAY", false);
                                                startService(intent);
                                            } else {
                                                audioCacheService.downloadSimple(audioItem.uri);
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both play the chosen track through playTrack.
                    case 15:
                        {
                            playTrack(itemId);
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                    default:
                        {
                            return super.onContextItemSelected(item);
                        }
                    }
                }
                break;
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up in order: the toolbar title, the inflated music controls and their click listeners,
     * the list and its layout manager, any state restored from recreation, the auto-play request,
     * then the playlist, which is loaded, built or left to a load already in progress. The stream
     * used by the volume keys, the ad, the display rotation and the toolbar colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio71253_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            // If inflating the controls gives no view, the stub is hidden so it takes no space.
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
      
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == Color.WHITE) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean resumed = false;
        boolean haveTrack = false;
        // A non-null bundle means the activity is being recreated. That suppresses auto-play and
        // restores the dialog text, the title and the refresh menu flags.
        if(savedInstanceState != null) {
            resumed = true;
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if(pendingItem != null) {
                haveTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent(); 

        boolean startedFromNotification = false;
        if(intent != null) {
            // The launch intent's track index is used only on a fresh start. Track 0 auto-plays
            // only on a fresh start that did not come from the notification.
            autoPlayTrack = resumed ? -1 : intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            startedFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = !resumed && !startedFromNotification;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, and any other playlist is built directly from the four resource arrays and
        // shown at once. During a load, only the flags are set up, and the result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if(!Audio71253_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio71253_track_types, R.array.Audio71253_track_files);

                if(playlistExpandable) {
                    needRefreshAction = true;
                    long maxAge = 86400000L;
                    // The allowed age drops from one day to 0 when track info was showing or a
                    // metadata fetch was pending before recreation.
                    if(showingTrackInfo || haveTrack) {
                        maxAge = 0;
                    }
                    loadPlaylistWithMaxAge(maxAge);
                } else {
                    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                    playlistExpander.id = "Audio71253/playlist_496147_504518_71253";
                    playlistExpander = playlistExpander.fromResources(this, R.array.Audio71253_track_files, R.array.Audio71253_track_titles, R.array.Audio71253_track_descriptions, R.array.Audio71253_track_types);
                    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    playlistExpander.shuffleMode = currentShuffleMode();
                    playlistExpander.repeatMode = currentRepeatMode();
                    playlistExpander.ownerClassName = getClass().getName();
                    playlist = playlistExpander.build();
                    refreshTrackList();
                }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio71253_track_types, R.array.Audio71253_track_files);
                needRefreshAction = playlistExpandable;
            } 
            if(Audio71253_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // ad network...
        {
            LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdHelper.loadAd(this, contentAdLayout);
         }

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
       
        // -1 asks applyToolbarColor to take its colours from the toolbar theme, because the
        // toolbar swatch is not known yet.
        applyToolbarColor(-1);
    }

    /**
     * Builds the dialogs that onPrepareDialog fills. The info dialog clears showingTrackInfo on OK
     * or cancel, so it is not restored after recreation. Cancelling the progress dialog cancels
     * the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

        case AUDIO_DIALOG_TRACK_INFO_ID:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case AUDIO_DIALOG_GETTING_TRACK_INFO_ID:
            {
                dialog = new ProgressDialog(this);

                ProgressDialog progressDialog = (ProgressDialog)dialog;   
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel only acts while a task is pending. removeDialog discards the
                            // instance, so the next showDialog builds a fresh one.
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        }
                    });
            }
            break;

        default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action when there is room, or removed when sharing is
     * disabled. The refresh item is kept only when needRefreshAction is set, and it starts an
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuItemEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if(null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
    
        super.onDelayedAdLoad();
      
        // contentAdLayout...
        {
            LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdHelper.loadAd(this, contentAdLayout);
        }

    }

    /**
     * The metadata task is cancelled and the blink timer stopped before the service reference is
     * dropped, so neither can reach this activity afterwards.
     */
    @Override
    public void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true); 
            pendingTask = null;
        }

        pendingItem = null;
        if(blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set recognized are consumed here, and all others also go to the superclass. The
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean recognized = false;

        switch (itemId) {
        // This item shows the no-current-track toast whatever is playing.
        case R.id.goto_current_track:
            {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                recognized = true;
            }
            break;
        case R.id.refresh:
            {
                // The scroll position is saved before re-expanding, so refreshTrackList can
                // restore it once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                recognized = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                recognized = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                recognized = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                recognized = true;
            }
            break;
        case R.id.share:
            {
                String message = "";
                // The share text comes from the service's now-playing text when it has a track,
                // skipping the no-track placeholder and appending the uri for remote items.
                // Otherwise it comes from this playlist's current item through describeTrack. If
                // both are empty, it names the app.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if(playingItem != null) {
                        String url = playingItem.uri;
                        if(playingItem.isRemote()) {
                            if(message.length() > 0) {
                                message += " ";
                            }
                            message += url;
                        }
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if(message.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                recognized = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                recognized = true;
            }
            break; 
        }

        return recognized || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are saved on every pause, so restoreListPosition has a
     * fresh value when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        resumedFromRetain = false;
    }

    /**
     * The info dialog shows each section, with its heading, divider and text, only when that field
     * is non-empty. The progress dialog picks a loader for pendingItem: a stream info task for
     * live streams whose uri differs from lastHtml, an asset task for bundled files, and a file
     * task for anything else. Without an item, the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case AUDIO_DIALOG_TRACK_INFO_ID:
            {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out, when the restored offset can be reached.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {

                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case AUDIO_DIALOG_GETTING_TRACK_INFO_ID:
            {
                final AudioItem audioItem = pendingItem;
                if(audioItem != null) {  
                    if(audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastHtml skips the network fetch and
                        // shows the dialog with empty metadata.
                        if(hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio71253MetadataListener(this, audioItem));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoCallback metadataListener = new Audio71253TrackInfoLoadedCallback(this, audioItem);

                        // Asset paths are prefixed with the playlist folder when it is set. For
                        // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if(audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                            pendingTask = assetMetadataTask;
                            try {
                                String fileUrl = audioItem.uri;
                                if(playlist != null) {
                                    String prefix = playlist.folder;
                                    if(prefix != null && !"".equals(prefix)) {
                                        fileUrl = prefix + "/" + fileUrl;
                                    }
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileUrl);
                                assetMetadataTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
                                                showTrackInfo(audioItem, TrackMetadata.empty());
                                            }
                                        });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
                            pendingTask = fileMetadataTask;
                            fileMetadataTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO_ID);
                                }
                            });
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same preference-first lookup the indicators use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int modeMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(modeMenuId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int modeMenuId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case OFF:
                    modeMenuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeMenuId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem modeItem = repeatMenu.findItem(modeMenuId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code identifies which sound to set, and the track comes from pendingTrackIndex.
     * The first grant result has to be PERMISSION_GRANTED. The pending fields are cleared after
     * every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_CODE_RINGTONE:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }
        case REQUEST_CODE_NOTIFICATION_SOUND:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
        case REQUEST_CODE_ALARM_SOUND:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, TYPE_ALARM_SOUND);
                }
                break;
            }
        default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }       
        }

        pendingRequestCode = REQUEST_CODE_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded. A stored EXPANDED status triggers a new expansion,
     * SAVED reloads the file with a one-day maximum age, and any other status leaves the playlist
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio71253_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    public void onResume() {

        super.onResume();
      
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * While the info dialog is showing, the description scroll offset is read from the live view
     * so the restored dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START action unless a bind is already done or in progress. It then
     * registers each receiver if it is not already registered. Finally it refreshes the player,
     * which shows the idle state until onServiceConnected fills in the service's state.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioType = PodcastPreferences.getPlayerType(this);
        
        if(!serviceBound) {
            if(!serviceBinding) {
                serviceBinding = true;
                Intent appIntent = new Intent("com.pridetia.quranaudiolengkap30juz.audio.action.START", null, this, AudioService.class);
                appIntent.putExtra("com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE", 0);

                bindService(appIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.broadcast.STATE_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridetia.quranaudiolengkap30juz.Audio71253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service and unregisters the three receivers. The cached title and seek bar views
     * are dropped so the next start looks them up again, and the refresh animation is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio71253_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On a background thread, it brings each playlist track's cache record in line with the files
     * on disk and with what the service is playing. It returns true when any record changed, and
     * onPostExecute then redraws the list. The activity field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio71253 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean localStoragePresent = CacheSettings.isCacheEnabled();
                boolean activelyCaching = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    // When the service holds another playlist, the placeholder from
                    // AudioItem.empty() is used as the current item, so no track here is matched
                    // as playing.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    refresh = false;
                    for(int i = 0;i < playlistSize && !isCancelled();++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        boolean sameItem = item.isSameAs(currentItem);
                        if(activity.audioCacheService.contains(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                            // A record marked downloaded whose file is missing, or whose cache is
                            // disabled, is unmarked. A record in the DOWNLOADED state but not
                            // flagged is flagged when its file exists, and otherwise reset to
                            // NONE.
                            if(cacheItem.downloaded) {
                                if(!(localStoragePresent && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                    refresh = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(localStoragePresent && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued remote, non-live track starts
                            // downloading. A record still marked PLAYING or STREAMING that is not
                            // the service's current track on this playlist is set to STOPPED.
                            if(activelyCaching && (state == CacheItem.CacheState.QUEUED)) {
                                if(item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadSimple(item.uri);
                                }
                            } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameItem)) {
                                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused, so the list shows the live status.
                        if(isCurrentPlaylist && sameItem) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                } else {    
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                }
                                refresh = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the download flags are checked. Records whose flag
                    // already matches the file on disk skip the refresh.
                    int playlistSize = activity.playlist.size();
                    refresh = false;
                    for(int i = 0;i < playlistSize && !isCancelled();++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String fileUri = item.uri;
                        if(activity.audioCacheService.contains(fileUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                            if(cacheItem.downloaded) {
                                if(localStoragePresent && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fileUri, false);
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(localStoragePresent && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(fileUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            refresh = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService activeCache = activity.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;

            // A cancelled task never redraws. The list refreshes only when a change was reported
            // and the activity still has its RecyclerView.
            if(!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A swatch colour of -1 leaves the controls' background unchanged. The foreground colour is
     * passed on in either case, and -1 there makes applyToolbarColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
   
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tapping a row plays that track. Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if(index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row index as its item id, which onContextItemSelected reads back as the
     * track. The info entry appears only when the row has an item, and the ringtone entry only on
     * devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                if(hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
