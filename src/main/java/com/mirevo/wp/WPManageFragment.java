/*
 * Shows a grid of four shop-management entries, two of which carry a count badge, plus a news
 * badge and two header buttons. The fragment registers itself as the callback for three server
 * requests, sent on every resume, and onRequestSuccess tells the replies apart by their method
 * path. The order and applicant counts are kept in fields, and the adapter reads them each time it
 * redraws. A broadcast receiver, registered in onCreate and unregistered in onDestroy, refetches
 * one count whenever its action arrives.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.controls.CircleTextView;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.NewsModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微铺管理 
 */
public class WPManageFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	private View mRootView;
	private GridView mGridView;
	/**
	 * A single helper serves all three requests; each passes this fragment as the listener, so
	 * every reply arrives in onRequestSuccess with its method path.
	 */
	private HttpRequestHelper mRequestHelper = new HttpRequestHelper();
	
	private String[] mItemTexts;
	private int[] mItemIcons;
	private MyAdapter mAdapter;
	/**
	 * Sum of the four pending-order counts from the latest reply, shown on grid position 1.
	 */
	private int mOrderCount;
	/**
	 * Applicant count shown on grid position 2; it stays 0 until the first reply arrives.
	 */
	private int mNewApplyCount;
	/**
	 * Request code for the agent screen; onActivityResult recounts applicants only when this code
	 * comes back with RESULT_OK.
	 */
	private static final int CODE_AGENT = 123;
	private CircleTextView mTvBrocastCount;
	
	/**
	 * Returns a new fragment, so a recreated host never gets one tied to a destroyed activity.
	 */
	public static WPManageFragment newInstance() {
		return new WPManageFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("ation_new_apply_agent");
		filter.addAction("ation_new_order_flow");
		// The receiver is registered against the activity, so the unregister in onDestroy must use
		// the same activity.
		getActivity().registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_wp_manage, null);
		// initView must run first, because initData sets the adapter on mGridView, which initView
		// looks up.
		initView(mRootView);
		initData();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		// All three counts are refetched on each resume, so the badges catch up with changes made
		// in screens opened from here.
		getOrderCount();
		getLatestBroadcast();
		getNewApplyCount();
		super.onResume();
	}

	private void initView(View root){
		root.findViewById(R.id.fl_broadcast).setOnClickListener(this);
		root.findViewById(R.id.iv_setting).setOnClickListener(this);
		mTvBrocastCount = (CircleTextView) root.findViewById(R.id.tv_broadcast_count);
		mGridView = (GridView) root.findViewById(R.id.gv_manage);
		mGridView.setOnItemClickListener(this);
		
	}
	
	private void initData() {
		mItemTexts = getResources().getStringArray(R.array.wp_manage_item_texts);
		// The icon array must have at least as many entries as the text array, since getView
		// indexes both by the same position; an entry that is not a resource yields id 0.
		TypedArray ta = getResources().obtainTypedArray(R.array.wp_manage_item_icons);
		int len = ta.length();
		mItemIcons = new int[len];
		for (int i = 0; i < len; i++) {
			mItemIcons[i] = ta.getResourceId(i, 0);
		}
		// The ids are already copied into mItemIcons, so the typed array can be released here.
		ta.recycle();
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order of the string and icon arrays; a position above 3 does
		// nothing.
		switch (position) {
		case 0:{
			Intent it = new Intent(getActivity().getApplicationContext(),MyItemsActivity.class);
			startActivity(it);
			break;
		}
		case 1:{
			Intent itemIntent = new Intent(getActivity().getApplicationContext(),ItemPreviewActivity.class);
			// The page address is built from the shop id and user id stored in SpManager.
			itemIntent.putExtra("url", "http://"+SpManager.getShopId(getActivity().getApplicationContext())+".shop.example/order/list?from=wpapp&userID="+SpManager.getUserId(getActivity().getApplicationContext()));
			itemIntent.putExtra("name", "订单管理");
			startActivity(itemIntent);
			break;
		}
		case 2:
			Intent agentIntent = new Intent(getActivity(),AgentManageActivity.class);
			// Started for a result so that onActivityResult can refresh the applicant badge after
			// the agent screen closes.
			startActivityForResult(agentIntent, CODE_AGENT);
			break;
		case 3:
			Intent it = new Intent(getActivity().getApplicationContext(),MyIncomeActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fl_broadcast:
			//消息通知跳转
			Intent newIntent = new Intent(getActivity().getApplicationContext(), NewsActivity.class);
			startActivity(newIntent);
			break;
		case R.id.iv_setting:
			Intent it = new Intent(getActivity().getApplicationContext(), MeActivity.class);
			startActivity(it);
			break;
		}
	}

	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The grid size follows the text array alone.
			return mItemTexts.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gvitem_wp_manage, null);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon1);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				holder.tvCount = (CircleTextView) convertView.findViewById(R.id.tv_count);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.icon.setImageResource(mItemIcons[position]);
			holder.text.setText(mItemTexts[position]);
			// The badge is capped at two digits: a count of 120 shows "99+", 5 shows "5", and 0
			// hides the badge.
			if (1 == position) {
				holder.tvCount.setText(mOrderCount > 99 ? "99+" : mOrderCount+"");
				holder.tvCount.setVisibility(mOrderCount > 0 ? View.VISIBLE: View.GONE);
			} else if (2 == position) {
				holder.tvCount.setText(mNewApplyCount > 99 ? "99+" : mNewApplyCount+"");
				holder.tvCount.setVisibility(mNewApplyCount > 0 ? View.VISIBLE: View.GONE);
			} else {
				// Other positions hide the badge explicitly, because recycled views may still show
				// a badge left over from position 1 or 2.
				holder.tvCount.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	private class ViewHolder{
		private ImageView icon;
		private TextView text;
		private CircleTextView tvCount;
	}
	
	private void getOrderCount() {
		// The reply comes back to onRequestSuccess under this same path string.
		HttpRequestHelper.HttpRequest rq = mRequestHelper.getRequest(getActivity().getApplicationContext(), "shop/agent/order/GetPendingOrderCount", this);
		
		rq.doPost();
	}

	@Override
	public void onRequestStart(String method) {
		
	}

	@Override
	public void onRequestSuccess(String method, Object object) {
		if ("shop/agent/order/GetPendingOrderCount".equals(method)) {
			if (object != null) {
				// The counts start at zero, so if a key is missing, the JSONException keeps the
				// values read before it; for example, BuyCount 2, SellCount 3 and a missing
				// AgentCount give a total of 5.
				int buyOrderCount = 0;
				int sellOrderCount = 0;
				int agentOrderCount = 0;
				int shipOrderCount = 0;
				try {
					String result = object.toString();
					JSONObject jo = new JSONObject(result);
					buyOrderCount = jo.getInt("BuyCount");
					sellOrderCount = jo.getInt("SellCount");
					agentOrderCount = jo.getInt("AgentCount");
					shipOrderCount = jo.getInt("ShipCount");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mOrderCount = buyOrderCount + sellOrderCount + agentOrderCount
						+ shipOrderCount;
				mAdapter.notifyDataSetChanged();
			}
			
		} else if ("xiaozu/topic/latest/60087".equals(method)) {
			Log.i(getClass().getSimpleName(), "XIAOZU_TOPIC_LATEST object:"+object);
			// This cast relies on getLatestBroadcast having asked for the reply to be converted to
			// NewsModel.
			NewsModel newBroadcast = (NewsModel) object;
			// The badge is hidden only when a reply exists and its ID equals the stored one; a
			// null reply, or stored 41 against latest 42, shows it.
			boolean showNew = true;
			if (newBroadcast != null) {
				int lastNewsID = newBroadcast.getID();
				int saveLastNewsID = SpManager.getLastNewsIDs(getActivity().getApplicationContext());
				if (lastNewsID == saveLastNewsID) {
					showNew = false;
				} else {
					showNew = true;
				}
			}
			mTvBrocastCount.setVisibility(showNew ? View.VISIBLE : View.GONE);
		} else if ("shop/agent/getapplyusercount".equals(method)) {
			try {
				// Parsing through Double accepts a reply such as "3.0", giving 3; any failure,
				// including a null object, keeps the previous count.
				mNewApplyCount = Double.valueOf(object.toString()).intValue();
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void getLatestBroadcast() {
		HttpRequestHelper.HttpRequest rq = mRequestHelper.getRequest(getActivity().getApplicationContext(), "xiaozu/topic/latest/60087",this);
		rq.setConvert2Class(NewsModel.class);
		rq.doPost();
	}
	
	private void getNewApplyCount() {
		HttpRequestHelper.HttpRequest rq = mRequestHelper.getRequest(getActivity().getApplicationContext(), "shop/agent/getapplyusercount", this);
		rq.doPost();
	}

	@Override
	public void onRequestFail(String method, int statusCode, String msg) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves the badges alone until the next resume.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_AGENT:
				getNewApplyCount();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestExp(String method, String msg) {
		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each action refetches only its own count, and the count's reply redraws the grid.
			if ("ation_new_apply_agent".equals(action)) {
				getNewApplyCount();
			} else if ("ation_new_order_flow".equals(action)) {
				getOrderCount();
			}
		}
	};
}
