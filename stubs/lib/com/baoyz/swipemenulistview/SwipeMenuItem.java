/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), written from the app's
 * callers: one button of a row's swipe menu (background, width in pixels, icon).
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    final Context context;
    Drawable background;
    int width;
    int iconRes;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    /** Icon drawable resource shown centred in the item; 0 for none. */
    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
    }
}
