/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), written from the app's
 * callers: the callback that fills the menu of one row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    /** Adds the items of one row's menu. Called each time a row is bound. */
    void create(SwipeMenu menu);
}
