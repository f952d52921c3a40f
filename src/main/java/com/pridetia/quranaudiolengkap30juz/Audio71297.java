/*
 * Audio71297 is a TrackListActivity that its constructor sets up with its own playlist manager
 * class, title, track arrays and row layout. Its overrides keep the playlist in
 * Audio71297_PlaylistManager and create the Audio71297 listener, callback and runnables used for
 * metadata, track info, fallback and failure. The callbacks reset trackInfoScrollY to 0, and
 * updateTrackInfoViews scrolls to it.
 */
package com.pridetia.quranaudiolengkap30juz;

/** Audio71297's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class Audio71297 extends TrackListActivity {

	int trackInfoScrollY;

	public Audio71297() {
		super(Audio71297_PlaylistManager.class, R.string.Audio71297_activity_title, R.array.Audio71297_track_files,
				R.array.Audio71297_track_titles, R.array.Audio71297_track_descriptions,
				R.array.Audio71297_track_types, R.layout.audio_list_row_audio71297);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71297_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71297_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71297MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71297TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71297ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71297TrackInfoErrorRunnable(this);
	}

	// The info view opens at trackInfoScrollY.
	@Override
	void updateTrackInfoViews() {
		super.updateTrackInfoViews();
		// Skipped when trackInfoView is null, so only the superclass update runs.
		if (null != trackInfoView) {
			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
		}
	}
}
