/*
 * Shows the queue of items waiting to upload, read from UploadItemDBHelper, and starts
 * UploadItemService2 to process it. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, relays the service's events to the list adapter: start, progress and failure
 * events change an item's status text, a success removes the item, and finishing with no errors
 * shows an empty-list message.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.mirevo.wp.adapter.UploadListAdapter;
import com.mirevo.wp.broadcast.UploadItemBroadcastReceiver;
import com.mirevo.wp.db.UploadItemDBHelper;
import com.mirevo.wp.model.ShopItemModel;
import com.mirevo.wp.service.UploadItemService2;

import java.util.List;

public class UploadListActivity extends Activity implements View.OnClickListener {
	private Context mContext = this;
	public static final String EXTRA_HAS_ITEM_DELETED = "EXTRA_HAS_ITEM_DELETED";
	private UploadListAdapter mAdapter;
	private ListView mListView;
	private UploadItemBroadcastReceiver mUploadItemReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_upload_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		initView();
		// Must follow initView, which creates the adapter that loadData fills.
		loadData();
		// The receiver is registered before the service is started.
		initUploadItemReceiver();
		Intent service = new Intent(this, UploadItemService2.class);
		Log.i("test", "UploadListActivity.UploadItemService2");
		startService(service);

	}

	private void initUploadItemReceiver() {

		mUploadItemReceiver = new UploadItemBroadcastReceiver();
		IntentFilter uploadIntentFilter = new IntentFilter();
		uploadIntentFilter.addAction(UploadItemBroadcastReceiver.ACTION);
		mUploadItemReceiver
				.setListener(new UploadItemBroadcastReceiver.Listener() {
					@Override
					public void uploadStarted(ShopItemModel item, int count) {
						// Started and progress events both set the in-progress label; the count
						// argument is not used.
						item.setUploadStatus("上传中");
						mAdapter.update(item);
					}

					@Override
					public void updateProgress(ShopItemModel item) {
						item.setUploadStatus("上传中");
						mAdapter.update(item);
					}

					@Override
					public void notifyNetwork(boolean isNetworkAvailable) {
						mAdapter.notifyNetWork(isNetworkAvailable);
					}

					@Override
					public void uploadSuccess(ShopItemModel item) {
						mAdapter.remove(item);
					}

					@Override
					public void uploadedAll(int errorNum) {
						// The empty-list message is shown only when no upload failed; failed rows
						// stay listed with their retry label.
						if (errorNum == 0) {
							ViewHub.setEmptyView(mContext, mListView,
									"全部上传完啦~~~");
						}
					}

					@Override
					public void uploadImgFailed(ShopItemModel item) {
						// The Listener's own handling runs first, then the row is marked for
						// retry.
						super.uploadImgFailed(item);
						item.setUploadStatus("点击重传");
						mAdapter.update(item);
					}

					@Override
					public void imgNotFound(ShopItemModel item) {
						super.imgNotFound(item);
						item.setUploadStatus("点击重传");
						mAdapter.update(item);
					}

					@Override
					public void uploadFailed(ShopItemModel item) {
						super.uploadFailed(item);
						item.setUploadStatus("点击重传");
						mAdapter.update(item);
					}
				});
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mUploadItemReceiver, uploadIntentFilter);
	}

	private void loadData() {
		UploadItemDBHelper helper = UploadItemDBHelper.getInstance(this);
		List<ShopItemModel> items = helper.getAllUploadItems(this);
		mAdapter.setData(items);
		mAdapter.notifyDataSetChanged();
	}

	private void initView() {
		initTitleBar();
		mListView = (ListView) findViewById(R.id.lv_upload_list);
		mAdapter=new UploadListAdapter(mContext);
		mListView.setAdapter(mAdapter );
		
	}

	private void initTitleBar() {
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText("上传队列");
		Button btnLeft = (Button) this.findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Baidu Mobile Stats needs onPause and onResume reported as a pair to track page time.
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and reset ensure the receiver is unregistered at most once.
		if (mUploadItemReceiver != null) {
			unregisterReceiver(mUploadItemReceiver);
			mUploadItemReceiver = null;
		}
	}

}
