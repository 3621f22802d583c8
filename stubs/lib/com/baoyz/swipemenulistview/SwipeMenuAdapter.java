/*
 * Stand-in for the swipe-menu list library (com.baoyz.swipemenulistview), written from the app's
 * callers: wraps a row adapter so that each row carries the menu that the list's SwipeMenuCreator
 * fills. Data, ids, view types and change notifications all come from the wrapped adapter.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter {

    private final Context context;
    private final ListAdapter adapter;
    SwipeMenuListView listView;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout row = convertView instanceof SwipeMenuLayout
                ? (SwipeMenuLayout) convertView : new SwipeMenuLayout(context);
        row.setContent(adapter.getView(position, row.content, parent));
        row.position = position;
        // This stub builds a new menu and calls the creator on every bind, recycled rows included;
        // in the library a menu is made only when convertView is null, and a recycled row is
        // closed and keeps its menu.
        SwipeMenu menu = new SwipeMenu();
        if (listView != null && listView.menuCreator != null) {
            listView.menuCreator.create(menu);
        }
        row.setMenu(menu, listView);
        return row;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
