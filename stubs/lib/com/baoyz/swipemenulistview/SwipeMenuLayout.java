/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), written from the app's
 * callers: the row container that SwipeMenuAdapter puts around each row. It holds the row's own
 * view and, just past its right edge, the menu buttons; an offset slides both to the left so the
 * menu comes into view. Internal to the stand-in.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class SwipeMenuLayout extends ViewGroup {

    final LinearLayout menuView;
    View content;
    SwipeMenu menu;
    int position;
    int offset;
    int menuWidth;

    SwipeMenuLayout(Context context) {
        super(context);
        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        addView(menuView);
    }

    void setContent(View view) {
        if (view == content) {
            return;
        }
        if (content != null) {
            removeView(content);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        content = view;
        addView(view, 0);
    }

    /** Rebuilds the buttons for this row; a click on button i reaches the list with index i. */
    void setMenu(SwipeMenu menu, final SwipeMenuListView listView) {
        this.menu = menu;
        menuView.removeAllViews();
        menuWidth = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            ImageView button = new ImageView(item.context);
            button.setBackground(item.background);
            if (item.iconRes != 0) {
                button.setImageResource(item.iconRes);
            }
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listView != null) {
                        listView.menuItemClicked(SwipeMenuLayout.this, index);
                    }
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            menuWidth += item.width;
        }
        setOffset(0);
    }

    boolean hasMenu() {
        return menuWidth > 0;
    }

    /** True when x (in this row's coordinates) falls on the visible part of the menu. */
    boolean isOnMenu(float x) {
        return offset > 0 && x >= getWidth() - offset;
    }

    /** Slides the row left by offset pixels, kept between 0 (closed) and the menu width (open). */
    void setOffset(int newOffset) {
        offset = Math.max(0, Math.min(menuWidth, newOffset));
        if (content != null) {
            content.setTranslationX(-offset);
        }
        menuView.setTranslationX(-offset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            height = content.getMeasuredHeight();
            width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        }
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (content != null) {
            content.layout(0, 0, width, height);
        }
        menuView.layout(width, 0, width + menuWidth, height);
    }
}
