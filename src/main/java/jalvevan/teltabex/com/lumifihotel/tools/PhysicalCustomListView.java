/*
 * ListView that rewires scroll listeners between two linked lists when a touch starts on it. It
 * removes sourceList's listener and gives syncedList a new SyncedScrollListener built from
 * sourceList. linkListViews must be called first; until both lists are set, it behaves as a plain
 * ListView. Whether to intercept is always left to ListView.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.logging.Log2;

import com.teltabex.sdk.lib.utils.SyncedScrollListener;

public class PhysicalCustomListView extends ListView {
    ListView sourceList;
    ListView syncedList;

    public PhysicalCustomListView(Context context) {
        super(context);
    }

    public PhysicalCustomListView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public PhysicalCustomListView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PhysicalCustomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void linkListViews(ListView sourceList, ListView syncedList) {
        this.sourceList = sourceList;
        this.syncedList = syncedList;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log2.error("in onInterceptTouchEvent");

        // Only the start of a gesture rewires listeners; moves and ups pass straight through.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            Log2.error("onInterceptTouchEvent downevent");

            if(sourceList != null && syncedList != null) {
                Log2.error("onInterceptTouchEvent downevent, setting");
                // sourceList's listener is cleared before syncedList gets its new one, and a fresh
                // listener is created on every touch-down.
                sourceList.setOnScrollListener(null);
                syncedList.setOnScrollListener(new SyncedScrollListener(sourceList));
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
