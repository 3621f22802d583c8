/*
 * Touch listener that feeds events to a GestureDetector and reports horizontal flings through
 * onSwipeLeft and onSwipeRight, which are empty here so that subclasses can override them.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector detector;

    public SwipeTouchListener(Context ctx) {
        detector = new GestureDetector(ctx, new SwipeGestureListener());
    }

    public void onSwipeLeft() {}

    public void onSwipeRight() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down is what lets the detector see the rest of the gesture and
            // report a fling.
            return true;
        }

        @Override
        public boolean onFling(
                MotionEvent event1,
                MotionEvent event2,
                float velocityX,
                float velocityY
        ) {
            float deltaX = event2.getX() - event1.getX();
            float deltaY = event2.getY() - event1.getY();

            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                // A swipe needs a mainly horizontal move of more than 100 px at more than 100
                // px/s; for example, dx -180, dy 40 and vx -900 call onSwipeLeft.
                if (Math.abs(deltaX) > 100 && Math.abs(velocityX) > 100) {
                    if (deltaX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }

                    return true;
                }
            }

            // Vertical or too-short flings return false and leave the event unconsumed.
            return false;
        }
    }
}
