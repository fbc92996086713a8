package com.mirevo.library.controls.pulltorefresh.internal;

import android.view.View;

/**
 * Offers one path to the wrapped adapter view's own empty view and one public setter.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the underlying adapterviews setEmptyView() method. PullToRefresh will
	 * automatically use this View when the list is empty.
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * Sets the empty view.
	 */
	public void setEmptyView(View emptyView);

}
