/*
 * Runnable that removes the owner's dialog 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71216InfoFailure implements Runnable {
    final Audio71216 owner;

    Audio71216InfoFailure(Audio71216 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
