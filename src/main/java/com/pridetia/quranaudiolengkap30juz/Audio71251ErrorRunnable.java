/*
 * Runnable that removes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class Audio71251ErrorRunnable implements Runnable {
    final Audio71251 owner;

    Audio71251ErrorRunnable(Audio71251 owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
