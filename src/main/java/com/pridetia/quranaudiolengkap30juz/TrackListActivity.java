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
 * The activity the screens Audio71213, 71215, 71216, 71235, 71251, 71282, 71285, 71286, 71297
 * and PlayerActivity share, written once. A screen lists its playlist,
 * plays the tapped track through AudioService, and shows a track's info (dialog 2, with dialog 3
 * while it is read) from its context menu. Each screen names its resources, its playlist manager
 * (PlayerActivity has none: its list comes straight from its arrays) and the info helpers of its
 * own files, which fill the trackInfo* fields and call back into this class.
 */
public abstract class TrackListActivity extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Passed as the maximum age when the saved playlist file is loaded.
	private static final long ONE_DAY_MILLIS = 86400000L;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int MENU_TRACK_INFO = 6;

	private static final String ACTION_START = "com.pridetia.quranaudiolengkap30juz.audio.action.START";
	private static final String EXTRA_TRACK_INDEX = "com.pridetia.quranaudiolengkap30juz.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.pridetia.quranaudiolengkap30juz.extra.PLAYER_TYPE";

	private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.pridetia.quranaudiolengkap30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final Class<?> playlistManager;
	private final int titleRes;
	private final int filesRes;
	private final int titlesRes;
	private final int descriptionsRes;
	private final int typesRes;
	private final int rowLayoutRes;

	private AudioService audioService;
	private boolean serviceBound = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private RecyclerView recyclerView;
	Playlist playlist;
	View trackInfoView;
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
	final Handler handler = new Handler();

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

	/**
	 * @param playlistManager the screen's playlist manager, or null to build the list straight
	 *                        from the arrays
	 */
	TrackListActivity(Class<?> playlistManager, int titleRes, int filesRes, int titlesRes,
			int descriptionsRes, int typesRes, int rowLayoutRes) {
		this.playlistManager = playlistManager;
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayoutRes = rowLayoutRes;
	}

	/** The manager's playlist, read when it reports one loaded or expanded. */
	Playlist getManagerPlaylist() {
		return null;
	}

	/** Hands the manager the empty playlist it expands. */
	void setManagerPlaylist(Playlist playlist) {
	}

	/** The screen's own helpers: the stream task's listener, the metadata tasks' callback, ... */
	abstract StreamInfoTask.TrackListener newStreamListener(AudioItem item);

	abstract TrackInfoCallback newInfoCallback(AudioItem item);

	/** ... the info without metadata, when an asset can't be opened ... */
	abstract Runnable newMetadataFallback(AudioItem item);

	/** ... and the message that there is no info to get. */
	abstract Runnable newInfoFailure();

	/** The prefix of the manager's actions and broadcasts, under the screen's name. */
	private String managerPrefix() {
		return "com.pridetia.quranaudiolengkap30juz." + getClass().getSimpleName() + ".PlaylistManager.";
	}

	private String playlistFilename() {
		return getClass().getSimpleName() + "_playlist.json";
	}

	private Playlist.PlaylistExpander newExpander() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = getClass().getSimpleName() + "/playlist";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, playlistManager);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFilename());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The manager fills the empty playlist built here from the resource arrays named in the
	 * extras, then saves the result to the screen's playlist file.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), playlistManager);
		setManagerPlaylist(newExpander().build());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, filesRes);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, titlesRes);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, descriptionsRes);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_TYPES_RES_ID, typesRes);
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, playlistFilename());
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/**
	 * Hands the playlist to the service and plays the track at position. Nothing plays before the
	 * service is bound or when the adapter has no item there.
	 */
	private void playTrackAt(int position) {
		AudioItem item = ((PlaylistAdapter) recyclerView.getAdapter()).getItem(position);
		if (null != item && null != audioService) {
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
		}
	}

	// Fills the track info dialog fields from the item and the stream metadata.
	void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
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
	 * Shows a stream's info. The UI work is posted to handler, because the listener calling this
	 * may run on another thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				resetTrackInfo();
				fillTrackInfo(item, metadata);
				updateTrackInfoViews();
				showingTrackInfo = true;
				refreshTrackInfo();
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	// The lookup is over: neither a cancel nor onDestroy has a task left to stop.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	// Brings the track info view back to its top for the next track.
	void refreshTrackInfo() {
		if (null != trackInfoView) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * Writes the trackInfo* fields into the track info view. Each section is hidden when its text
	 * is null or empty.
	 */
	void updateTrackInfoViews() {
		if (null != trackInfoView) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
					&& trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		}
	}

	void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		int visibility = null != text && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * True for any non-null source that differs from lastBadHtml.
	 */
	private boolean hasNewLastBad(String newLastBad) {
		return newLastBad != null && !newLastBad.equals(lastBadHtml);
	}

	/**
	 * Negative positions, such as an unbound row, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
	}

	/**
	 * The entry uses its action as the group id and the track position as the item id, which is
	 * how onContextItemSelected decodes it.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		}
	}

	/**
	 * Track info only records the item and opens the progress dialog, and onPrepareDialog starts
	 * the actual lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (item.getGroupId() == MENU_TRACK_INFO && null != playlist && playlist.isValidIndex(position)) {
			pendingTrackInfoItem = playlist.getItem(position);
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The playlist comes from the manager: the file saved within a day, or else the resource arrays
	 * it expands. A screen without a manager builds it from the arrays here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleRes);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		if (null != playlistManager) {
			loadPlaylistFile(ONE_DAY_MILLIS);
		} else {
			playlist = newExpander().fromResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
			refreshList();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup, so its result does not open the info dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							resetTrackInfo();
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
		}
		resetTrackInfo();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 shows the trackInfo* fields. Dialog 3 starts the lookup by item kind: live streams
	 * go to the stream task, assets are read through an asset file descriptor, and everything else
	 * is treated as a file path.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			updateTrackInfoViews();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem finalInfoItem = pendingTrackInfoItem;
			if (null == finalInfoItem) {
				// Nothing is pending, for example after a restore.
				handler.post(newInfoFailure());
				return;
			}
			if (finalInfoItem.type.isLiveStream()) {
				// A live stream whose source equals lastBadHtml skips the network lookup and
				// shows the dialog with empty metadata.
				if (hasNewLastBad(finalInfoItem.uri)) {
					StreamInfoTask task = new StreamInfoTask(newStreamListener(finalInfoItem));
					trackInfoTask = task;
					task.execute(finalInfoItem.uri);
					return;
				}
				showTrackInfo(finalInfoItem, TrackMetadata.empty());
				return;
			}
			TrackInfoCallback listener = newInfoCallback(finalInfoItem);
			if (finalInfoItem.isAsset()) {
				AssetMetadataTask task = new AssetMetadataTask(listener);
				trackInfoTask = task;
				try {
					String base = playlist.folder;
					// With folder "audio" and source "a.mp3" the asset path is "audio/a.mp3".
					String path = base != null && !"".equals(base) ? base + "/" + finalInfoItem.uri : finalInfoItem.uri;
					task.execute(getAssets().openFd(path));
				} catch (IOException e) {
					e.printStackTrace();
					resetTrackInfo();
					handler.post(newMetadataFallback(finalInfoItem));
				}
				return;
			}
			FileMetadataTask task = new FileMetadataTask(listener);
			trackInfoTask = task;
			task.execute(finalInfoItem.uri);
		}
	}

	/**
	 * Each start binds the player service and listens to the playlist manager; onStop undoes
	 * both. Playing waits for the bind: until then audioService is null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		if (null != playlistManager && playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No saved file could be loaded, so the list is built from the resource arrays.
			if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
				return;
			}
			Playlist loadedPlaylist = getManagerPlaylist();
			if (null != loadedPlaylist) {
				playlist = loadedPlaylist;
				refreshList();
			}
		}
	}
}
