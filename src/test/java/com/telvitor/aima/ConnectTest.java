/*
 * Runs the app from launch through the connect tab against a stub scooter. The scan must list the
 * advertised device with its name and an address line, then AppHost.connect taps that row and
 * confirms the dialog. Once the Main tab is checked, the test looks at what the scooter stub
 * received and what state the connection left behind.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.utils.Parameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Scooter;

/** Scan lists the scooter, a tap connects, the tire frame is answered with verify, and the Main tab opens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  @Test
  public void scanTapConfirmConnectsAndOpensMainTab() {
    MainActivity main = AppHost.start().get();
    Scooter scooter = new Scooter("Scooter-1", "11:22:33:44:55:66", 0x12);
    main.findViewById(R.id.searchImageView_quit).performClick();
    scooter.advertise();
    AppHost.idle();
    ListView list = main.findViewById(R.id.devicesListView_quit);
    // Building row 0 straight from the adapter reads what the list would show, without laying the
    // list out.
    android.view.View row = list.getAdapter().getView(0, null, list);
    assertEquals("Scooter-1",
        ((TextView) row.findViewById(R.id.deviceNameTextView_item_bluetooth_devices)).getText().toString());
    // The address line is the address followed by the suffix "_V1.2".
    assertEquals("11:22:33:44:55:66_V1.2",
        ((TextView) row.findViewById(R.id.deviceAdressTextView_item_bluetooth_devices)).getText().toString());

    AppHost.connect(main, scooter);
    // Non-null means the stub recorded a frame whose first byte is 0x23.
    assertNotNull("verify frame", scooter.lastStartingWith(0x23));
    assertTrue(Parameter.isOperation);
    // The saved "address" value is the bare address, without the suffix the list shows.
    assertEquals("11:22:33:44:55:66", Parameter.getToShareStr(main, "address"));
  }
}
