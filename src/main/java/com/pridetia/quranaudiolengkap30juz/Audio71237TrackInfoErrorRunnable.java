/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the owner
 * as the toast's Context.
 */
package com.pridetia.quranaudiolengkap30juz;

final class Audio71237TrackInfoErrorRunnable
        implements Runnable {

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        android.widget.Toast.makeText(this.owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }

    final Audio71237 owner;

    Audio71237TrackInfoErrorRunnable(Audio71237 owner) {
        this.owner = owner;
    }
}
