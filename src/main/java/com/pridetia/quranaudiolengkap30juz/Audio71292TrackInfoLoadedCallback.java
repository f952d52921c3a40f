/*
 * Callback that takes the TrackInfo loaded for one captured item and copies it into the owning
 * Audio71292's track fields before opening dialog 2. Title and description always come from the
 * item, while artist, album and year come from the info when it is present.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71292TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Audio71292 outer;
    final AudioItem item;



    Audio71292TrackInfoLoadedCallback(Audio71292 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Both references are cleared now that the result has arrived.
        outer.infoTask = null;
        outer.trackInfoItem = null;

        outer.trackTitle = item.title;

        // Use the parsed track info if available
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else
        {
            // Empty strings here keep values from an earlier track out of the dialog.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        // The shoutcast field is blanked on this path whatever the info holds.
        outer.trackShoutcast = "";

        outer.trackDescription = item.description;

        // The fields are filled in before showDialog(2) runs.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
        
    }

}
