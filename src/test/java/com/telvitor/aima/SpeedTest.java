/*
 * Checks the path from MainActivity's dial to SpeedActivity and back, using a stub scooter whose
 * raw energy, temperature and speed must show as 60%, 37°C and a pointer at 64 degrees.
 * Robolectric does not start or finish activities for the test. The started intent is therefore
 * taken from MainActivity's shadow, SpeedActivity is built from it by hand, and its result is
 * handed back explicitly.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.RadioButton;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.activity.SpeedActivity;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import stubs.Scooter;

/** Two taps on the dial open the landscape speedometer with the scooter's status; back returns. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTest {
  @Test
  public void twoTapsOpenSpeedometerAndBackReturns() throws Exception {
    ActivityController<MainActivity> mainController = AppHost.start();
    MainActivity main = mainController.get();
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    scooter.energy = 2440;
    scooter.temperature = 1500;
    scooter.speed = 2048;
    AppHost.connect(main, scooter);
    View dial = main.findViewById(R.id.dialView);
    // Two clicks are what open the speedometer, and the second pair near the end repeats this.
    dial.performClick();
    dial.performClick();
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(SpeedActivity.class.getName(), request.intent.getComponent().getClassName());
    // MainActivity must start SpeedActivity for a result with request code 2.
    assertEquals(2, request.requestCode);

    // MainActivity is moved to the stopped state, as when another screen covers it.
    mainController.pause().stop();
    ActivityController<SpeedActivity> speedController =
        Robolectric.buildActivity(SpeedActivity.class, request.intent).setup();
    SpeedActivity speed = speedController.get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, speed.getRequestedOrientation());
    AppHost.waitUntil("speedometer status", () -> "60%".equals(
        ((TextView) speed.findViewById(R.id.energyText_speed)).getText().toString()), 10000);
    assertEquals("37°C", ((TextView) speed.findViewById(R.id.tempteratureText_speed)).getText().toString());
    // RotateAnimation has no public getter for its end angle, so reflection reads the private
    // field instead.
    Field to = RotateAnimation.class.getDeclaredField("mToDegrees");
    to.setAccessible(true);
    // A delta of 0 requires the pointer to end at exactly 64 degrees.
    assertEquals(64f, to.getFloat(speed.findViewById(R.id.pointer_speed).getAnimation()), 0f);

    // Back (it takes effect once the screen has settled): the result goes to MainActivity, still on the Main tab.
    AppHost.waitUntil("back closes the speedometer", () -> {
      // Each poll sends a new key-down until the activity reports that it is finishing.
      speed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      return speed.isFinishing();
    }, 5000);
    // The result code and intent that SpeedActivity set are delivered to MainActivity's result
    // handler.
    shadowOf(main).receiveResult(request.intent, shadowOf(speed).getResultCode(), shadowOf(speed).getResultIntent());
    speedController.pause().stop().destroy();
    // MainActivity must come back to the foreground before its tab state is checked.
    mainController.restart().resume();
    assertTrue(((RadioButton) main.findViewById(R.id.mainButton)).isChecked());
    // And the dial opens it again.
    dial.performClick();
    dial.performClick();
    assertNotNull(shadowOf(main).getNextStartedActivityForResult());
  }
}
