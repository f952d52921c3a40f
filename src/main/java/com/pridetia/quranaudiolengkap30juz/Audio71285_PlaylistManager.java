/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the instance and in private shared preferences, so static helpers such as isLoading can check
 * progress without a reference to the service. The current playlist lives in a static field: a
 * successful LOAD or EXPAND replaces it and SAVE writes it out, so EXPAND and SAVE need a playlist
 * already in place. CANCEL is acted on in onStartCommand on the main thread, which sets a flag and
 * cancels the current loader or expander while onHandleIntent may still be busy.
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

public class Audio71285_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; a save also replaces it with its own loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by callers of getLoadedPlaylist and setLoadedPlaylist, so it
	 * outlives the service between intents.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so each later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	public Audio71285_PlaylistManager() {
		super("Audio71285_PlaylistManager");
	}
	/**
	 * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist; the one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent=new Intent("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.LOAD",null,context,Audio71285_PlaylistManager.class);
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",fileName);
		long maxAge =0L;
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
		return intent;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING, as does an IOException from the loader.
		if (playlist!=null&&(fileName!=null&&!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// The field now holds the saving loader; onDestroy leaves it running while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) return;
			try {
				loader.save(this,fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}
	/**
	 * Failure paths report through this one broadcast; receivers tell the cases apart by the
	 * STATUS extra, with FILENAME and PLAYLIST_ID added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent=new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS",status.name());
		if (fileName!=null) intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",fileName);
		if (playlistId!=null) intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent=new Intent();
		intent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",fileName);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. If the
	 * read is cancelled without throwing, the status stays as it was.
	 */
	private  Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Object playlist = null;
		if (loader!=null) {
			playlist = null;
			try {
				// The clock is read before the load starts. Example: maxAge 86400000 and a
				// timestamp 90000000 ms before now give an age of 90000000, which exceeds the
				// limit, so the status becomes STALE and null is returned.
				long now=System.currentTimeMillis();
				loader.load(this,fileName);
				if (!loader.isCancelled()&&!loader.hasFailed()){
				long age=now-loader.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if (maxAge>0L&&(age<0L||age>maxAge))
				{ setStatus(PlaylistStatus.STALE);
				return (Playlist)playlist; }
				playlist=loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the new playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded((Playlist)playlist);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, distinct from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} return (Playlist)playlist;
	}
	/**
	 * commit writes synchronously, so a getStatus call right after setStatus already sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) { SharedPreferences preferences = getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager", Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(key, playlistStatus.name());
			editor.commit();
		}
	} }
	/**
	 * Status changes go through here so the instance field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus playlistStatus) { this.status = playlistStatus;
	saveStatus("STATUS", playlistStatus); }
	/**
	 * Reads the value last stored by setStatus from the same preferences file, falling back to
	 * UNKNOWN when none is stored; any context can call it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
	PlaylistStatus result = defaultStatus;
	SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager", Context.MODE_PRIVATE);
	if (preferences != null && preferences.contains("STATUS")) {
		String name = preferences.getString("STATUS", defaultStatus.name());
		PlaylistStatus storedStatus = PlaylistStatus.valueOf(name);
		result = storedStatus;
	}
	return (PlaylistStatus)result;
	}
	public static String getPackagePrefix() {
		return "com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.";
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus current = getStatus(contextWrapper);
		PlaylistStatus expanding = PlaylistStatus.EXPANDING;
		if (current == expanding) result = true;
		return result;
	}
	/**
	 * EXPANDING counts as loading here, and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		PlaylistStatus loading = PlaylistStatus.LOADING;
		boolean result = true;
		if (current != loading) {
			PlaylistStatus expanding = PlaylistStatus.EXPANDING;
			if (current != expanding) {
				result = false;
			}
		}
		return result;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus current = getStatus(contextWrapper);
		PlaylistStatus saving = PlaylistStatus.SAVING;
		boolean result = true;
		if (current != saving) {
			PlaylistStatus expanding = PlaylistStatus.EXPANDING;
			if (current != expanding)
				result = false;
		}
		return result;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless the status is SAVING, so a save in
		// progress can finish; the expander is cancelled whatever the status.
		if ((this.status!=PlaylistStatus.SAVING)&&(this.loader!=null))
		if ((this.loader.isPending())||(this.loader.isRunning())) {
			this.loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander!=null)&&((this.expander.isPending())||(this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if ("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the file name is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String fileName=intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day, used only when the intent lacks this extra.
				long maxAge=intent.getLongExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				if ((fileName==null)||("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				} else {
					Playlist playlist=loadPlaylist(fileName,maxAge);
					// Cancellation from the flag, the loader or the expander takes precedence, so
					// a playlist read just before a CANCEL is dropped and CANCELLED_LOADING is
					// sent instead.
					if ((cancelled) || ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent=new Intent();
							loadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// Assigns the static field, making the playlist available to later
							// EXPAND and SAVE intents and to getLoadedPlaylist.
							this.loadedPlaylist = playlist;
							loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once into a local, so the rest of the expand works on
				// one value.
				Playlist current = loadedPlaylist;
				if (current != null) {
					String playlistId = current.id;
					int filesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					// Saving needs both the SAVE_AFTER_EXPANDING flag and a non-empty name; a null
					// name passes this check and is then rejected in savePlaylist with
					// ERROR_SAVING.
					if ((!"".equals(fileName)) &&
							(intent.getBooleanExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					// A CANCEL that arrived before this point ends the request before any resource
					// is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources resources = getResources();
							expandedPlaylist = null;
							if (resources != null) {
								// Kept in a field so a CANCEL or onDestroy can cancel it while
								// expand runs on this thread.
								this.expander = new Playlist.PlaylistExpander(current.id, current.title);
								expandedPlaylist = null;
								if (this.expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions=resources.getStringArray(descriptionsResId);
									String[] trackTypes=resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander=this.expander;
									playlistExpander.author=current.author;
									// The new playlist keeps the current id and title, copies the
									// author, and takes its tracks from the four string-array
									// resources named by the intent extras.
									expandedPlaylist=playlistExpander.expand(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					} if ((this.expander!=null)&&(this.expander.isCancelled())) {
						// A cancelled expander yields CANCELLED_EXPANDING even if expand returned
						// a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded((Playlist)expandedPlaylist);
						if (expandedPlaylist!=null) {
							Intent expandedIntent=new Intent();
							expandedIntent.setAction("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							// Replaces the shared playlist, so later SAVE intents write the
							// expanded version.
							this.loadedPlaylist=expandedPlaylist;
							expandedIntent.putExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast; if it fails, the
						// status moves from EXPANDED to ERROR_SAVING, but the expanded playlist
						// stays loaded.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist,fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName=intent.getStringExtra("com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist,fileName);
			} else if ("com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent reaches the worker queue, so
		// CANCEL can stop a LOAD or EXPAND still running; super then queues the CANCEL intent,
		// which does nothing in onHandleIntent.
		if (intent!=null&&"com.pridetia.quranaudiolengkap30juz.Audio71285.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null) loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander!=null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
