/*
 * Loads the current user's vendors once, from onCreate, through LoadTask and shows them in a
 * ListView through VendorAdapter. The task's result is either the vendor list or a String starting
 * with "error:", and onPostExecute tells the two apart by type. Each row shows the vendor's logo,
 * name and mobile, and a tap opens UserInfoActivity with the vendor's user id.
 */
package com.mirevo.wp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.model.ItemShopInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The suppliers whose agent I am. A row opens the supplier's user page.
 */
public class VendorListActivity extends BaseActivity2 {
	/**
	 * Holds the activity itself so the inner task and adapter can pass it wherever a Context is
	 * needed.
	 */
	private Context mContext = this;
	private VendorAdapter mAdapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendor_list);
		setTitle(getString(R.string.title_activity_vendor));
		mLoadingDialog = new LoadingDialog(this);
		mAdapter = new VendorAdapter(this);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.setAdapter(mAdapter);
		new LoadTask().execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("加载中...");
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// The result type is Object so that one return value can carry either the list or
				// an error text.
				return AgentAPI.getMyVendors(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				// The prefix marks the failure; onPostExecute recognises it by its String type and
				// removes the prefix before showing the message.
				return "error:" + e.getMessage();
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			mLoadingDialog.stop();
			if (result instanceof String) {
				ViewHub.showLongToast(mContext, ((String) result).replace("error:", ""));
				return;
			}
			// Any result that is not a String comes from getMyVendors, so the unchecked cast
			// relies on that call returning the list type.
			List<ItemShopInfo> vendors = (List<ItemShopInfo>) result;
			mAdapter.setData(vendors);
			mAdapter.notifyDataSetChanged();
			// The empty-list text is set only when the loaded list has no rows; a non-empty list
			// leaves the list view as it is.
			if (vendors.isEmpty()) {
				ViewHub.setEmptyView(mContext, mListView, "还没有供货商");
			}
		}
	}

	private class VendorAdapter extends MyBaseAdapter<ItemShopInfo> {
		VendorAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row view is inflated once and refilled on every call, so the
			// image, texts and click listener are all set each time.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lvitem_vendor_list, parent, false);
			}
			final ItemShopInfo vendor = mdata.get(position);
			// The logo URL comes from the vendor's user id through Const.getShopLogo; the
			// placeholder shows until the image loads.
			Picasso.with(mContext).load(Const.getShopLogo(vendor.getUserId()))
					.placeholder(R.drawable.empty_photo).into((ImageView) convertView.findViewById(R.id.icon));
			((TextView) convertView.findViewById(R.id.user_name)).setText(vendor.getUserName());
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(vendor.getMobile());
			// The listener captures this bind's vendor, so a recycled row opens the vendor now
			// shown in it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UserInfoActivity.class);
					intent.putExtra(UserInfoActivity.EXTRA_USER_ID, vendor.getUserId());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
