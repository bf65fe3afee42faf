package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.db.dao.BrokenHistoryDao;
import com.telvitor.aima.entity.BrokenHistory;
import com.telvitor.aima.utils.Parameter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.util.DataSource;
import stubs.Scooter;

/** Fault frames while operating give the tip, its voice, its history record, and the Main tab's lock lights. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaultTipsTest.RealSleep.class)
public class FaultTipsTest {
  /** As on a phone, SystemClock.sleep off the main thread really waits (the app's tab switch and blink rest on it). */
  @Implements(SystemClock.class)
  public static class RealSleep extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
      try {
        // A real wait, so the app's timing off the main thread matches a phone's.
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag for the caller instead of dropping it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Filled from the media info provider, which the app's threads can call while the test reads the
   * list.
   */
  private final List<DataSource> played = new CopyOnWriteArrayList<>();
  private MainActivity main;

  @Test
  public void faultFramesShowTipVoiceHistoryAndLights() {
    main = AppHost.start().get();
    // Replaces the provider set by start(): it records each source and keeps the 500 ms clip
    // length.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(500, 0); });
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    scooter.state = 0; // status frames leave the lights alone
    AppHost.connect(main, scooter);

    scooter.send(frame(0xC3, 1, 0x0D));
    // 0x0D switches the unlock light on.
    AppHost.waitUntil("unlock light", () -> image(R.id.unlockStae_main) == R.drawable.zhuangtai_jiesuo_on, 5000);
    scooter.send(frame(0xC3, 1, 0x0C));
    // 0x0C switches the lock light on and the unlock light off, with no tab switch.
    AppHost.waitUntil("lock light", () -> image(R.id.lockStae_main) == R.drawable.zhuangtai_sock_on, 5000);
    assertEquals(R.drawable.zhuangtai_jiesuo_off, image(R.id.unlockStae_main));
    assertTrue(((RadioButton) main.findViewById(R.id.mainButton)).isChecked());
    assertTrue(played.contains(raw(R.raw.unlock_speke)));

    // The setting is stored as the string "false", not as a boolean.
    Parameter.savaToSharedStr(main, "speakTips", "false");
    scooter.send(frame(0xC3, 1, 0x05));
    AppHost.waitUntil("broken-tips tab", () -> ((RadioButton) main.findViewById(R.id.brokenTipsButton)).isChecked(), 5000);
    // Only the fault frame adds a record; the unlock and lock frames before it add none.
    assertEquals(List.of("Brake fault"), history());
    // Dates are stored as yyyy-MM-dd HH:mm:ss.
    assertTrue(new BrokenHistoryDao(main).queryAllData().get(0).getmDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertFalse("speak tips off: silent", played.contains(raw(R.raw.brake_broken)));

    // The app hands a frame to the tab showing when it is done with it (100 ms after asking for the
    // tab switch), so the tip is checked with the next frame, on the broken-tips tab.
    Parameter.savaToSharedStr(main, "speakTips", "true");
    scooter.send(frame(0xC3, 1, 0x05));
    AppHost.waitUntil("brake voice", () -> played.contains(raw(R.raw.brake_broken)), 5000);
    AppHost.waitUntil("tip text", () -> text().equals(main.getString(R.string.brake_broken)), 5000);
    AppHost.waitUntil("car blinks to the brake picture", () -> image(R.id.brokenCar_broken_tips) == R.drawable.car_brake, 5000);
    AppHost.waitUntil("and back", () -> image(R.id.brokenCar_broken_tips) == R.drawable.car_broken, 5000);

    // C5: motor (bit 0) and hall (bit 6) faults; the last matching bit's text shows, each is saved.
    scooter.send(frame(0xC5, 0x41, 0));
    AppHost.waitUntil("hall text", () -> text().equals(main.getString(R.string.huoer_broken)), 5000);
    // Each fault frame adds its records even when it repeats one, so the brake fault appears
    // twice; C5 adds one record per set bit, lowest bit first.
    assertEquals(List.of("Brake fault", "Brake fault", "Motor stalled", "Hall sensor fault"), history());
  }

  private int image(int id) {
    return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private String text() {
    return ((TextView) main.findViewById(R.id.tipsTextView_broken_tips)).getText().toString();
  }

  private List<String> history() {
    return new BrokenHistoryDao(main).queryAllData().stream().map(BrokenHistory::getmContent).collect(Collectors.toList());
  }

  /**
   * Each int is cut to a byte, so 0xC3 becomes (byte) -61, the same bits on the wire.
   */
  static byte[] frame(int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
    return b;
  }

  private static DataSource raw(int id) {
    // Must name the app's package, or it will not equal the source the app's player was given.
    return DataSource.toDataSource("android.resource://com.telvitor.aima/" + id);
  }
}
