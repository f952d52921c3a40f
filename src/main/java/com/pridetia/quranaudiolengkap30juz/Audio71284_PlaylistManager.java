/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file path,
 * expanding the current playlist with tracks taken from string-array resources, and saving a
 * playlist to a path. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can query progress through the static getStatus helpers.
 * Each outcome is announced by a local broadcast carrying the path, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field that outlives a single service
 * instance. Cancel requests arrive through onStartCommand on the main thread; it sets a volatile
 * flag and cancels whichever loader or expander the worker is using.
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

public class Audio71284_PlaylistManager extends IntentService {

	private LocalBroadcastManager
		broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel a running expansion.
	 */
	private volatile Playlist.PlaylistExpander
		expander;
	
	/**
	 * Holds the loader of the current load or save; replaced on every load and save so a cancel
	 * reaches the one in progress.
	 */
	private volatile Playlist.PlaylistLoader
		loader;
	
	/**
	 * Set only by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
	 * on the same instance ends as cancelled.
	 */
	private volatile boolean 
		cancelled;

	/**
	 * Mirrors the last value written by setStatus; broadcasts read it to fill their STATUS extra.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist survives when the service stops after its queue drains; LOAD and
	 * EXPAND replace it before broadcasting.
	 */
	private static Playlist
		currentPlaylist;

	public Audio71284_PlaylistManager() {
		
		super("Audio71284_PlaylistManager");
	}

	/**
	 * Sets max age to 0, which makes loadPlaylist skip its staleness test because that test needs
	 * maxAgeMillis > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(
		Context context,
		String path
	) {

		Intent intent =
			new Intent(
				getActionPrefix() + "action.LOAD",
				null,
				context,
				Audio71284_PlaylistManager.class
			);

		intent
			.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				path
			);
		
		intent
			.putExtra(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long)0
			);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the data is stale, the file is missing, reading fails or the load is
	 * cancelled, leaving the reason in status; only a fresh, successful load returns the playlist.
	 */
	private Playlist loadPlaylist(
		String path,
		long maxAgeMillis
	) {
	
		Playlist playlist = null;
		// Stored in the field before load() runs so a CANCEL arriving mid-load can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			PlaylistStatus failureStatus;
			
			try {

				long timeStart = System.currentTimeMillis();
				
				loader.load(this, path);
				
				if (
					!loader.isCancelled() &&
					!loader.hasFailed()
				) {
					
					// Age is measured from when this load began. Example: start 1,000,000 and
					// loader timestamp 900,000 give 100,000 ms, fresh under a one-day limit; a
					// timestamp later than the start gives a negative age, treated as stale.
					long diffTimeStamp =
						timeStart -
						loader.timestamp;

					if (
						maxAgeMillis > 0 && (
							(diffTimeStamp < 0) ||
							(diffTimeStamp > maxAgeMillis)
						)
					) {

						setStatus(PlaylistStatus.STALE);

						return playlist;
					}

					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent checks for cancellation, so
					// it receives the playlist even if the result is then dropped as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				return playlist;

			} catch (final FileNotFoundException fe) {

				failureStatus = PlaylistStatus.NOT_FOUND;

			} catch (final IOException ie) {

				ie.printStackTrace();

				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only from the catch blocks, since the try block returns on every other path.
			setStatus(failureStatus);
		}

		return playlist;
	}

	/**
	 * Reads the file putStatus writes, named by the action prefix without its trailing dot;
	 * UNKNOWN if nothing is stored yet. valueOf throws IllegalArgumentException if the stored text
	 * is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
			wrapper
				.getSharedPreferences(
					getActionPrefix().substring(
						0,
						(getActionPrefix().length() - 1)
					),
					Context.MODE_PRIVATE
				);
		
		if (preferences != null) {
			
			if (preferences.contains("STATUS")) {
				
				String resultName = preferences
					.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					);
				
				result = PlaylistStatus.valueOf(resultName);
			}
		}

		return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		
		return (
			getStatus(wrapper) ==
			PlaylistStatus.EXPANDING
		);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		
		PlaylistStatus status = getStatus(wrapper);

		return (
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		
		PlaylistStatus status = getStatus(wrapper);

		return (
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	/**
	 * Ends with a dot so action names can be appended directly; the preference file name strips
	 * that dot.
	 */
	static public String getActionPrefix() {
		
		return
			"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.";
	}

	@Override public void onCreate() {

		super.onCreate();

		broadcastManager = 
			LocalBroadcastManager
				.getInstance(
					this
				);
	}

	@Override public void onDestroy() {

		// A loader in the middle of a save is left running when status is SAVING; otherwise an
		// active load or save is marked cancelled.
		if (
			(status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(
				loader.isLoading() ||
				loader.isSaving()
			)
		) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	
		if (
			expander != null &&
			(
				expander.isRunning() ||
				expander.isPending()
			)
		) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; a CANCEL intent also reaches this queue after onStartCommand,
	 * matches no branch and does nothing.
	 */
	@Override protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String path = 
					intent
					.getStringExtra(
						"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
					);
				
				// Without the extra the limit is one day: 1000*60*60*24 = 86,400,000 ms; the long
				// cast on the first operand keeps the product in long.
				long maxAge = 
					intent
						.getLongExtra(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS",
							(long)1000 * 60 * 60 * 24
						);
			
				// A null path sends the error broadcast without a FILENAME extra; an empty path
				// sends it with "".
				if (path == null || "".equals(path)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(path, null);

					return;
				}
				
				Playlist playlist = loadPlaylist(path, maxAge);
				
				// Cancellation outranks the result, so a playlist that loaded is discarded and an
				// error broadcast is sent instead.
				if (
					cancelled ||
					(
						loader != null &&
						loader.isCancelled()
					) ||
					(
						expander != null &&
						expander.isCancelled()
					)
				) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(path, null);
					
					return;
				}
				
				if (playlist != null) {
					
					if (playlist != null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction
						(
							"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_LOADED"
						);

						broadcastIntent.addCategory
						(
							Intent.CATEGORY_DEFAULT
						);
						
						// Stored before the broadcast goes out so receivers calling
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
							path
						);

						broadcastIntent.putExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id
						);
						
						broadcastManager
							.sendBroadcast(broadcastIntent);
					}
					
				} else {
					
					// The STATUS extra tells receivers which failure occurred: STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					Intent broadcastIntent =
						new Intent();

					broadcastIntent
						.setAction
						(
							"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);

					broadcastIntent
						.addCategory
						(
							Intent.CATEGORY_DEFAULT
						);
					
					broadcastIntent
						.putExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS",
							status.name()
						);
					
					broadcastIntent
						.putExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
							path
						);
					
