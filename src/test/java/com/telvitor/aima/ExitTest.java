/*
 * Starts the app and broadcasts a Bluetooth state change, so MainActivity creates its reconnect
 * timer. The back key is then pressed twice: the first exit dialog is cancelled, the second
 * confirmed. Reflection on the private mAutoTimer field, together with Robolectric's application
 * and process shadows, shows what each answer leaves behind: the service bindings, the timer, and
 * whether the process was killed.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import com.telvitor.aima.activity.MainActivity;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The back key asks first; cancel keeps the app, confirm cleans up and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
  @Test
  public void backKeyAsksCancelKeepsConfirmEnds() throws Exception {
    MainActivity main = AppHost.start().get();
    // The system reports Bluetooth on: the app starts its reconnect timer.
    AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    AppHost.idle();
    // The timer is kept so it can still be probed after mAutoTimer is cleared.
    Timer timer = (Timer) autoTimer(main);
    assertNotNull(timer);

    AlertDialog dialog = back(main);
    assertEquals(main.getString(R.string.is_exit), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHost.idle();
    assertFalse(dialog.isShowing());
    assertFalse(main.isFinishing());
    // Cancel unbinds nothing.
    assertTrue(shadowOf(AppHost.app()).getUnboundServiceConnections().isEmpty());
    // ShadowProcess records kill requests instead of ending the test JVM.
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));

    back(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idle();
    // Confirming unbinds exactly one service connection.
    assertEquals(1, shadowOf(AppHost.app()).getUnboundServiceConnections().size());
    assertNull(autoTimer(main));
    // java.util.Timer throws IllegalStateException on schedule once it has been cancelled. This
    // shows the timer was stopped, not merely dropped from the field.
    assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
      public void run() {}
    }, 1));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  private static AlertDialog back(MainActivity main) {
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // A full press, down then up, as the hardware key would send it.
    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AppHost.idle();
    // The latest alert dialog is the one this press just opened, so each call returns a new
    // dialog.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static Object autoTimer(MainActivity main) throws Exception {
    // Private field, read by name. Renaming it breaks this lookup at run time, not at compile
    // time.
    Field f = MainActivity.class.getDeclaredField("mAutoTimer");
    f.setAccessible(true);
    return f.get(main);
  }
}
