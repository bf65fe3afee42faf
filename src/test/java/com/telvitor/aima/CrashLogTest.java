/*
 * Installs a recording default handler first, then the app's CrashHandler, starts the app, and
 * crashes two threads one after the other. The log must hold both throwables in that order, each
 * under a header, and the recorder must have seen both.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.telvitor.aima.utils.CrashHandler;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** What no thread catches, Exception or Error, is appended to errorlog.txt under a dated header. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {
  @Test
  public void uncaughtThrowablesAreAppendedToErrorLog() throws Exception {
    // The system's handler, there before the app installs its own, still gets each crash.
    List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    // This must run before init, so that the recorder is the default handler when CrashHandler
    // installs itself.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    CrashHandler.getInstance().init(AppHost.app());
    AppHost.start();
    // External storage is declared mounted before either crash, since the log lives there.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Thread first = new Thread(() -> { throw new IllegalStateException("first crash"); });
    Thread second = new Thread(() -> { throw new StackOverflowError("second crash"); });
    for (Thread t : new Thread[] {first, second}) {
      t.start();
      // Joining each thread before starting the next lets the first entry be written before the
      // second crash, which fixes the order the pattern checks.
      t.join(10000);
    }
    File log = new File(Environment.getExternalStorageDirectory(), "Bodyguards/Log/errorlog.txt");
    String text = new String(Files.readAllBytes(log.toPath()));
    // Header: a run of dashes, then a line holding four digits in a row, ending in at least 21
    // dashes and a line break.
    String header = "-{20}[^\\n]*\\d{4}[^\\n]*-{21}\\R";
    // (?s) lets .* run across lines, so each stack trace may be any length after its first "at"
    // frame.
    assertTrue(text, text.matches("(?s)" + header + "java.lang.IllegalStateException: first crash\\R\\s+at .*"
        + header + "java.lang.StackOverflowError: second crash\\R\\s+at .*"));
    assertEquals(2, handedOn.size());
  }
}
