/*
 * Sets up TrackListActivity for the Audio71286 track set with its own resource ids and row layout.
 * The playlist is read and written through the static current-playlist accessors on
 * Audio71286_PlaylistManager, so it is kept outside this activity instance. The factory methods
 * hand the superclass listener, callback and runnable objects, each built from this activity and,
 * where given, one item.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71286's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71286 extends TrackListActivity {

	public Audio71286() {
		super(Audio71286_PlaylistManager.class, R.string.Audio71286_activity_title, R.array.Audio71286_track_files,
				R.array.Audio71286_track_titles, R.array.Audio71286_track_descriptions,
				R.array.Audio71286_track_types, R.layout.audio_list_row_audio71286);
	}

	@Override
	Playlist getManagerPlaylist() {
		// Here the manager is called through getCurrentPlaylist, unlike the loaded-playlist
		// accessors other track sets use.
		return Audio71286_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71286_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new ItemTrackListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new ItemRefreshRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new UnableToGetInfoRunnable(this);
	}
}
