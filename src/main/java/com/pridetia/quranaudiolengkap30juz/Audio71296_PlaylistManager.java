/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it when
 * too old, and keeps the result in the static lastPlaylist. An EXPAND builds a fuller playlist
 * from that one plus string-array resources and may save it, and a SAVE writes lastPlaylist to a
 * file. Each stage records a PlaylistStatus both in the status field and in shared preferences, so
 * the static isLoading, isSaving and isExpanding queries can read it from any context. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71296_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * ACTION_LOAD and EXTRA_FILENAME equal the literal strings built into createLoadIntent, so the
	 * equals checks in onHandleIntent match intents made there.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_PREFIX =
			"com.pridetia.quranaudiolengkap30juz.PlaylistManager.";

	// no. of milliseconds in a day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Read in onHandleIntent with DEFAULT_MAX_AGE_MILLISECS (86,400,000 ms) as the fallback; a
	 * value of zero or below turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PREFIX =
			"com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Shared across service instances and with callers of getLastPlaylist and setLastPlaylist; a
	 * LOAD sets it, a successful EXPAND replaces it with the expanded playlist, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; loader and expander below are volatile for the same reason.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio71296_PlaylistManager() {
		super("Audio71296_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, so the loaded file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent( android.content.Context context, String filename) {
		Intent load = new Intent( "com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.action.LOAD",
				null, context, Audio71296_PlaylistManager.class);

		load.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
		load.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return load;
	}

	/**
	 * Returns null when the file is missing, unreadable or older than maxAgeMillis, and sets the
	 * matching status. If the loader is cancelled, it returns null and leaves the status as it
	 * was; if it has failed, it returns null after setting ERROR_LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
                // The clock is read before load runs, so time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTimeMillis - loader.timestamp;

                    // set the age to be 0 to ignore it
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                       setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
                ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if
	 * the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus( android.content.ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences pref = ctx.getSharedPreferences(
				"com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null && pref.contains( "STATUS"))
            playlistStatus = PlaylistStatus.valueOf( pref.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist( Playlist playlist) {
		 lastPlaylist = playlist;
	}

	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException instead ends at ERROR_SAVING plus an ERROR broadcast carrying
	 * the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a CANCEL arriving now targets the saving loader,
			// though onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
				catch (java.io.IOException ex) {
					ex.printStackTrace();
				}
			}
			else
				return;
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus( PlaylistStatus status) {
		this.status = status;
		// The stored copy uses commit, so it is written before setStatus returns and
		// getStoredStatus in another component sees it at once.
		putStoredStatus( "STATUS", status);
	}

	private void broadcastPlaylistSaved( String filename) {
		Intent intent = new Intent();
		intent.setAction( "com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.PLAYLIST_SAVED");

        intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

	}

	private void putStoredStatus( String name,
	PlaylistStatus status) {
		android.content.SharedPreferences pref = getSharedPreferences(
				"com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager",
				Context.MODE_PRIVATE);

		if (pref != null) {
			android.content.SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name, so callers set the failing status
	 * first; filename and playlistId are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction( "com.pridetia.quranaudiolengkap30juz.Audio71296.PlaylistManager.broadcast.ERROR");

        intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
            intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
            intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding( android.content.ContextWrapper ctx) {
		return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading; isSaving below counts it as saving too, so both report true
	 * during an expand.
	 */
	static boolean isLoading( android.content.ContextWrapper ctx) {
		PlaylistStatus playlistStatus = getStoredStatus(ctx);

		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	static boolean isSaving( android.content.ContextWrapper ctx) {
		PlaylistStatus playlistStatus = getStoredStatus(ctx);

		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and IntentService calls onCreate before any
		// onHandleIntent, so it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running or pending loader is marked CANCELLED unless a save is in progress, so
		// destroying the service does not interrupt writing a file.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;

			// LOAD sets LOADING, checks the filename, loads, then sends exactly one of ERROR,
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filedir = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filedir == null || "".equals(filedir)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filedir, null);
				} else {
					playlist = loadPlaylist(filedir, maxAge);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filedir, null);
					} else if (playlist != null) {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory("android.intent.category.DEFAULT");
                            lastPlaylist = playlist;
                            intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filedir);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
						}
					}
					else
					{
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory("android.intent.category.DEFAULT");
						// The status is whatever loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra( "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", filedir);
						broadcastManager.sendBroadcast(intent);

					}
				}
			} else {

				if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					playlist = getLastPlaylist();

					if (playlist != null) {
						String playlistId = playlist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A missing filename is not the empty string, so with the save flag set
						// this is true and savePlaylist then reports ERROR_SAVING for the null
						// name.
						boolean shouldSave = !"".equals(filename)
								&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist= null;

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else
						{
							if (playlist != null) {
								Resources resources = getResources();
								if (resources != null) {
                                    // The expander takes only id and title, so the other metadata
                                    // of the source playlist is copied onto it below.
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
									if (expander != null) {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);

										expander.description = playlist.description;
										expander.author = playlist.author;
										expander.category = playlist.category;
										expander.artwork = playlist.artwork;

										expandedPlaylist = expander.expand( files, titles, descriptions,
                                                trackTypes).build();
                                    }
                                }
                            }
						}
						// Checked after expand returns because onStartCommand can cancel the
						// expander from the main thread while expand is running.
						if (expander != null && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError( null, playlistId);
						}
						else
						{
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(expandedPlaylist);

								if (expandedPlaylist != null) {
									Intent expandedPlaylistIntent = new Intent();
                                    expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    expandedPlaylistIntent.addCategory("android.intent.category.DEFAULT");
                                    // The expanded playlist replaces lastPlaylist, so a later SAVE
                                    // writes the expanded form.
                                    lastPlaylist = expandedPlaylist;
                                    expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(expandedPlaylistIntent);
								}

								// Saving runs after the broadcast, moving status from EXPANDED to
								// SAVING and then SAVED or ERROR_SAVING.
								if (shouldSave)
                                    savePlaylist(expandedPlaylist, filename);

							} else {
								setStatus( PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					} else {

						// EXPAND needs a playlist from an earlier LOAD or setLastPlaylist; without
						// one it fails at once.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again; with a null lastPlaylist it goes straight to
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					savePlaylist( getLastPlaylist(),
							intent.getStringExtra(EXTRA_FILENAME));
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// CANCEL reaches the loader and expander while the worker is still busy with an earlier
		// request; super.onStartCommand still queues the CANCEL, which onHandleIntent ignores.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, whose onDestroy then cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
