/*
 * Removes dialog 3 on Audio71228 and shows a long toast telling the user that track info could not
 * be obtained.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71228UnableToGetInfoRunnable implements Runnable {
    final Audio71228 owner;

    Audio71228UnableToGetInfoRunnable(Audio71228 owner) {
        this.owner = owner;
	}

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
