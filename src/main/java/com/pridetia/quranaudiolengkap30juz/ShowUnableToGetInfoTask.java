/*
 * Removes the owner's dialog 3, then shows a long toast reporting that track information could not
 * be fetched.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.widget.Toast;

final class ShowUnableToGetInfoTask implements Runnable
{

   /**
    * Keeps the owner, which serves as both the dialog host and the toast's context.
    */
   ShowUnableToGetInfoTask(Audio71306 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Audio71306 owner;
}
