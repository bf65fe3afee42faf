/*
 * Checks the fault history screen against rows saved through BrokenHistoryDao before MainActivity
 * starts. Both tests open the history view, read the visible rows and compare them with the table.
 * swipeAndDelete drags a row left until its delete view is fully shown, then taps it. touch and
 * rows are the low-level helpers for sending gestures and reading texts.
 */
package com.telvitor.aima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.telvitor.aima.activity.MainActivity;
import com.telvitor.aima.db.dao.BrokenHistoryDao;
import com.telvitor.aima.entity.BrokenHistory;
import com.telvitor.aima.view.SwipeListView;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history lists saved faults newest first; a swiped row's delete view removes it; clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  @Test
  public void historyListsDeletesAndClears() {
    // Rows are stored before the activity starts, so the history view finds them on its first
    // load.
    BrokenHistoryDao dao = new BrokenHistoryDao(AppHost.app());
    dao.addData("Brake fault", "2024-05-01 10:00:00");
    dao.addData("Motor fault", "2024-05-01 10:00:01");
    dao.addData("Hall sensor fault", "2024-05-01 10:00:02");
    MainActivity main = AppHost.start().get();
    main.findViewById(R.id.brokenTipsButton).performClick();
    main.findViewById(R.id.historyRadioButton_about).performClick();
    AppHost.idleFor(100);
    SwipeListView list = main.findViewById(R.id.historyListView_history);
    // The rows were inserted as Brake, Motor, Hall, so the screen shows them in reverse.
    assertEquals(List.of("Hall sensor fault", "Motor fault", "Brake fault"), rows(list));

    // Child 1 is the middle row, "Motor fault".
    swipeAndDelete(list, 1);
    assertEquals(List.of("Hall sensor fault", "Brake fault"), rows(list));
    // The table returns the remaining rows in insertion order, the reverse of the screen order.
    assertEquals(List.of("Brake fault", "Hall sensor fault"),
        dao.queryAllData().stream().map(BrokenHistory::getmContent).collect(Collectors.toList()));

    main.findViewById(R.id.clearHistory).performClick();
    // The clear asks for confirmation first, and only the positive button empties the list and the
    // table.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppHost.idleFor(100);
    assertEquals(0, list.getChildCount());
    assertEquals(0, dao.queryAllData().size());
  }

  @Test
  public void deleteFurtherDownClosesTheSwipedRow() {
    BrokenHistoryDao dao = new BrokenHistoryDao(AppHost.app());
    // Thirty rows, "Fault 10" to "Fault 39". Every i has two digits, so each timestamp ends in a
    // well-formed seconds field.
    for (int i = 10; i < 40; i++) {
      dao.addData("Fault " + i, "2024-05-01 10:00:" + i);
    }
    MainActivity main = AppHost.start().get();
    main.findViewById(R.id.brokenTipsButton).performClick();
    main.findViewById(R.id.historyRadioButton_about).performClick();
    AppHost.idleFor(100);
    SwipeListView list = main.findViewById(R.id.historyListView_history);
    // The list is scrolled so the swiped row sits well past the first adapter positions.
    list.setSelection(20);
    AppHost.idleFor(100);
    // The text is read before the delete, because afterwards child 1 shows a different row.
    String swiped = rows(list).get(1);
    View row = swipeAndDelete(list, 1);
    assertFalse(rows(list).contains(swiped));
    // 30 stored rows minus the one deleted.
    assertEquals(29, dao.queryAllData().size());
    // The list knows the row is closed: a drag to the right on it does not open it.
    float x = list.getWidth() * 0.3f, y = row.getTop() + row.getHeight() / 2f;
    touch(list, MotionEvent.ACTION_DOWN, x, y);
    touch(list, MotionEvent.ACTION_MOVE, x + 30, y);
    assertEquals(0, row.getScrollX());
    touch(list, MotionEvent.ACTION_UP, x + 30, y);
  }

  /** Swipes the visible row left and taps its delete view; returns the row's view. */
  private static View swipeAndDelete(SwipeListView list, int child) {
    View row = list.getChildAt(child);
    // The gesture starts at 80% of the width so that a drag of 150 px to the left stays inside the
    // list.
    float x = list.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
    touch(list, MotionEvent.ACTION_DOWN, x, y);
    touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
    touch(list, MotionEvent.ACTION_MOVE, x - 150, y);
    touch(list, MotionEvent.ACTION_UP, x - 150, y);
    // A fully opened row is scrolled by exactly the width of its right-hand delete view.
    assertEquals(list.getRightViewWidth(), row.getScrollX());
    row.findViewById(R.id.item_right).performClick();
    AppHost.idleFor(100);
    return row;
  }

  private static void touch(View v, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // The down time and event time are the same. The 0 is the meta state.
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    v.dispatchTouchEvent(e);
    e.recycle();
  }

  private static List<String> rows(ListView list) {
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Only views currently laid out are read, not every adapter item.
      shown.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
    }
    return shown;
  }
}
