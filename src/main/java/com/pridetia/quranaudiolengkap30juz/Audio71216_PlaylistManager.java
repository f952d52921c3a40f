/*
 * Runs playlist work on a background worker: loading a playlist file, expanding a loaded
 * compressed playlist into full track lists from string-array resources, and saving a playlist to
 * a file. Results go out as local broadcasts and, for loads and expansions, to AudioService. The
 * current status is kept in a volatile field and also committed to SharedPreferences, so the
 * static readers can report it from any component. A static field holds the last loaded or
 * expanded playlist, which EXPAND uses as its source and SAVE writes out. A cancel request is
 * handled in onStartCommand on the main thread by setting flags that the worker checks after each
 * step.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the fields they share are volatile so each thread sees the other's
 * writes.
 */
public class Audio71216_PlaylistManager extends IntentService {
    /**
     * A new loader replaces this for every load and save, so cancellation always reaches the one
     * currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set from the main thread by a cancel intent and checked by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND set it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Mirrors the persisted status; broadcastError sends its name as the failure reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return "com.pridetia.quranaudiolengkap30juz.Audio71216.PlaylistManager.";
    }

    //アクション：ファイルからプレイリストを読み込む
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    //アクション：プレイリストを展開する
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    //アクション：プレイリストをファイルへ保存
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    //アクション：生成／展開を中止
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    //ブロードキャスト：ロードに成功
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    //ブロードキャスト：ロードに失敗
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    //ブロードキャスト：展開（生成）に成功
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    //ブロードキャスト：保存に成功
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    //ブロードキャスト：プレイリスト生成／展開に失敗
    public static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    //エクストラ：プレイリストが保存されるファイル名、またはロードされたファイル
    public static final String EXTRA_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
    //エクストラ：プレイリストID
    public static final String EXTRA_PLAYLIST_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID";
    //エクストラ：曲リストリソースID
    public static final String EXTRA_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
    //エクストラ：曲名リソースID
    public static final String EXTRA_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
    //エクストラ：説明文リソースID
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    //エクストラ：種類リソースID
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    //エクストラ：プレイリストの最大経過ミリ秒、この値を超えるとプレイリストを解析しない
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    //エクストラ：PlaylistManagerの状態
    public static final String EXTRA_STATUS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS";
    //エクストラ：展開後にプレイリストを保存するかどうか
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //既定の最大経過ミリ秒（1日）
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    //location of status storage
    public static final String PREFS_NAME = "com.pridetia.quranaudiolengkap30juz.Audio71216.PlaylistManager";
    /**
     * The single preferences key under which every status change is stored as the enum name.
     */
    public static final String PREFS_PREFIX_STATUS = "STATUS";

    public Audio71216_PlaylistManager() {
        super("Audio71216_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file that loads without failing
     * is always parsed, however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71216_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file loaded, was not cancelled, and passed the age
     * check; every other outcome returns null with the reason recorded in status. If the loader
     * was cancelled, no status is set here, so it stays LOADING and onHandleIntent reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                //ファイルを読み込む
                long now = System.currentTimeMillis();
                // The current time is read before loading, so time spent reading the file does not
                // count toward the playlist's age.
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // maxAge 86400000 and a file stamped 172800000 ms ago gives age 172800000 >
                    // maxAge, so STALE is set and null is returned; with maxAge 0 this test is
                    // skipped.
                    if ((0 < maxAge) && ((age < 0) || (maxAge < age))) {
                        //有効期限が切れているのでプレイリストを解析しない
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //メタデータが有効な間だけプレイリストを解析する
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet; valueOf throws if the stored string
     * is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_PREFIX_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_PREFIX_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they give the last
     * committed value even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast carrying no playlist id. Otherwise the playlist is wrapped in a new loader stored
     * in the field, so a cancel can reach the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_PREFIX_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The receiver learns the cause from EXTRA_STATUS; filename and playlist id are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so no intent can be handled before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so an in-progress save is not marked
        // cancelled when the service is destroyed; a loader that is loading, or saving under
        // another status, is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD ends with exactly one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or
        // PLAYLIST_ERROR.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies; intents from
                // createLoadIntent carry 0, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that parsed is still discarded
                    // if a cancel arrived during the load. An expander cancelled during an earlier
                    // expansion also counts.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can call getLoadedPlaylist
                            // as soon as they get it.
                            setLoadedPlaylist(playlist);
                            //ロードに使ったファイル名をプレイリストユーティリティーに渡す
                            doneIntent.putExtra(EXTRA_FILENAME, filename);
                            //プレイリストIDをプレイリストユーティリティーに渡す
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                    } else {
                        // Reached when nothing was cancelled but no playlist came back, for
                        // example when the file was stale or not found.
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded.
                        doneIntent.putExtra(EXTRA_STATUS, this.status.name());
                        //ロードに使ったファイル名をプレイリストユーティリティーに渡す
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                } else {
                    //プレイリストがロードされなかったのでプレイリストを展開しない
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //プレイリストを展開する
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist from an earlier load or expansion; without one it fails
                // with an error broadcast that carries no id.
                final Playlist compressedPlaylist = getLoadedPlaylist();
                if (compressedPlaylist != null) {
                    final String playlistId = compressedPlaylist.id;
                    //プレイリストを生成する
                    //曲リストリソースID
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    //曲名リソースID
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    //説明文リソースID
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    //種類リソースID
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    //保存先ファイル
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    //生成後保存するかどうか
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A null filename makes the equality test false, so saveAfterExpanding can
                    // still be true; savePlaylist then rejects the null name with ERROR_SAVING.
                    Playlist playlist = null;
                    // A cancel that arrived before expansion started stops here, before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressedPlaylist.id);
                        return;
                    }else if (compressedPlaylist != null) {
                        //プレイリスト展開クラスを生成、プレイリストIDと名前をセット
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand runs on this thread.
                            this.expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
                            if (this.expander != null) {
                                //リソースから配列を取得する
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = compressedPlaylist.author;
                                this.expander.description = compressedPlaylist.description;
                                // The four arrays are passed in the same order as the resource IDs
                                // they were read from.
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation outweighs a finished result, so a playlist built after a cancel
                    // is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        //展開したプレイリストをAudioServiceに渡す
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast goes
                        // out and before it replaces the stored playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        //プレイリストが正常に展開されたことを通知する
                        if (playlist != null) {
                            //展開したプレイリストを登録する
                            Intent doneIntent = new Intent();
                            doneIntent.setAction(PLAYLIST_EXPANDED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the compressed one, so a later SAVE
                            // writes the expanded form and a later EXPAND starts from it.
                            setLoadedPlaylist(playlist);
                            //プレイリストIDをプレイリストユーティリティーに渡す
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(doneIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, and its
                        // SAVED or ERROR_SAVING status overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        //プレイリストが展開されなかったので保存しない
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    //プレイリストが展開されなかったので保存しない
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //プレイリストをファイルに保存する
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is stored at that moment, which is the loaded playlist or, after
                // an expansion, the expanded one.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //生成／展開中止、メインスレッドで処理
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the worker sees the flags
        // while it is still busy with an earlier intent. The cancel intent is still queued through
        // super, and onHandleIntent does nothing for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