					broadcastManager
						.sendBroadcast(broadcastIntent);
				}
				
			} else
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				// Expansion works on the static current playlist; with none, the outer else
				// reports ERROR_EXPANDING with no path or id.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist != null) {
					
					final String currentPlaylistPath = 
						currentPlaylist.id;

					int filesArrayResourceId = 
						intent
							.getIntExtra
							(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID",
								0
							);

					int titlesArrayResourceId = 
						intent
							.getIntExtra
							(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID",
								0
							);

					int descriptionsArrayResourceId = 
						intent
							.getIntExtra
							(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0
							);

					int trackTypesArrayResourceId = 
						intent
							.getIntExtra
							(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0
							);

					final String newPlaylistPath = 
						intent
							.getStringExtra
							(
								"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
							);

					final boolean saveAfterExpanding;
					
					Playlist newPlaylist = null;
					
					// A cancel received before expansion starts skips the resource reads entirely.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
						
						return;
					} else
					if (currentPlaylist != null) {
						
						Resources resources = getResources();
						
						if (resources != null) {

							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it while expand() runs.
							expander =
								new Playlist.PlaylistExpander
								(
									currentPlaylist.id,
									currentPlaylist.title
								);
							
							if (expander != null) {
								
								String[] files =
									resources
										.getStringArray
										(
											filesArrayResourceId
										);
								
								String[] titles =
									resources
										.getStringArray
										(
											titlesArrayResourceId
										);
								
								String[] descriptions =
									resources
										.getStringArray
										(
											descriptionsArrayResourceId
										);
								
								String[] trackTypes =
									resources
										.getStringArray
										(
											trackTypesArrayResourceId
										);
							
								// The expanded playlist keeps the author, description and artwork
								// of the current one.
								expander
									.author = currentPlaylist.author;
								expander
									.description = currentPlaylist.description;
								expander
									.artwork = currentPlaylist.artwork;

								newPlaylist =
									expander
										.expand
										(
											files,
											titles,
											descriptions,
											trackTypes
										)
										.build();

							} else {
							 
								newPlaylist = null;
							}

						} else {
							
							newPlaylist = null;
						}

					} else {
						
						newPlaylist = null;
					}
						
					// As with loading, a cancel observed after expansion outranks any playlist it
					// produced.
					if (
						expander != null &&
						expander.isCancelled()
					) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylistPath);
						
						return;
					}
				
					if (newPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before it becomes the
						// current playlist below.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent
								.setAction
								(
									"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								);

							broadcastIntent
								.addCategory
								(
									Intent.CATEGORY_DEFAULT
								);
							
							setCurrentPlaylist(newPlaylist);
							
							broadcastIntent
								.putExtra
								(
									"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id
								);
							
							broadcastManager
								.sendBroadcast(broadcastIntent);
						}
						
						// Save only when the flag is set and the path is not "". A null path
						// passes this test; with the flag true, savePlaylist rejects it and
						// reports ERROR_SAVING after EXPANDED was already broadcast.
						saveAfterExpanding =
							"".equals
								(
									newPlaylistPath
								) ? false : 
						intent
						.getBooleanExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
						
						if (saveAfterExpanding) {
							
							savePlaylist
							(
								newPlaylist,
								newPlaylistPath
							);
						}

					} else {

						// Reached when expansion produced no playlist, for example when
						// getResources() returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistPath);
					}

				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			
			} else
			if ((getActionPrefix() + "action.SAVE").equals(action)) {

				// Saves whatever playlist is current; a null playlist or a missing or empty path
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist
				(
					getCurrentPlaylist(),
					intent
						.getStringExtra
						(
							"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME"
						)
				);
			}
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		// handled here so that a cancel request is seen while onHandleIntent() is still busy
		
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) { 
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The super call still queues the intent for onHandleIntent, and the stopSelf call above
		// ends the service once that queue is handled.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * On success status becomes SAVED and PLAYLIST_SAVED is sent; a null playlist, null or empty
	 * path, or IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistPath) {
		
		boolean error = false;
		
		if (
			playlist != null &&
			playlistPath != null &&
			!"".equals(playlistPath)
		) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field with one wrapping this playlist, so a CANCEL during the
			// save targets it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try {
					
					loader
						.save(
							this,
							playlistPath
						);
					
				} catch (final IOException ioe) {

					ioe.printStackTrace();

					error = true;
				}
			}
			
		} else {
			
			error = true;
		}
		
		if (error) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistPath, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(playlistPath);
		}
	}
	
	/**
	 * Writes the field and the preferences together so the broadcast extra and getStatus report
	 * the same value.
	 */
	private void setStatus(PlaylistStatus value) {
	
		status = value;
		
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {

		SharedPreferences preferences = 
			getSharedPreferences
				(
					getActionPrefix().substring
					(
						0,
						(getActionPrefix().length() - 1)
					),
					Context.MODE_PRIVATE
				);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString
					(
						key,
						value.name()
					);

				// commit() writes synchronously, so getStatus in another component sees the new
				// status once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Path and id extras are added only when non-null, so receivers must allow either to be
	 * absent; the STATUS extra is always present.
	 */
	private void broadcastError
	(
		final String playlistPath,
		final String playlistIdentity
	) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction
			(
				"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.ERROR"
			);
		broadcastIntent
			.addCategory
			(
				Intent.CATEGORY_DEFAULT
			);
		broadcastIntent
			.putExtra
			(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.STATUS",
				status.name()
			);
		if (playlistPath != null) {
			broadcastIntent
				.putExtra
				(
					"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
					playlistPath
				);
		}
		if (playlistIdentity != null) {
			broadcastIntent
				.putExtra
				(
					"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.PLAYLIST_ID",
					playlistIdentity
				);
		}
		broadcastManager
			.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String playlistPath) {
		
		Intent broadcastIntent =
			new Intent();
		broadcastIntent
			.setAction
			(
				"com.pridetia.quranaudiolengkap30juz.Audio71284.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
		broadcastIntent
			.addCategory
			(
				Intent.CATEGORY_DEFAULT
			);
		broadcastIntent
			.putExtra
			(
				"com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME",
				playlistPath
			);
		
		broadcastManager
			.sendBroadcast(broadcastIntent);
	}
}
