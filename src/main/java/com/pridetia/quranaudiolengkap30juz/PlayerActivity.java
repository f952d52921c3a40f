/*
 * Sets up the shared track list screen with this screen's arrays and row layout, and supplies its
 * track info handlers: each is a new object bound to this activity and, except the failure one, to
 * the item.
 */
package com.pridetia.quranaudiolengkap30juz;

/** PlayerActivity's playlist, player and track info (see TrackListActivity), with its own helpers. */
public class PlayerActivity extends TrackListActivity {

	public PlayerActivity() {
		// The four arrays hold one entry per track, matched index by index.
		super(null, R.string.PlayerActivity_activity_title, R.array.PlayerActivity_track_files,
				R.array.PlayerActivity_track_titles, R.array.PlayerActivity_track_descriptions,
				R.array.PlayerActivity_track_types, R.layout.audio_list_row_playeractivity);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new PlayerActivityMetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new PlayerActivityTrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new PlayerActivityTrackInfoFallback(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new PlayerActivityTrackInfoErrorTask(this);
	}
}
