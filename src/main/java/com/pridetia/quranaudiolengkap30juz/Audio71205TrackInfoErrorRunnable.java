/*
 * Failure path of Audio71205's track-info request: removes dialog 3, then shows a long toast
 * instead of the info dialog.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71205TrackInfoErrorRunnable
implements Runnable {

Audio71205TrackInfoErrorRunnable(Audio71205 owner) {
    this.owner = owner;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audio71205 owner;
}
