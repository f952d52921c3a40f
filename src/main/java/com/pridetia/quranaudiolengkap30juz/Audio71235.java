/*
 * The overrides plug Audio71235's resources and helpers into TrackListActivity. The manager
 * accessors keep the playlist in Audio71235_PlaylistManager's static methods, and the factories
 * bind each helper to this activity and, where given, an item. The info overrides add a genre and
 * a path after the base fields are filled, then show them in the relabelled sections.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Audio71235's playlist, player and track info (see TrackListActivity), with its own helpers. Its
 * info shows a track's genre and path in place of the year and the description.
 */
public class Audio71235 extends TrackListActivity {

	/**
	 * Set to an empty string on every fillTrackInfo call, so the genre section always gets blank
	 * text.
	 */
	String infoGenre;
	/**
	 * Copied from the item's uri on each fillTrackInfo call and shown in the description section.
	 */
	String infoPath;

	public Audio71235() {
		super(Audio71235_PlaylistManager.class, R.string.Audio71235_activity_title, R.array.Audio71235_track_files,
				R.array.Audio71235_track_titles, R.array.Audio71235_track_descriptions,
				R.array.Audio71235_track_types, R.layout.audio_list_row_audio71235);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio71235_PlaylistManager.getLastLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio71235_PlaylistManager.setLastLoadedPlaylist(playlist);
	}

	@Override
	StreamInfoTask.TrackListener newStreamListener(AudioItem item) {
		return new Audio71235MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newInfoCallback(AudioItem item) {
		return new Audio71235TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable newMetadataFallback(AudioItem item) {
		return new Audio71235ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable newInfoFailure() {
		return new Audio71235TrackInfoErrorRunnable(this);
	}

	@Override
	void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The base fields are filled first, and the genre and path are then set on top of them.
		super.fillTrackInfo(item, metadata);
		infoGenre = "";
		infoPath = item.uri;
	}

	@Override
	void updateTrackInfoViews() {
		super.updateTrackInfoViews();
		// Skipped when trackInfoView is null, so in that case only the base update runs.
		if (null != trackInfoView) {
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
			showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoPath);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only dialog 2 is relabelled. It calls trackInfoView.findViewById without a null check,
		// so super.onCreateDialog(2) must have left trackInfoView set.
		if (id == 2) {
			// The genre and the path take the year and description sections.
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio71235_genre_heading);
			((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio71235_path_heading);
		}
		return dialog;
	}
}
