/*
 * Sets up TrackListActivity for the Audio71285 track set by passing the superclass its playlist
 * manager class, title, track arrays and row layout. The loaded playlist lives in static accessors
 * on Audio71285_PlaylistManager, not in this activity instance. The four factory methods each
 * build a new listener, callback or runnable bound to this activity and, where given, to one item.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71285's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71285 extends TrackListActivity {

	public Audio71285() {
		// Keep these resource ids in the order the superclass constructor declares: files, titles,
		// descriptions, types, then the row layout.
		super(Audio71285_PlaylistManager.class, R.string.Audio71285_activity_title, R.array.Audio71285_track_files,
				R.array.Audio71285_track_titles, R.array.Audio71285_track_descriptions,
				R.array.Audio71285_track_types, R.layout.audio_list_row_audio71285);
	}

	@Override
	Playlist getManagerPlaylist() {
		// Reads the manager's static state, so every instance of this activity sees the same
		// playlist.
		return Audio71285_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71285_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71285MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71285TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71285ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71285TrackInfoErrorRunnable(this);
	}
}
