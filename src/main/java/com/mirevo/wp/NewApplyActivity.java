/*
 * Loads pending agent applications into a list whose rows carry accept and ignore buttons tagged
 * with the applicant's id. Each tap runs a Task whose result marks the row as handled and adds a
 * -3 to mDecreaseGroupIds; for an accept it also opens SelectAgentGroupActivity, whose result adds
 * ids to mIncreaseGroupIds. Back, from the device or the title bar, always finishes with result 2
 * carrying both arrays, which are empty if nothing was handled.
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
import com.mirevo.wp.GroupDetailActivity.GroupType;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.common.Utils;
import com.mirevo.wp.model.Agent;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pending agent applications: accept (then pick a group) or ignore each. Back returns result 2 with
 * DECREASE_GROUP_IDS (-3 per handled applicant) and INCREASE_GROUP_IDS (-1 and the group picked
 * per accepted applicant).
 */
public class NewApplyActivity extends BaseActivity2 implements View.OnClickListener {
	private Context mContext = this;
	private ApplyAdapter mAdapter;
	/** userId -> result text of the applicants handled here */
	private Map<Integer, String> mHandled = new HashMap<Integer, String>();
	/**
	 * Both arrays grow by joining, one entry or pair per event, in the order the events happen.
	 */
	private int[] mIncreaseGroupIds = new int[0];
	private int[] mDecreaseGroupIds = new int[0];

	private enum Step {
		LOAD, ACCEPT, IGNORE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_apply);
		setTitle(getString(R.string.title_new_apply));
		mLoadingDialog = new LoadingDialog(this);
		mAdapter = new ApplyAdapter(this);
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(mAdapter);
		new Task(Step.LOAD).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 2 counts; the requestCode is not checked.
		if (resultCode == 2 && data != null) {
			// The picker names the group the new agent joined, or -1 for none; either way the agent
			// is one more of "all agents" (-1).
			int[] ids = data.getIntArrayExtra("INCREASE_GROUP_IDS");
			if (ids[0] != -1) {
				// Example: if the picker returns [12], this makes [-1, 12], while a returned [-1]
				// is kept as it is. Each result is appended, so two accepts can give [-1, 12, -1].
				ids = Utils.joinArr(new int[] { -1 }, ids);
			}
			mIncreaseGroupIds = Utils.joinArr(mIncreaseGroupIds, ids);
		}
	}

	@Override
	public void onBackClick(View v) {
		// Goes through onBackPressed so the title bar's back button sets the same result; the
		// inherited handler would only finish.
		onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_accept:
			// The tag is the applicant's id as an Integer, set in getView.
			new Task(Step.ACCEPT).execute(v.getTag());
			break;
		case R.id.btn_ignore:
			new Task(Step.IGNORE).execute(v.getTag());
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("INCREASE_GROUP_IDS", mIncreaseGroupIds);
		intent.putExtra("DECREASE_GROUP_IDS", mDecreaseGroupIds);
		setResult(2, intent);
		super.onBackPressed();
	}

	private class Task extends AsyncTask<Object, Void, Object> {
		private Step mStep;

		Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			mLoadingDialog.start(mStep == Step.LOAD ? "加载中..." : "提交中...");
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				switch (mStep) {
				case LOAD:
					return AgentAPI.getApplyUsers(mContext);
				case ACCEPT:
					AgentAPI.acceptApply(mContext, (Integer) params[0]);
					// The id comes back so onPostExecute knows which row was handled.
					return params[0];
				case IGNORE:
					AgentAPI.ignoreApply(mContext, (Integer) params[0]);
					return params[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Errors come back as a prefixed string, told apart from the List or Integer that
				// a success returns.
				return "error:" + e.getMessage();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.stop();
			}
			if (result instanceof String && ((String) result).startsWith("error:")) {
				ViewHub.showLongToast(mContext, ((String) result).replace("error:", ""));
				return;
			}
			if (mStep == Step.LOAD) {
				List<Agent> applicants = (List<Agent>) result;
				mAdapter.setData(applicants);
				if (applicants.isEmpty()) {
					// The empty view is set only when the first load finds nobody.
					ViewHub.setEmptyView(mContext, (ListView) findViewById(R.id.list_view), "没有新的申请");
				}
			} else {
				int userId = (Integer) result;
				mHandled.put(userId, mStep == Step.ACCEPT ? "已同意" : "已忽略");
				// Example: accepting one applicant and ignoring another leaves [-3, -3].
				mDecreaseGroupIds = Utils.joinArr(mDecreaseGroupIds, new int[] { -3 });
				if (mStep == Step.ACCEPT) {
					// The new agent goes into a group, or stays in "all agents" only.
					Intent intent = new Intent(mContext, SelectAgentGroupActivity.class);
					intent.putExtra("USER_ID", userId);
					intent.putExtra("GROUP_TYPE", GroupType.NEW_APPLY);
					startActivityForResult(intent, 1);
				}
			}
			// Redraws the rows so a handled one swaps its buttons for the result text from
			// mHandled.
			mAdapter.notifyDataSetChanged();
		}
	}

	private class ApplyAdapter extends MyBaseAdapter<Agent> {
		ApplyAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lvitem_new_apply, parent, false);
				// Listeners are attached once per inflated row; the tags below are reset on every
				// bind because rows are recycled.
				convertView.findViewById(R.id.btn_accept).setOnClickListener(NewApplyActivity.this);
				convertView.findViewById(R.id.btn_ignore).setOnClickListener(NewApplyActivity.this);
			}
			Agent agent = mdata.get(position);
			Picasso.with(mContext).load(Const.getShopLogo(agent.getId()))
					.placeholder(R.drawable.empty_photo).into((ImageView) convertView.findViewById(R.id.icon));
			((TextView) convertView.findViewById(R.id.user_name)).setText(agent.getName());
			convertView.findViewById(R.id.btn_accept).setTag(agent.getId());
			convertView.findViewById(R.id.btn_ignore).setTag(agent.getId());
			String handled = mHandled.get(agent.getId());
			// Both views are set in each branch so a recycled row never keeps another applicant's
			// state.
			convertView.findViewById(R.id.layout_btns).setVisibility(handled == null ? View.VISIBLE : View.GONE);
			TextView tvResult = (TextView) convertView.findViewById(R.id.apply_result);
			tvResult.setVisibility(handled == null ? View.GONE : View.VISIBLE);
			tvResult.setText(handled);
			return convertView;
		}
	}
}
