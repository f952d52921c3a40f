/*
 * Starts SetRingtoneService with the extras a screen sends, then checks the local broadcast it
 * answers with and the default ringtone it leaves. An asset track should become the ringtone
 * through the media store, while a live stream should end in ERROR with a message and no ringtone.
 * setUp marks external storage as mounted and registers the receiver; setSound starts the service,
 * then polls the main looper until a broadcast arrives or about five seconds (500 rounds of 10 ms)
 * pass.
 */
package com.pridetia.quranaudiolengkap30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private Intent received;

  @Before
  public void setUp() {
    // Set before any service starts, so the storage state the service sees is MEDIA_MOUNTED.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registered as the screens register theirs.
    IntentFilter filter = new IntentFilter("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received = intent;
      }
    }, filter);
  }

  /** Starts the service with the intent a screen builds, and waits for its answer. */
  private void setSound(AudioItem item, String folder, int type) throws InterruptedException {
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.AUDIO_FOLDER", folder);
    intent.putExtra("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_TYPE", type);
    // startCommand(0, 1) hands the intent to onStartCommand with flags 0 and start id 1, as a
    // started service would receive it.
    Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    // The intent is handled on the service's worker thread; its broadcast arrives on the main looper.
    for (int i = 0; i < 500 && received == null; i++) {
      // If nothing arrives within the 500 rounds, received stays null and the test fails at its
      // first use.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void assetTrackBecomesTheDefaultRingtone() throws Exception {
    // The folder "audio" and the uri together name the asset audio/track1.wav, which is read back
    // below for comparison.
    setSound(new AudioItem("track1.wav", "Track 1", "", AudioItem.TrackType.FILE), "audio", RingtoneManager.TYPE_RINGTONE);

    // The default ringtone uri is read back from the system settings after RINGTONE_SET arrives.
    assertEquals("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.RINGTONE_SET", received.getAction());
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    assertNotNull(sound);
    // The media store entry holds the whole track.
    try (InputStream copy = app.getContentResolver().openInputStream(sound);
        InputStream asset = app.getAssets().open("audio/track1.wav")) {
      assertEquals(asset.readAllBytes().length, copy.readAllBytes().length);
    }
  }

  @Test
  public void liveStreamEndsInError() throws Exception {
    // No host is started for this uri; the expected message is the live-stream one, filled with
    // the ringtone label.
    setSound(new AudioItem("http://localhost:8000/live", "Live", "", AudioItem.TrackType.LIVE_STREAM), "", RingtoneManager.TYPE_RINGTONE);

    assertEquals("com.pridetia.quranaudiolengkap30juz.SetRingtoneService.ERROR", received.getAction());
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
        received.getStringExtra("com.pridetia.quranaudiolengkap30juz.extra.ERROR_MESSAGE"));
    // No default ringtone was written, so the setting is still null.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }
}
