package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.utils.Parameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.Scooter;

/** A dropped link is retried every 2.5 s, Bluetooth off ends that, and the rider's disconnect is final. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
  @Test
  public void dropRetriesBluetoothOffStopsRiderDisconnectForgets() {
    MainActivity main = AppHost.start().get();
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    // Connected here, so attempts already counts this first link.
    AppHost.connect(main, scooter);

    // Out of reach: back on the connect tab, the app retries after 3 s, then every 2.5 s.
    long dropped = System.currentTimeMillis();
    scooter.away = true;
    scooter.drop();
    // Three attempts are the first connect and two retries, at 3 s and at 5.5 s after the drop, so
    // at least 5 s have passed.
    AppHost.waitUntil("two retries", () -> scooter.attempts >= 3, 15000);
    assertTrue(System.currentTimeMillis() - dropped >= 5000);
    assertTrue(checked(main, R.id.quitButton));
    assertTrue(main.findViewById(R.id.reConnectTextView_quit).isShown());

    // Bluetooth off: the connect tab says so.
    bluetooth(false);
    AppHost.waitUntil("Bluetooth off shown", () -> main.getString(R.string.bluetooth_is_close)
        .equals(((TextView) main.findViewById(R.id.show)).getText().toString()), 5000);

    // Bluetooth on and the scooter back in reach: the app reconnects by itself.
    scooter.away = false;
    bluetooth(true);
    AppHost.waitUntil("reconnected", () -> checked(main, R.id.mainButton), 20000);
    // One 0x23 frame per link: one for the first connect and one for the reconnect.
    assertEquals(2, scooter.received.stream().filter(f -> f[0] == 0x23).count());

    // The rider disconnects on the connect tab: after the confirm the address is forgotten, no retry.
    main.findViewById(R.id.quitButton).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.not_connected), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Counted after the confirm; any attempt in the next 4 s, which is longer than the 3 s first
    // delay, would raise it.
    int tried = scooter.attempts;
    long end = System.currentTimeMillis() + 4000;
    AppHost.waitUntil("4 s", () -> System.currentTimeMillis() > end, 10000);
    assertEquals(tried, scooter.attempts);
    assertFalse(scooter.linked());
    // Forgotten means the stored address is now the empty string.
    assertEquals("", Parameter.getToShareStr(main, "address"));
    assertTrue(main.findViewById(R.id.devicesListView_quit).isShown());
  }

  private static boolean checked(MainActivity main, int id) {
    return ((RadioButton) main.findViewById(id)).isChecked();
  }

  /** The system turns Bluetooth off or on and tells the apps. */
  private static void bluetooth(boolean on) {
    // The adapter state is set before the broadcast, so a receiver that reads the adapter sees the
    // new state.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    AppHost.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
  }
}
