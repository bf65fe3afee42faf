package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.utils.Parameter;
import com.telvitor.aima.utils.ReceiveMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import stubs.Scooter;

/** The Settings tab, each control saved and sent to the scooter. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test
  public void settingsTabSavesAndSendsEachControl() {
    ActivityController<MainActivity> controller = AppHost.start();
    MainActivity main = controller.get();
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    scooter.voltage = 72;
    scooter.tire = 14;
    scooter.calibration = 12;
    scooter.energy = 2010; // about 45 V: 0% on a 72 V pack, 60% on a 48 V one
    AppHost.connect(main, scooter);
    // On connect, with reaction on, the stored distance 4 goes out five times in a 0xC3 frame
    // whose second byte is 2.
    AppHost.waitUntil("openReaction(4) five times on connect", () -> count(scooter, 0xC3, 2, 4) == 5, 10000);

    main.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    // The tire text ends in a double prime, not a quote mark.
    assertEquals("14″", text(main, R.id.tire));
    assertEquals("72V", text(main, R.id.carVoltage));
    // Calibration 12 shows as 1.2, so the value is in tenths.
    assertEquals("1.2", text(main, R.id.calibrationTextView_setting));
    assertEquals("4", text(main, R.id.distanceTextView_setting));

    // Reaction off: closeReaction, the bar shows 0 and a drag is undone.
    main.findViewById(R.id.reactionToggleButton_setting).performClick();
    AppHost.waitUntil("closeReaction", () -> scooter.reactionLevel == 0, 10000);
    assertEquals("0", text(main, R.id.distanceTextView_setting));
    SeekBar distance = main.findViewById(R.id.seekBar);
    drag(distance, 5);
    // With reaction off, a drag to step 5 springs back to 0 and a toast explains why.
    assertEquals(0, distance.getProgress());
    assertEquals(main.getString(R.string.reaction_closed), ShadowToast.getTextOfLatestToast());
    // On again: openReaction with the stored distance; a drag saves and sends the new one.
    main.findViewById(R.id.reactionToggleButton_setting).performClick();
    AppHost.waitUntil("openReaction(4)", () -> scooter.reactionLevel == 4, 10000);
    drag(distance, 6);
    AppHost.waitUntil("openReaction(6)", () -> scooter.reactionLevel == 6, 10000);
    // The new distance is stored under the key "seekBar".
    assertEquals(6, Parameter.getToShareInt(main, "seekBar"));

    choose(main, R.id.carVoltageRelativeLayout_setting, "48V");
    // A voltage change sends a frame that also carries tire and calibration, so all three must
    // keep their values.
    AppHost.waitUntil("48 V sent", () -> scooter.voltage == 48 && scooter.tire == 14 && scooter.calibration == 12, 10000);
    assertEquals("48V", text(main, R.id.carVoltage));
    choose(main, R.id.tireRelativeLayout_setting, "12″");
    AppHost.waitUntil("12″ sent", () -> scooter.tire == 12 && scooter.voltage == 48, 10000);
    assertEquals("12″", text(main, R.id.tire));

    // Calibration while connected: a touch asks first, and asks again once the question is dismissed
    // with back; after confirming, a drag to the top is 4.0.
    SeekBar calibration = main.findViewById(R.id.seekBar2);
    touch(calibration, MotionEvent.ACTION_DOWN, 0);
    // Cancel stands for the back press; the next touch must ask again rather than let the bar
    // move.
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    AppHost.idle();
    touch(calibration, MotionEvent.ACTION_DOWN, 0);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(ask.isShowing());
    assertEquals(main.getString(R.string.isModifyCalibration), shadowOf(ask).getMessage().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
    // Step 22 is the top, 4.0, sent as 40; the tire sent before stays at 12.
    drag(calibration, 22);
    AppHost.waitUntil("calibration 40 sent", () -> scooter.calibration == 40 && scooter.tire == 12, 10000);
    assertEquals("4.0", text(main, R.id.calibrationTextView_setting));

    // Seat cushion and sound off: their (empty) frames reach the link without a crash.
    main.findViewById(R.id.openSeatCushion_setting).performClick();
    main.findViewById(R.id.soundOff_setting).performClick();
    // Both controls send zero-length frames, and the wait counts exactly two of them.
    AppHost.waitUntil("two empty frames", () -> scooter.received.stream().filter(f -> f.length == 0).count() == 2, 10000);

    main.findViewById(R.id.speakTipsToggleButton_setting).performClick();
    assertEquals("false", Parameter.getToShareStr(main, "speakTips"));
    // Mobile alarm off: the scooter's alarm leaves the phone still; switching it on starts the alarm.
    main.findViewById(R.id.mobileAlarmToggleButton_setting).performClick();
    assertEquals("false", Parameter.getToShareStr(main, "mobileAlarm"));
    scooter.raiseAlarm();
    // Waiting for the flag shows that the alarm reached the app, not only the link.
    AppHost.waitUntil("the alarm state", () -> Parameter.isAlarm, 10000);
    long since = System.currentTimeMillis();
    // Two more seconds of status frames give the phone time to vibrate if it were going to.
    AppHost.waitUntil("two more status frames", () -> System.currentTimeMillis() - since > 2000, 5000);
    ShadowVibrator vibrator = shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE));
    // No pattern means the vibrator was never started while the mobile alarm was off.
    assertNull(vibrator.getPattern());
    main.findViewById(R.id.mobileAlarmToggleButton_setting).performClick();
    AppHost.waitUntil("the phone alarm", () -> vibrator.getPattern() != null, 10000);

    // The Main tab's battery follows the new voltage.
    main.findViewById(R.id.mainButton).performClick();
    // The same energy, 2010, reads 60% at the 48 V now set.
    AppHost.waitUntil("battery 60%", () -> "60%".equals(text(main, R.id.energyTextView_main)), 10000);

    // After a restart the tab shows what was saved.
    scooter.drop();
    // Waits for the link to go down before destroying, so the new activity starts disconnected.
    AppHost.waitUntil("the link down", () -> !Parameter.isConnected, 10000);
    // The activity is destroyed and built anew, so the checks below can only come from stored
    // values.
    controller.pause().stop().destroy();
    MainActivity again = AppHost.start().get();
    again.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    assertTrue(((CompoundButton) again.findViewById(R.id.reactionToggleButton_setting)).isChecked());
    assertTrue(((CompoundButton) again.findViewById(R.id.mobileAlarmToggleButton_setting)).isChecked());
    assertFalse(((CompoundButton) again.findViewById(R.id.speakTipsToggleButton_setting)).isChecked());
    assertEquals("6", text(again, R.id.distanceTextView_setting));
    assertEquals("48V", text(again, R.id.carVoltage));
    assertEquals("12″", text(again, R.id.tire));
    assertEquals("4.0", text(again, R.id.calibrationTextView_setting));
  }

  /** Rules the tab rests on: defaults with nothing stored, the calibration steps, the 0x43 frame, reaction off on connect. */
  @Test
  public void defaultsCalibrationStepsTireFrameAndReactionOff() {
    MainActivity main = AppHost.start().get();
    main.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    assertEquals("14″ 48V 1.0 4", text(main, R.id.tire) + " " + text(main, R.id.carVoltage) + " "
        + text(main, R.id.calibrationTextView_setting) + " " + text(main, R.id.distanceTextView_setting));
    // The default distance 4 is also what gets stored.
    assertEquals(4, Parameter.getToShareInt(main, "seekBar"));
    for (int id : new int[] {R.id.reactionToggleButton_setting, R.id.mobileAlarmToggleButton_setting,
        R.id.speakTipsToggleButton_setting}) {
      assertTrue(((CompoundButton) main.findViewById(id)).isChecked());
    }
    // Not connected, the calibration bar moves without asking; step 21 stands for 3.0.
    drag(main.findViewById(R.id.seekBar2), 21);
    // While not connected, no dialog is built at all in this test.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("3.0", text(main, R.id.calibrationTextView_setting));
    assertEquals(30, Parameter.getToShareInt(main, "calibrationseekBar"));

    // The scooter's 0x43 frame: voltage, tire, calibration; zeros take defaults, high calibrations the two top steps.
    int[][] frames = {{0, 0, 0}, {84, 16, 25}, {60, 12, 35}};
    // A zero calibration is stored as 11, while 25 and 35 land on the two top steps, 30 and 40.
    String[] stored = {"48V 14″ 11", "84V 16″ 30", "60V 12″ 40"};
    for (int i = 0; i < frames.length; i++) {
      // The casts keep values such as 84 in a signed byte; the first byte is the frame type.
      byte[] frame = {0x43, (byte) frames[i][0], (byte) frames[i][1], (byte) frames[i][2]};
      assertTrue(new ReceiveMessage(frame, main, "", main).isTireSize());
      assertEquals(stored[i], Parameter.getToShareStr(main, "carVoltage") + " " + Parameter.getToShareStr(main, "tire")
          + " " + Parameter.getToShareInt(main, "calibrationseekBar"));
    }

    // Reaction off: the bar shows 0 and connecting sends closeReaction five times.
    main.findViewById(R.id.reactionToggleButton_setting).performClick();
    assertEquals("0", text(main, R.id.distanceTextView_setting));
    main.findViewById(R.id.quitButton).performClick();
    AppHost.idle();
    Scooter scooter = new Scooter("Scooter-2", "11:22:33:44:55:77", 0x12);
    AppHost.connect(main, scooter);
    AppHost.waitUntil("closeReaction five times", () -> count(scooter, 0xC3, 1, 0) == 5, 10000);
    // No openReaction frame (second byte 2) went out at all.
    assertNull(scooter.lastStartingWith(0xC3, 2));

    // With no voltage or calibration stored, the sent frame takes the tab's defaults, 48 V and 1.0.
    Parameter.savaToSharedStr(main, "carVoltage", "");
    Parameter.savaToSharedInt(main, "calibrationseekBar", -1);
    main.findViewById(R.id.settingButton).performClick();
    AppHost.idle();
    choose(main, R.id.tireRelativeLayout_setting, "12″");
    AppHost.waitUntil("12″ sent", () -> scooter.tire == 12, 10000);
    // Calibration 10 is the tab's 1.0, in tenths.
    assertEquals("48 10", scooter.voltage + " " + scooter.calibration);
    // Clearing the tire as well makes the next frame fall back to 14.
    Parameter.savaToSharedStr(main, "tire", "");
    choose(main, R.id.carVoltageRelativeLayout_setting, "72V");
    AppHost.waitUntil("72 V sent", () -> scooter.voltage == 72, 10000);
    assertEquals("14 10", scooter.tire + " " + scooter.calibration);
  }

  private static String text(MainActivity main, int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  private static long count(Scooter scooter, int... frame) {
    // The first byte is masked with 0xFF because 0xC3 is negative as a Java byte; bytes 1 and 2
    // are small and are compared as they are.
    return scooter.received.stream().filter(f -> f.length == frame.length && (f[0] & 0xFF) == frame[0]
        && f[1] == frame[1] && f[2] == frame[2]).count();
  }

  /** The rider taps the bar at the place of the given step. */
  private static void drag(SeekBar bar, int progress) {
    touch(bar, MotionEvent.ACTION_DOWN, progress);
    touch(bar, MotionEvent.ACTION_UP, progress);
    AppHost.idle();
  }

  private static void touch(SeekBar bar, int action, int progress) {
    int span = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
    // Float division keeps the position inside a step; a progress equal to max lands at the right
    // edge of the track.
    float x = bar.getPaddingLeft() + span * progress / (float) bar.getMax();
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
    bar.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Opens a row's list dialog and picks the entry with the given text. */
  private static void choose(MainActivity main, int row, String entry) {
    main.findViewById(row).performClick();
    AppHost.idle();
    ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datalist_dialog);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (entry.equals(list.getAdapter().getItem(i))) {
        // Clicks every entry whose text matches, passing the adapter's own view and using its
        // position as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
      }
    }
    // The dialog closes once the choice is handled; the latest dialog must exist by this point.
    AppHost.waitUntil("the dialog to close", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
  }
}
