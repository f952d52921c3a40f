/*
 * Configures the shared track-list activity for this collection: the constructor hands its
 * playlist manager class and resource IDs to TrackListActivity, and the overrides supply the
 * collection-specific pieces. Playlist reads and writes go straight to static methods of
 * Audio71215_PlaylistManager, while each factory method builds a fresh helper bound to this
 * activity and, where given, one AudioItem.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71215's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71215 extends TrackListActivity {

	public Audio71215() {
		super(Audio71215_PlaylistManager.class, R.string.Audio71215_activity_title, R.array.Audio71215_track_files,
				R.array.Audio71215_track_titles, R.array.Audio71215_track_descriptions,
				R.array.Audio71215_track_types, R.layout.audio_list_row_audio71215);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71215_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71215_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71215MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71215TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71215ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71215TrackInfoErrorRunnable(this);
	}
}
