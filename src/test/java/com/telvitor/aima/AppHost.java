package com.telvitor.aima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.activity.WelcomeActiviyt;
import com.telvitor.aima.service.BluetoothService;
import com.telvitor.aima.utils.Parameter;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import stubs.Scooter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host side of a run: what the phone's system does around the app (start, Bluetooth, looper). */
public final class AppHost {
  /** The phone's own Bluetooth address, as the system reports it. */
  public static final String PHONE_ADDRESS = "AA:BB:CC:DD:EE:FF";

  /**
   * Only static helpers; no instances.
   */
  private AppHost() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs what is due on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Moves the clock on and runs what falls due. */
  public static void idleFor(long millis) {
    // Moves the looper's clock, not the wall clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Runs the main looper until the condition holds. The app's own threads and timers run in real
   * time, so the looper's clock is moved on with it.
   */
  public static void waitUntil(String what, BooleanSupplier condition, long millis) {
    long deadline = System.currentTimeMillis() + millis;
    while (true) {
      // The looper runs before each check, so a condition met by work that is already due returns
      // without a sleep.
      idleFor(20);
      if (condition.getAsBoolean()) {
        return;
      }
      // The deadline is checked after the condition, so a condition met on the last poll still
      // passes.
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        // Gives the app's threads real time to work; each pass also moves the looper's clock 20
        // ms, keeping the two roughly in step.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Static state of the app's classes outlives one test in the same sandbox: start each as a fresh process would. */
  public static void freshProcess() {
    // Each test comes through start(), so these values must match what a new process starts with,
    // e.g. isFirstAccess true and isStopSend true.
    Parameter.isConnected = false;
    Parameter.isBluetoothOpen = false;
    Parameter.isFirstAccess = true;
    Parameter.isAutoConnected = false;
    Parameter.isInitiativeNotConnected = false;
    Parameter.isClickConnect = false;
    Parameter.isAlarm = false;
    Parameter.isStopSend = true;
    Parameter.isOperation = false;
    Parameter.isBackgroundRun = false;
    Parameter.isLandscape = false;
    MainActivity.mBluetoothService = null;
    // Robolectric never reads the placeholder sounds; the host tells it they are short clips.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(PHONE_ADDRESS);
  }

  /**
   * Starts the app as the launcher does: the manifest's launcher activity, its 2 s splash, then the
   * activity it opens, with the Bluetooth service bound and the "turn Bluetooth on" request answered yes.
   */
  public static ActivityController<MainActivity> start() {
    freshProcess();
    Application app = app();
    // Cleared so the wait below sees only the activity the splash opens, not one left over from an
    // earlier test.
    shadowOf(app).clearNextStartedActivities();
    BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
    // bindService for this component gets the binder of this created service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BluetoothService.class), service.onBind(new Intent(app, BluetoothService.class)));
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    ActivityController<WelcomeActiviyt> welcome = Robolectric.buildActivity(WelcomeActiviyt.class, launch).setup();
    // 15 s leaves room around the 2 s splash, which runs on real time.
    waitUntil("the splash to open the next screen",
        () -> shadowOf(app).peekNextStartedActivity() != null, 15000);
    Intent next = shadowOf(app).getNextStartedActivity();
    // The splash is torn down before the next screen is built, as when it finishes.
    welcome.pause().stop().destroy();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
    idle();
    // Skipped when the app does not ask to turn Bluetooth on.
    ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
    if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
      // Enabled before the result arrives, so the app sees the adapter on when it handles
      // RESULT_OK.
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
      // The system's dialog covered the app while it asked.
      main.pause();
      shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
      main.resume();
    }
    idle();
    return main;
  }

  /** The rider's side of connecting on the connect tab: scan, pick the scooter, confirm; returns once the Main tab shows. */
  public static void connect(MainActivity main, Scooter scooter) {
    main.findViewById(R.id.searchImageView_quit).performClick();
    scooter.advertise();
    idle();
    ListView list = main.findViewById(R.id.devicesListView_quit);
    // Position 0 is the first scanned device, the one scooter advertising here.
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    idle();
    // Positive button of the confirm dialog that the tap opens.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitUntil("the Main tab after connecting",
        () -> ((RadioButton) main.findViewById(R.id.mainButton)).isChecked(), 20000);
  }

  /** Saves what the activity's window shows as a PNG under target/. */
  public static void screenshot(Activity activity, String name) throws Exception {
    View root = activity.getWindow().getDecorView();
    // The window must already be laid out; a width or height of 0 makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // FileOutputStream creates no directories, so target/ must already exist.
    try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
