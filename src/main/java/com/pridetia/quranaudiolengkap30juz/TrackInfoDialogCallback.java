/*
 * Receives looked-up track information for one audio item and passes it to the activity's info
 * dialog. It closes the lookup dialog and clears the pending lookup. It then copies the item's
 * title and description plus the artist, album and year into the activity, and opens the track
 * info dialog scrolled to the top.
 */
package com.pridetia.quranaudiolengkap30juz;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Audio71245 activity;
    final AudioItem item;

    TrackInfoDialogCallback (final Audio71245 activity,
            final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
        activity.removeDialog (Audio71245.GET_TRACK_INFO_ID);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        {
            // A null result still shows the dialog, with empty artist, album and year.
            if (trackInfo != null)
            {
                activity.infoArtist = trackInfo.artist;
                activity.infoAlbum = trackInfo.album;
                activity.infoYear = trackInfo.year;
            }
            else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
        }
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog (Audio71245.TRACK_INFO_ID);
    }
}
