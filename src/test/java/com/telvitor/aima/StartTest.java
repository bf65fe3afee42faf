/*
 * Checks MainActivity's first state after AppHost.start: the connect tab is selected, the device
 * list is visible and the scan progress bar is shown. It then takes a screenshot and clicks each
 * tab in turn, checking that a view belonging to that tab appears.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import com.telvitor.aima.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The start: launcher splash, then MainActivity with its tab bar and the connect tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  @Test
  public void launcherOpensMainWithConnectTab() throws Exception {
    ActivityController<MainActivity> main = AppHost.start();
    MainActivity activity = main.get();
    assertTrue(((RadioButton) activity.findViewById(R.id.quitButton)).isChecked());
    View devices = activity.findViewById(R.id.devicesListView_quit);
    assertEquals(View.VISIBLE, devices.getVisibility());
    // Bluetooth was answered on: the connect tab scans.
    assertTrue(activity.findViewById(R.id.progressBar).isShown());
    AppHost.screenshot(activity, "start");
    // Every tab of the bar opens.
    int[] tabs = {R.id.settingButton, R.id.aboutUsButton, R.id.brokenTipsButton, R.id.mainButton};
    int[] shown = {R.id.seekBar, R.id.version, R.id.brokenCar_broken_tips, R.id.lockButton_main};
    for (int i = 0; i < tabs.length; i++) {
      activity.findViewById(tabs[i]).performClick();
      AppHost.idle();
      // The message carries the index, so a failure names the tab that did not open.
      assertTrue("tab " + i, activity.findViewById(shown[i]).isShown());
    }
  }
}
