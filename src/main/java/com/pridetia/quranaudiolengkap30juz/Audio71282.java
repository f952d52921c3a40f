/*
 * Sets up TrackListActivity by passing super the Audio71282 playlist manager class, the title,
 * four track string arrays and the row layout. The current playlist is read and written only
 * through Audio71282_PlaylistManager's static accessors. Each factory method builds a fresh
 * callback bound to this activity and, where one is given, to a single AudioItem.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71282's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71282 extends TrackListActivity {

	public Audio71282() {
		super(Audio71282_PlaylistManager.class, R.string.Audio71282_activity_title, R.array.Audio71282_track_files,
				R.array.Audio71282_track_titles, R.array.Audio71282_track_descriptions,
				R.array.Audio71282_track_types, R.layout.audio_list_row_audio71282);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71282_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71282_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71282MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71282TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71282ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71282TrackInfoErrorRunnable(this);
	}
}
