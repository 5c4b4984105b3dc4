/*
 * Robolectric test that swipes move the page only where enabled: with both swipe preferences on,
 * vertical swipes load moveDown or moveUp and horizontal ones moveForward or moveBackward; with
 * them off, or with no motion, the start page stays loaded.
 */
package it.qbit.televideo;

import static it.qbit.televideo.LaunchTest.BASE;
import static it.qbit.televideo.LaunchTest.launch;
import static it.qbit.televideo.LaunchTest.loaded;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
  Televideo activity = launch(null);

  /**
   * Sends down, a midway move and up 20 ms apart through the activity and returns what the web
   * view last loaded; a zero-length gesture is no swipe.
   */
  String swipe(float dx, float dy) {
    float x = 160, y = 240;
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    return loaded(activity);
  }

  @Test
  public void swipesMoveThePageOnlyWhereTheirPreferenceIsOn() {
    String start = BASE + "#100.1";
    assertEquals(start, swipe(0, -150));
    assertEquals(start, swipe(-150, 0));

    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("swipe_sub", true).putBoolean("swipe_pag", true).commit();
    assertEquals(start, swipe(0, 0));
    // The finger moving up, negative dy, loads moveDown; moving left loads moveForward.
    assertEquals("javascript:moveDown()", swipe(0, -150));
    assertEquals("javascript:moveUp()", swipe(0, 150));
    assertEquals("javascript:moveForward()", swipe(-150, 0));
    assertEquals("javascript:moveBackward()", swipe(150, 0));
  }
}
