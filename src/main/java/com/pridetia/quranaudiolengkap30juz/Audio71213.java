/*
 * Audio71213 gives TrackListActivity its playlist-manager class and resource ids through the
 * constructor, and overrides the hooks with its own classes.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71213's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71213 extends TrackListActivity {

	public Audio71213() {
		super(Audio71213_PlaylistManager.class, R.string.Audio71213_activity_title, R.array.Audio71213_track_files,
				R.array.Audio71213_track_titles, R.array.Audio71213_track_descriptions,
				R.array.Audio71213_track_types, R.layout.audio_list_row_audio71213);
	}

	@Override
	Playlist getManagerPlaylist() {
		// The current playlist is read and written through static methods of
		// Audio71213_PlaylistManager, not kept in this activity instance.
		return Audio71213_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71213_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		// Each factory call builds a new helper bound to this activity and, where one is given, to
		// the item.
		return new Audio71213MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71213TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71213ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71213TrackInfoErrorRunnable(this);
	}
}
