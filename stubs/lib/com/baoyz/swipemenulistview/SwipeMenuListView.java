/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), written from the app's
 * callers: a ListView whose rows slide left under a horizontal swipe to show a menu of buttons
 * (made per row by the SwipeMenuCreator). Releasing past half the menu width leaves it open; a tap
 * on a button calls OnMenuItemClickListener.onMenuItemClick(position, menu, index); a touch
 * elsewhere while a menu is open closes it. Taps and vertical scrolls with no menu open behave as
 * in a plain ListView (OnItemClickListener still gets its clicks).
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * A menu button was tapped. Return false to have the list close the menu; true leaves the
         * row as the listener left it (a row it removes is rebound closed).
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int NONE = 0;
    private static final int SWIPE = 1;
    private static final int SCROLL = 2;
    private static final int SWALLOW = 3;

    private final int touchSlop;
    SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;

    private int touchState = NONE;
    private float downX;
    private float downY;
    private int startOffset;
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Plain row adapters are wrapped in a SwipeMenuAdapter so their rows get the menu too. */
    @Override
    public void setAdapter(ListAdapter adapter) {
        SwipeMenuAdapter swipeAdapter = null;
        if (adapter instanceof SwipeMenuAdapter) {
            swipeAdapter = (SwipeMenuAdapter) adapter;
        } else if (adapter != null) {
            swipeAdapter = new SwipeMenuAdapter(getContext(), adapter);
        }
        if (swipeAdapter != null) {
            swipeAdapter.listView = this;
        }
        openRow = null;
        touchRow = null;
        super.setAdapter(swipeAdapter);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    void menuItemClicked(SwipeMenuLayout row, int index) {
        boolean handled = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        if (!handled) {
            row.setOffset(0);
            if (openRow == row) {
                openRow = null;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            if (touchState == SWALLOW) {
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && touchState == NONE && startSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (touchState == SWALLOW) {
            if (ends) {
                touchState = NONE;
            }
            return true;
        }
        if (touchState == SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchRow.setOffset(startOffset + Math.round(downX - ev.getX()));
            } else if (ends) {
                settle();
                touchState = NONE;
            }
            return true;
        }
        if (touchState == NONE && action == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        touchState = NONE;
        downX = ev.getX();
        downY = ev.getY();
        int position = pointToPosition((int) downX, (int) downY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
        if (openRow != null && openRow.offset == 0) {
            openRow = null; // closed meanwhile, e.g. rebound
        }
        if (openRow != null && !(openRow == touchRow && openRow.isOnMenu(downX - openRow.getLeft()))) {
            openRow.setOffset(0);
            openRow = null;
            touchState = SWALLOW;
        }
        startOffset = touchRow != null ? touchRow.offset : 0;
    }

    /** Decides on the first clear move: horizontal on a row with a menu starts a swipe. */
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            touchState = SCROLL;
            return false;
        }
        if (touchRow == null || !touchRow.hasMenu() || Math.abs(dx) <= touchSlop) {
            return false;
        }
        touchState = SWIPE;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        touchRow.setOffset(startOffset + Math.round(downX - ev.getX()));
        return true;
    }

    private void settle() {
        if (touchRow.offset * 2 > touchRow.menuWidth) {
            touchRow.setOffset(touchRow.menuWidth);
            openRow = touchRow;
        } else {
            touchRow.setOffset(0);
            if (openRow == touchRow) {
                openRow = null;
            }
        }
    }
}
