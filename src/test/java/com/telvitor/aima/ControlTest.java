/*
 * Connects to a stub scooter preset with status values and checks how the Main tab shows them:
 * text, images and the pointer's rotation. It then taps unlock, lock, start and find-car in that
 * order, waiting after each for its light or frame, since frames travel on the app's own threads.
 * Last, it checks that lock is refused once the scooter is started. tap sends a real down/up touch
 * pair, and image compares the resource id a drawable was created from.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.utils.Parameter;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.Scooter;

/** The Main tab's buttons reach the scooter as their frames; its status frames show on the dial and lights. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
  @Test
  public void buttonsSendFramesAndStatusShows() throws Exception {
    MainActivity main = AppHost.start().get();
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    // 60 V battery at 54.6 V, motor at 37 °C, speed AD 2048 on 16" tires (calibration 1.1): 64°.
    scooter.energy = 2440;
    scooter.temperature = 1500;
    scooter.speed = 2048;
    AppHost.connect(main, scooter);
    // Status frames arrive off the main thread, so this waits. Once the energy text reads "60%",
    // the other fields are checked at once, without further waiting.
    AppHost.waitUntil("status shown", () -> "60%".equals(text(main, R.id.energyTextView_main)), 10000);
    assertEquals("37°C", text(main, R.id.temperatureTextView_main));
    assertEquals(R.drawable.energy_60, image(main, R.id.energyImageView_main));
    // The lock light is on before any button has been touched.
    assertEquals(R.drawable.zhuangtai_sock_on, image(main, R.id.lockStae_main));
    // mToDegrees is RotateAnimation's private end angle, read by reflection. The delta of 0 asks
    // for exactly 64.
    Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
    to.setAccessible(true);
    assertEquals(64f, to.getFloat(main.findViewById(R.id.pointerImageView_main).getAnimation()), 0f);

    // tap goes through the touch path, as a finger would, rather than calling performClick.
    tap(main.findViewById(R.id.unlockButton_main));
    AppHost.waitUntil("unlocked", () -> image(main, R.id.unlockStae_main) == R.drawable.zhuangtai_jiesuo_on, 10000);
    // Lock: its wait is not the UI thread's.
    AppHost.waitUntil("the unlock's send burst to end", () -> !Parameter.isStopSend, 10000);
    tap(main.findViewById(R.id.lockButton_main));
    // The elapsed time covers the tap and one idle pass. Staying under Parameter.START_SLEEP shows
    // that whatever waits that long is not holding the main looper.
    long clicked = System.currentTimeMillis();
    AppHost.idle();
    assertTrue(System.currentTimeMillis() - clicked < Parameter.START_SLEEP);
    AppHost.waitUntil("locked", () -> image(main, R.id.lockStae_main) == R.drawable.zhuangtai_sock_on, 10000);
    tap(main.findViewById(R.id.startButton_main));
    AppHost.waitUntil("started", () -> image(main, R.id.startStae_main) == R.drawable.zhuangtai_qidong_on, 10000);
    tap(main.findViewById(R.id.findCarButton_main));
    // Waits for a frame that the stub matches against the bytes 0xC3, 0 and 3.
    AppHost.waitUntil("find car frame", () -> scooter.lastStartingWith(0xC3, 0, 3) != null, 10000);

    // Started: lock is refused with a toast and nothing goes out.
    int sent = scooter.received.size();
    main.findViewById(R.id.lockButton_main).performClick();
    assertEquals(main.getString(R.string.lock_is_start), ShadowToast.getTextOfLatestToast());
    assertEquals(sent, scooter.received.size());
    // The stub's state stays 18 after the refused lock.
    assertEquals(18, scooter.state);
  }

  /** The rider's finger on the button's middle: down, then up. */
  private static void tap(View button) {
    long t = SystemClock.uptimeMillis();
    float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
    // Both events use the button's centre, so they land inside its bounds.
    button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // The up comes 80 ms after the down, well under the long-press timeout, so it reads as a tap.
    button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static String text(MainActivity main, int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  /**
   * Robolectric's drawable shadow records the resource the drawable came from, so lights are
   * compared by resource id.
   */
  private static int image(MainActivity main, int id) {
    return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
  }
}
