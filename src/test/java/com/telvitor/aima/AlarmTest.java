package com.telvitor.aima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.utils.Parameter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubs.Scooter;

/** The scooter's alarm state rings the phone every 3 s while "mobile alarm" is on; unlock ends it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  /**
   * The create listener can fire on the app's own threads while the test streams the list, so a
   * copy-on-write list is used.
   */
  private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

  @Test
  public void alarmRingsUntilUnlockAndNotWhenSwitchedOff() {
    MainActivity main = AppHost.start().get();
    // Set after start, so only players created from here on are counted.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    AppHost.connect(main, scooter);

    // The setting's default is on: vibration and the alarm sound, again and again; the alarm light blinks.
    scooter.raiseAlarm();
    AppHost.waitUntil("alarm light", () -> image(main, R.id.tipStae_main) == R.drawable.zhuangtai_tips_on, 10000);
    // Rings come every 3 s, so two of them need at least one full interval; 15 s leaves slack.
    AppHost.waitUntil("the alarm twice", () -> alarms() >= 2, 15000);
    assertArrayEquals(new long[] {300, 600, 300, 600},
        shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

    // Unlocking on the Main tab ends it.
    View unlock = main.findViewById(R.id.unlockButton_main);
    long t = SystemClock.uptimeMillis();
    unlock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    unlock.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 10, 10, 0));
    AppHost.waitUntil("unlocked", () -> image(main, R.id.unlockStae_main) == R.drawable.zhuangtai_jiesuo_on, 10000);
    // Lets a ring already under way run out before counting.
    hold(1500);
    int rung = alarms();
    // 3500 ms is longer than one 3 s interval, so an alarm still running would add at least one
    // ring.
    hold(3500);
    assertEquals(rung, alarms());
    // Each sound, played out or stopped, let go of its player.
    assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));

    // Switched off in the Settings tab: the alarm state blinks the light and rings nothing.
    main.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    main.findViewById(R.id.mobileAlarmToggleButton_setting).performClick();
    main.findViewById(R.id.mainButton).performClick();
    scooter.raiseAlarm();
    AppHost.waitUntil("alarm light", () -> image(main, R.id.tipStae_main) == R.drawable.zhuangtai_tips_on, 10000);
    // Again longer than one 3 s interval: a ring would have shown up by now.
    hold(3500);
    assertEquals(rung, alarms());

    // The link drops while the light blinks: it goes dark and stays so.
    scooter.away = true;
    scooter.drop();
    AppHost.waitUntil("the link down", () -> !Parameter.isConnected, 10000);
    // Lets what was already due on the looper run before the light is watched.
    AppHost.idleFor(600);
    long end = System.currentTimeMillis() + 2500;
    // The assertion sits inside the condition, so the light is checked on every poll for 2.5 s and
    // not only at the end.
    AppHost.waitUntil("time to pass with the light off", () -> {
      assertEquals(R.drawable.zhuangtai_tips_off, image(main, R.id.tipStae_main));
      return System.currentTimeMillis() > end;
    }, 5000);
  }

  /**
   * Only players made for the alarm sound count; other sounds played in between are ignored.
   */
  private int alarms() {
    return (int) players.stream().filter(p -> p.getSourceResId() == R.raw.alarm).count();
  }

  private static void hold(long millis) {
    long end = System.currentTimeMillis() + millis;
    // The timeout is 5 s over the wait itself, so the deadline check in waitUntil cannot end the
    // hold early.
    AppHost.waitUntil("time to pass", () -> System.currentTimeMillis() > end, millis + 5000);
  }

  private static int image(MainActivity main, int id) {
    // The resource id the image was created from, to compare with R.drawable values.
    return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
  }
}
