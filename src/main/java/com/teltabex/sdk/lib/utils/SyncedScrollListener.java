/*
 * Mirrors one list's scrolling onto mSyncedView: each scroll event puts the same first visible
 * item at the same pixel offset.
 */
package com.teltabex.sdk.lib.utils;

import android.widget.AbsListView;
import android.widget.ListView;

public class SyncedScrollListener implements AbsListView.OnScrollListener {

	private ListView mSyncedView;

	public SyncedScrollListener(ListView syncedView) {
		if (syncedView == null) {
			throw new IllegalArgumentException("syncedView is null");
		}

		this.mSyncedView = syncedView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With no first child, as in an empty list, there is no offset to copy.
		if (view.getChildAt(0) != null){
			mSyncedView.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop());
		}
	}
}
