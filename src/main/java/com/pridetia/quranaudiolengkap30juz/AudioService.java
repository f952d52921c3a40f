package com.pridetia.quranaudiolengkap30juz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer: assets (the playlist's folder plus the
 * item's uri), files in the download cache, and streams. Screens bind to it (ServiceBinder), hand
 * it their playlist with setPlaylist, and command it with the intents whose actions the
 * get...Action() methods return. It reports through local broadcasts: STATE_CHANGED (extras STATE,
 * PLAYER_TYPE), TRACK_CHANGED (TRACK_INDEX), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION, after a seek) and ERROR (ERROR_MESSAGE). While a track is
 * loaded it shows a notification with previous, play or pause, next and stop; it is a foreground
 * service while preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.pridetia.quranaudiolengkap30juz.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.pridetia.quranaudiolengkap30juz.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The running service, set and read on the main thread only. */
    private static AudioService instance;

    /**
     * The track index the service starts at on its own once the playlist it waits for arrives
     * (see setAutoStart). Screens clear it, with setAutoStart(false), whenever they hand over a
     * playlist or send a command themselves.
     */
    public int startIndex;

    private boolean autoStart;
    private String awaitedPlaylistId;
    private String awaitedTitle;
    private BroadcastReceiver playlistManagerReceiver;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    /** Cleared by a pause that comes while the track is still preparing. */
    private boolean startWhenPrepared;
    private int playerType;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist manager has loaded a playlist. If the service waits for a playlist of that id to
     * start playing (a PLAY intent that named a playlist it did not hold), it takes this one and
     * starts at startIndex. Managers call this from their worker thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A playlist manager has expanded a playlist and passes the expanded one, which keeps the
     * source's id. It is taken on the same terms as in onPlaylistLoaded, so a track to start that
     * only the expansion brought in is started now.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isAwaiting(playlist.id) && playlist.isValidIndex(service.startIndex)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the playlist the one the service plays. A track already loaded keeps playing; the
     * next PLAY, NEXT or PREVIOUS works on this playlist. If the service waits for this playlist
     * (setAutoStart), it starts playing at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist == null) {
            return;
        }
        playlist.playbackState = state;

        if (isAwaiting(playlist.id) && playlist.isValidIndex(startIndex)) {
            clearAwaited();
            play(startIndex, false);
        }
    }

    /**
     * When on, the service starts playing by itself at startIndex once it receives the playlist
     * it waits for. A PLAY intent naming a playlist the service does not hold turns it on; the
     * screens turn it off before their own commands so a late playlist does not start anything.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            clearAwaited();
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The running service's state if it plays this playlist (the same id), else Stopped: the state
     * the playlist's current row shows.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is prepared, playing or paused: then duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True while the loaded track comes from the network rather than an asset or a file. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    /** Milliseconds, or -1 when no track is loaded or the length is unknown (a live stream). */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the loaded track; POSITION_CHANGED follows once the seek is done. */
    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    /** The loaded track's title, or its uri when it has none; "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // Cached copies of streamed tracks are looked up through the cache service.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        clearAwaited();
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), true);
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex(), true);
            }
        }
        // START only starts the service (or comes with a bind); it has nothing more to do.
        return START_NOT_STICKY;
    }

    /**
     * PLAY plays TRACK_INDEX (default: the current index) of the service's playlist. When it
     * names a PLAYLIST_ID the service does not hold, as the cache's autoplay intent does, the
     * service waits for that playlist: it sends PLAYLIST_LOAD_INTENT, and starts the track when a
     * manager delivers the playlist (onPlaylistLoaded). If that manager reports the playlist as
     * not loaded, the wait ends in an ERROR broadcast.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            clearAwaited();
            startIndex = index;
            autoStart = true;
            awaitedPlaylistId = playlistId;
            awaitedTitle = intent.getStringExtra(EXTRA_TITLE);
            listenToPlaylistManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    failAwaited();
                }
            }
            return;
        }

        play(index, false);
    }

    private boolean isAwaiting(String playlistId) {
        return autoStart && awaitedPlaylistId != null && awaitedPlaylistId.equals(playlistId);
    }

    private void listenToPlaylistManager(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            return;
        }
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failAwaited();
            }
        };
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    private void failAwaited() {
        String title = awaitedTitle;
        clearAwaited();
        broadcastError(getString(R.string.audio_service_error_playing,
                TextUtils.isEmpty(title) ? "" : title));
    }

    private void clearAwaited() {
        autoStart = false;
        awaitedPlaylistId = null;
        awaitedTitle = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Makes index current and plays it. The loaded track is resumed when paused and left alone
     * when already playing or preparing, unless restart is set.
     */
    private void play(int index, boolean restart) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        if (!restart && AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else if (state == PlaybackState.Preparing) {
                startWhenPrepared = true;
            }
            return;
        }
        startTrack(item, index);
    }

    private void startTrack(AudioItem item, int index) {
        releasePlayer();
        currentItem = item;
        startWhenPrepared = true;
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        sendLocalBroadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendLocalBroadcast(textChanged);

        try {
            setDataSource(item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    /**
     * An asset opens as folder/uri (just uri without a folder). A remote item plays its cached
     * copy when the cache holds one, and streams otherwise. Any other uri is a file path.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
            finally {
                descriptor.close();
            }
            return;
        }

        if (item.isRemote()) {
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            }
            else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            return;
        }

        player.setDataSource(item.uri);
    }

    /** The path of the track's downloaded copy, or null when there is none on storage. */
    private String getCachedPath(String uri) {
        if (cacheService == null || !cacheService.isCached(uri)) {
            return null;
        }
        String path = cacheService.getFilePath(uri);
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void stop() {
        clearAwaited();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The player failed: the service stops and broadcasts ERROR with the track's title. */
    private void playbackFailed() {
        String message = getString(R.string.audio_service_error_playing, getNowPlayingText());
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startWhenPrepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
        else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The track ended: the playlist's own advance rules pick what comes next under its repeat and
     * shuffle modes. The same track again (repeat one) restarts it; no next track stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            play(playlist.getCurrentIndex(), true);
        }
        else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playbackFailed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        sendLocalBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
        updateNotification();
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground with the notification while preparing or playing; the notification stays,
     * dismissable, while paused, and goes when stopped.
     */
    private void updateNotification() {
        int id = R.id.audio_service_notification;
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(id);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(id, notification);
        }
        else {
            startForeground(id, notification);
        }
    }

    private Notification buildNotification() {
        boolean playing = state != PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous),
                        actionIntent(ACTION_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_service_pause : R.string.audio_service_play),
                        actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next),
                        actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_service_stop),
                        actionIntent(ACTION_STOP));

        Intent screen = getScreenIntent();
        if (screen != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, pendingIntentFlags()));
        }
        return builder.build();
    }

    /** The screen that owns the playlist, told that it was opened from the notification. */
    private Intent getScreenIntent() {
        Intent intent = null;
        if (playlist != null && !TextUtils.isEmpty(playlist.ownerClassName)) {
            intent = new Intent().setClassName(this, playlist.ownerClassName);
        }
        else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fromNotification", true);
        }
        return intent;
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        return PendingIntent.getService(this, action.hashCode(), intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
