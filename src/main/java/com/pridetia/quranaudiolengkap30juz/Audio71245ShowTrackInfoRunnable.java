package com.pridetia.quranaudiolengkap30juz;

final class Audio71245ShowTrackInfoRunnable implements Runnable
{
    final Audio71245 activity;
    final AudioItem item;

    Audio71245ShowTrackInfoRunnable (final Audio71245 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        // Unlike TrackInfoDialogCallback, this refreshes the display before the fields are filled
        // and before showingTrackInfo is set.
        activity.removeDialog (3);
        activity.dismissPendingTrackInfo ();
        activity.refreshTrackInfoDisplay ();
        activity.infoTitle = item.title;
        {
            // Only the title and description come from the item. Everything else is blank.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
        }
        activity.populateTrackInfoFields ();
        activity.showingTrackInfo = true;
        activity.showDialog (2);
    }
}
