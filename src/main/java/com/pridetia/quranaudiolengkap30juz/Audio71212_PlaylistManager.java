/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources and saves it, reporting each outcome through local broadcasts. Load,
 * expand and save intents are handled one at a time on the service's worker thread by
 * onHandleIntent. A cancel intent is acted on at once in onStartCommand on the main thread, which
 * flags the running loader or expander. Every step records its status with setStatus, both in a
 * field and in private SharedPreferences, so static helpers such as isLoading can read it from
 * other components. The last loaded or expanded playlist is kept in a static field shared with
 * callers, and successful loads and expansions are also handed to AudioService.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the background loading, expanding and saving of playlists.
 */

public class Audio71212_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; error and not-loaded broadcasts send its name, and
	 * onDestroy checks it so a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Every action and broadcast string starts with this prefix, e.g. ACTION_LOAD is this prefix
	 * followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager.";
	}
	/**
	 * Also names the SharedPreferences file that holds the persisted status.
	 */
	private static final String PACKAGE_PREFIX = "com.pridetia.quranaudiolengkap30juz.Audio71212.PlaylistManager";
	// extras use a prefix without the "Audio71212" part
	private static final String EXTRA_PREFIX = "com.pridetia.quranaudiolengkap30juz.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	public static final String PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

	public static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * Ids of string-array resources read by the expand action; an absent extra yields 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/**
	 * Read only by the load action: an absent extra means one day, and 0 (what createLoadIntent
	 * sends) turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
	 * nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on the worker thread and cancelled from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by all callers: set on load and expand broadcasts or by setCurrentPlaylist, and read
	 * by the expand and save actions.
	 */
	private static Playlist	currentPlaylist	= null;
	public Audio71212_PlaylistManager() {
		super("Audio71212_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reports the last value written even when the service is
	 * not running.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Audio71212_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio71212_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio71212_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			Audio71212_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio71212_PlaylistManager.PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(
				Audio71212_PlaylistManager.PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio71212_PlaylistManager.ACTION_LOAD, null,
			context, Audio71212_PlaylistManager.class);
		intent.putExtra(Audio71212_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio71212_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running on the worker thread; the cancel intent is still queued by super and ignored later
	 * in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (Audio71212_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is the one doing the save, so it is left alone.
		if (status != PlaylistStatus.SAVING
			&& this.loader != null
			&& (this.loader.isRunning() || this.loader.isPending()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (this.expander != null
			&& (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio71212_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio71212_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(Audio71212_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // 1 day
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns a playlist only when it is fresh.
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over any result, so a playlist loaded just
					// before a cancel is not broadcast as loaded.
					if (this.cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (pl != null) {
						// broadcast playlist load success
						broadcastPlaylistLoaded(filename, pl);
					}
					else {
						// The broadcast carries the status left by loadPlaylist, e.g. STALE or
						// NOT_FOUND.
						this.broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (Audio71212_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist, so a load or setCurrentPlaylist
				// must come first.
				final Playlist pl = Audio71212_PlaylistManager.currentPlaylist;
				if (pl == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				Playlist newpl = null;
				final String id = pl.id;
				final int filesResId = intent.getIntExtra(Audio71212_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio71212_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio71212_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Audio71212_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio71212_PlaylistManager.EXTRA_FILENAME);
				// Only an empty filename turns saving off: a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio71212_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					return;
				}
				else if (pl != null) {
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (this.expander != null) {
							// The four arrays are passed to expand in this order, each looked up
							// by its extra's resource id.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							newpl = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked before newpl, so a cancel is reported even if build still returned a
				// playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
				}
				else if (newpl != null) {
					// Status goes EXPANDED first; an optional save afterwards moves it on to
					// SAVING and then SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService, the broadcast and currentPlaylist all get the expanded
					// one.
					AudioService.onPlaylistExpanded(newpl);

					// Also makes newpl the shared current playlist before notifying receivers.
					broadcastPlaylistExpanded(newpl);
					if (saveAfterExpanding) {
						savePlaylist(newpl, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}	
			}
			else if (Audio71212_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio71212_PlaylistManager.EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio71212_PlaylistManager.currentPlaylist, filename);	
			}
			else if (Audio71212_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; the SAVING status keeps onDestroy
	 * from cancelling it mid-write. An IOException falls through to ERROR_SAVING with the
	 * filename.
	 */
	private void savePlaylist(Playlist newpl, String filename)
	{
		if (newpl == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(newpl);
			try {
				if (this.loader == null)
					return;
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex) { ex.printStackTrace(); }
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field used by broadcasts and the stored copy read by the static helpers, keeping
	 * both in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}

	/**
	 * Returns null unless the file loads uncancelled, without failure and within max age. Example:
	 * with max age 86,400,000 and a timestamp 90,000,000 ms before now, diff exceeds the limit,
	 * status becomes STALE and null is returned; a timestamp later than now gives a negative diff
	 * and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist pl = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long lastModifiedMillis = this.loader.timestamp;
					long diffMillis = now - lastModifiedMillis;
					if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// A cancelled loader that did not fail sets no status here; onHandleIntent
						// then reports CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl)
	{
		if (pl != null) {
			Intent broadcastNotify = new Intent();
			broadcastNotify.setAction(Audio71212_PlaylistManager.PLAYLIST_LOADED);
			broadcastNotify.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers can fetch the playlist with getCurrentPlaylist.
			Audio71212_PlaylistManager.currentPlaylist = pl;
			broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
			this.broadcastManager.sendBroadcast(broadcastNotify);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent broadcastNotify = new Intent();
		broadcastNotify.setAction(Audio71212_PlaylistManager.PLAYLIST_NOT_LOADED);
		broadcastNotify.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status name to tell a stale file from a missing or unreadable one.
		broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_STATUS, this.status.name());
		broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastNotify);
	}

	private void broadcastPlaylistExpanded(Playlist pl)
	{
		if (pl != null) {
			Intent broadcastNotify = new Intent();
			broadcastNotify.setAction(Audio71212_PlaylistManager.PLAYLIST_EXPANDED);
			broadcastNotify.addCategory(Intent.CATEGORY_DEFAULT);
			Audio71212_PlaylistManager.currentPlaylist = pl;
			broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
			this.broadcastManager.sendBroadcast(broadcastNotify);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastNotify = new Intent();
		broadcastNotify.setAction(Audio71212_PlaylistManager.PLAYLIST_SAVED);
		broadcastNotify.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastNotify);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastNotify = new Intent();
		broadcastNotify.setAction(Audio71212_PlaylistManager.PLAYLIST_ERROR);
		broadcastNotify.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries the status name plus whichever of filename and playlist id is not
		// null.
		broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastNotify.putExtra(Audio71212_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastNotify);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(
			Audio71212_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns; every setStatus call here runs on the worker
				// thread.
				ed.commit();
			}
		}
	}
}
