/*
 * Loads the news list once and shows it as plain text rows. onCreate wires the ListView to an
 * empty string adapter and starts LoadTask. LoadTask returns either the list or an error message,
 * and onPostExecute tells the two apart by type. It adds one "title, newline, create time" row per
 * item in the order received, and keeps the list in mNews so a tapped row position maps back to
 * its model for the detail dialog. It then stores the first item's ID through SpManager.
 */
package com.mirevo.wp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirevo.wp.api.XiaoZuAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.NewsModel;

import java.util.List;

/**
 * 消息通知: the news list, newest first. Showing it marks the newest as read, so the badge of
 * WPManageFragment goes off.
 */
public class NewsActivity extends BaseActivity2 {

	private ArrayAdapter<String> mAdapter;
	/**
	 * Set only after a successful load; row i in the adapter is item i here because rows are added
	 * in list order.
	 */
	private List<NewsModel> mNews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		setTitle("消息通知");
		ListView listView = (ListView) findViewById(R.id.news_pull_refresh_listview_items);
		// The empty view stays visible while the adapter has no rows, which also covers a failed
		// load.
		listView.setEmptyView(findViewById(R.id.news_empty));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				NewsModel news = mNews.get(position);
				new AlertDialog.Builder(NewsActivity.this).setTitle(news.getTitle())
						.setMessage(news.getContent()).setPositiveButton("确定", null).show();
			}
		});
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			try {
				return XiaoZuAPI.getNewsList(NewsActivity.this);
			} catch (Exception ex) {
				// Failures come back as the String result; a message-less exception becomes the
				// generic text so the toast is never empty.
				return ex.getMessage() == null ? "操作异常" : ex.getMessage();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof String) {
				ViewHub.showLongToast(NewsActivity.this, (String) result);
				return;
			}
			mNews = (List<NewsModel>) result;
			for (NewsModel news : mNews) {
				mAdapter.add(news.getTitle() + "\n" + news.getCreateTime());
			}
			// Guards get(0): with no news nothing is written and the stored ID keeps its previous
			// value.
			if (!mNews.isEmpty()) {
				SpManager.setLastNewsIDs(NewsActivity.this, mNews.get(0).getID());
			}
		}
	}
}
