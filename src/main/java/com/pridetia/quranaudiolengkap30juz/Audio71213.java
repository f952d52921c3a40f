package com.pridetia.quranaudiolengkap30juz;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the playlist that Audio71213_PlaylistManager loads, plays the tapped track through
 * AudioService, and shows a track's info (dialog 2, with dialog 3 while it is read) from its
 * context menu.
 */
public class Audio71213 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static final String PLAYLIST_FILENAME = "Audio71213_playlist.json";
	private static final String PLAYLIST_ID = "Audio71213/playlist";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the maximum age when the cached
	 * playlist file is loaded.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static final int MENU_TRACK_INFO = 6;

	private static final String ACTION_START = "com.pridetia.quranaudiolengkap30juz.audio.action.START";
	private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";

	private static final String PLAYLIST_ACTION_LOAD = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.action.EXPAND";
	private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pridetia.quranaudiolengkap30juz.Audio71213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private AudioService audioService;
	/** Set while a bind is requested, from onStart to onStop, connected or not. */
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioService = null;
		}
	};

	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio71213_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist built here carries the id but no tracks. The manager reads it through the
	 * static setter and fills it from the resource arrays named in the extras, then saves the
	 * result to PLAYLIST_FILENAME.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio71213_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		Audio71213_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, R.array.Audio71213_track_files);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, R.array.Audio71213_track_titles);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, R.array.Audio71213_track_descriptions);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID, R.array.Audio71213_track_types);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio71213));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * The service gets the screen's list and plays the track at position. Nothing plays before
	 * the service is bound.
	 */
	private void playTrackAt(int position) {
		if (null != playlist && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
		}
	}

	// Fills the track info dialog fields from the item and the stream metadata.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + crlf + crlf + metadata.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(crlf)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(crlf)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(crlf)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(crlf)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item first. The UI work is posted to handler, because the
	 * listener calling this may run elsewhere.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				fillTrackInfo(item, metadata);
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	/**
	 * True for any non-null source that differs from lastBadHtml. A null lastBadHtml makes every
	 * non-null source count as new.
	 */
	private boolean hasNewLastBad(String newLastBad) {
		return newLastBad != null && !newLastBad.equals(lastBadHtml);
	}

	// Shows one section of the track info dialog, or hides it when its text is null or empty.
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		int visibility = null != text && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Negative positions, such as an unbound row, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * The entry uses its action as the group id and the track position as the item id, which is
	 * how onContextItemSelected decodes it.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			menu.setHeaderTitle(playlist.getItem(position).title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Track info only records the item and opens the progress dialog, and onPrepareDialog starts
	 * the actual lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_TRACK_INFO && null != playlist) {
			AudioItem audioItem = playlist.getItem(item.getItemId());
			if (null != audioItem) {
				pendingTrackInfoItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio71213_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Registered for the activity's whole life, so a playlist that arrives while the screen
		// is stopped still reaches the list.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		loadPlaylistFile(ONE_DAY_MILLIS);
	}

	/**
	 * Both dialog buttons and cancelling reset showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup and drops the pending item, so the result
				// does not bring the info dialog back.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 is rebuilt from the trackInfo* fields each time it is shown. Dialog 3 starts the
	 * lookup of the pending item: live streams go to the stream task, assets are read through an
	 * asset file descriptor, and everything else is treated as a file path.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && null != trackInfoView) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem finalInfoItem = pendingTrackInfoItem;
			if (null != finalInfoItem) {
				if (finalInfoItem.type.isLiveStream()) {
					// A live stream whose source equals lastBadHtml skips the network lookup and
					// shows the dialog with empty metadata.
					if (hasNewLastBad(finalInfoItem.uri)) {
						StreamInfoTask task = new StreamInfoTask(new Audio71213$16(this, finalInfoItem));
						trackInfoTask = task;
						task.execute(new String[]{finalInfoItem.uri});
						return;
					}
					showTrackInfo(finalInfoItem, TrackMetadata.empty());
					return;
				}
				TrackInfoCallback listener = new Audio71213$17(this, finalInfoItem);
				if (finalInfoItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String fileName = finalInfoItem.uri;
						String base = playlist.folder;
						// With folder "audio" and source "a.wav" the asset path is "audio/a.wav".
						String path = base != null && !"".equals(base) ? base + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						handler.post(new Audio71213$18(this, finalInfoItem));
					}
					return;
				}
				FileMetadataTask task = new FileMetadataTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{finalInfoItem.uri});
				return;
			}
			// Nothing is pending: the progress dialog is removed with a message, after this
			// prepare call has returned.
			handler.post(new Audio71213$19(this));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!serviceBound) {
			Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
			serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				Playlist loadedPlaylist = Audio71213_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					refreshList();
				}
				return;
			}
			// No saved file could be loaded, so the list is rebuilt from the resource arrays.
			if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			}
		}
	}
}
