package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71277TrackInfoErrorRunnable implements Runnable
{
    final Audio71277 activity;
    
    Audio71277TrackInfoErrorRunnable(Audio71277 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // This runs after dialog 3 is removed, when track info
        // could not be fetched.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
