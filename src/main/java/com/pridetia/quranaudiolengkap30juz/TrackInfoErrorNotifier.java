/*
 * A Runnable that, when run, removes dialog 3 from the given activity and shows a long toast
 * saying track info could not be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio71238 activity;

    TrackInfoErrorNotifier(Audio71238 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
