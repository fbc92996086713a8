/*
 * Drives a PullToRefreshListViewEx under Robolectric through a manual refresh, its empty view and
 * the load-more footer, counting how often each listener fires.
 */
package com.mirevo.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mirevo.library.controls.pulltorefresh.PullToRefreshListView;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void refreshLoadMoreAndEmptyView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListViewEx list = new PullToRefreshListViewEx(activity);
		// Counters the anonymous listeners can change: index 0 counts refreshes, index 1 counts
		// load-more calls.
		final int[] calls = new int[2];
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				calls[0]++;
			}
		});
		list.setOnLoadListener(new PullToRefreshListView.OnLoadMoreListener() {
			public void onLoadMore() {
				calls[1]++;
			}
		});
		List<String> data = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, data);
		list.setAdapter(adapter);
		list.setCanLoadMore(true);
		list.setEmptyViewText("nothing");

		list.pull2RefreshManually();
		assertTrue(list.isRefreshing());
		assertEquals(1, calls[0]);
		list.onRefreshComplete();
		assertFalse(list.isRefreshing());
		TextView empty = (TextView) list.findViewById(R.id.tv_empty_text);
		assertEquals("nothing", empty.getText().toString());
		// While the adapter is still empty, the empty view is attached and shows the text that was
		// set.
		assertTrue(empty.getParent() != null);

		// load-more footer: nothing to page while the list is empty
		android.view.View more = ((android.view.ViewGroup) list.getAdapter().getView(list.getCount() - 2, null, list)).getChildAt(0);
		// The footer cell sits at getCount() - 2, and its first child is the clickable load-more
		// view; a click while the list is empty asks for nothing.
		more.performClick();
		assertEquals(0, calls[1]);
		adapter.addAll(Arrays.asList("a", "b"));
		// Adding rows detaches the empty view.
		assertTrue(empty.getParent() == null);
		more.performClick();
		more.performClick(); // still loading: no second call
		assertEquals(1, calls[1]);
		// Completing the load re-enables the footer, so the next click counts as call 2.
		list.onLoadMoreComplete();
		more.performClick();
		assertEquals(2, calls[1]);
		// With load more turned off, further clicks leave the count at 2.
		list.setCanLoadMore(false);
		list.onLoadMoreComplete();
		more.performClick();
		assertEquals(2, calls[1]);
	}
}
