package jalvevan.teltabex.com.lumifihotel.kiosk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Simple transparent view that can intercept all touch events.
 */
public class TouchBlockerView extends ViewGroup {

    /**
     * Has no children and lays nothing out. It only takes touches inside its own window, whose
     * size is set in KioskUtils.addOverlay.
     */
    public TouchBlockerView(Context context) {
        super(context);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no call to layout children here, so we have no children
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // return true to prevent any touch events from being sent to child views (all children views)
        return true;
    }

}
