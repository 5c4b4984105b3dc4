package it.qbit.televideo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches without taking them and reports flings as swipes: 1 up, 2 down, 3 left,
 * 4 right (the way the finger moves). Taps and moves within the touch slop are no swipe.
 */
public class TouchHandler extends GestureDetector.SimpleOnGestureListener {

  public interface SwipeListener {
    void onSwipe(int direction);
    void onSwipeStop();
  }

  private final GestureDetector detector;
  private final SwipeListener listener;

  public TouchHandler(Context context, SwipeListener listener) {
    this.listener = listener;
    detector = new GestureDetector(context, this);
  }

  public void onTouchEvent(MotionEvent event) {
    // The detector's return value is ignored, so the touch is never consumed here.
    detector.onTouchEvent(event);
    int action = event.getActionMasked();
    // Stop is reported on every up or cancel, fling or not, so the listener can end any swipe it
    // started.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
      listener.onSwipeStop();
  }

  @Override
  public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
    // The platform may pass a null start event, and then no swipe is reported.
    if (start == null)
      return false;
    float dx = end.getX() - start.getX();
    float dy = end.getY() - start.getY();
    // Ties go horizontal. With dx and dy both 100, the swipe is left or right.
    if (Math.abs(dy) > Math.abs(dx))
      listener.onSwipe(dy < 0 ? 1 : 2);
    else
      listener.onSwipe(dx < 0 ? 3 : 4);
    return true;
  }
}
