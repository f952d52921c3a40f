/*
 * Binds the shared track list activity to Audio71251's resources and returns the Audio71251
 * helpers that handle track info for each item.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71251's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71251 extends TrackListActivity {

	/**
	 * Passes the manager class, title, track resource arrays and row layout to TrackListActivity.
	 */
	public Audio71251() {
		super(Audio71251_PlaylistManager.class, R.string.Audio71251_activity_title, R.array.Audio71251_track_files,
				R.array.Audio71251_track_titles, R.array.Audio71251_track_descriptions,
				R.array.Audio71251_track_types, R.layout.audio_list_row_audio71251);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71251_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71251_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71251MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71251TrackInfoCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71251ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71251ErrorRunnable(this);
	}
}
