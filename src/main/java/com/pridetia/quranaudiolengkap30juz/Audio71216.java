/*
 * Sets up the shared track-list activity for this collection by passing its playlist manager class
 * and resource IDs to TrackListActivity. The playlist is kept through getLoadedPlaylist and
 * setLoadedPlaylist on Audio71216_PlaylistManager, and every factory override returns a new helper
 * bound to this activity and, for item-specific ones, the given AudioItem.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71216's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71216 extends TrackListActivity {

	public Audio71216() {
		super(Audio71216_PlaylistManager.class, R.string.Audio71216_activity_title, R.array.Audio71216_track_files,
				R.array.Audio71216_track_titles, R.array.Audio71216_track_descriptions,
				R.array.Audio71216_track_types, R.layout.audio_list_row_audio71216);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71216_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71216_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71216TrackListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71216TrackInfoCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71216MetadataFallback(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71216InfoFailure(this);
	}
}
