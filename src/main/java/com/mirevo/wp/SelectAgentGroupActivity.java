/*
 * Loads the agent groups in the background, shows them for the user to pick one, and on save adds
 * the user passed in by intent to the chosen group unless that group is already among the old
 * ones. The inner Task class runs both the group load and the add call, chosen by a Step value.
 * Its onPostExecute either fills the adapter or records the new group. Each exit path in this
 * class goes through onLeaveSetResult, which packs increase, decrease and moved-user extras into
 * result code 2. mIncreaseGroupIds and mMovedUserId are the state the task hands to that result.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.GroupDetailActivity.GroupType;
import com.mirevo.wp.adapter.SelectAgentGroupAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.Utils;
import com.mirevo.wp.model.AgentGroup;

import java.util.List;

/**
 * # 选择(添加)分组
 */
public class SelectAgentGroupActivity extends Activity implements OnClickListener {

	private ListView mListView;
	private SelectAgentGroupAdapter mAdapter;

	private Context mContext;
	private LoadingDialog mLoadingDlg;
	private Button mBtnRight;

	private int mUserId;
	private int[] mOldGroupIds;
	/**
	 * Starts empty so onLeaveSetResult can check its length before any add succeeds; after a
	 * successful add it holds exactly one group id.
	 */
	private int[] mIncreaseGroupIds = new int[] {};
	private int mMovedUserId;
	private GroupType mGroupType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// comes after it, or the title bar layout is not applied.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_new_apply);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		mContext = this;
		initParams();
		initView();
	}

	private void initParams() {
		Intent intent = getIntent();
		// USER_ID falls back to -1 when the extra is absent, and OLD_GROUP_IDS may be null, which
		// is why isAddToOldGroup and onLeaveSetResult both check for null.
		mUserId = intent.getIntExtra("USER_ID", -1);
		mOldGroupIds = intent.getIntArrayExtra("OLD_GROUP_IDS");
		mGroupType = (GroupType) intent.getSerializableExtra("GROUP_TYPE");
	}

	private void initView() {
		mLoadingDlg = new LoadingDialog(this);
		initTitleBar();
		initListView();
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new SelectAgentGroupAdapter(this);
		mListView.setAdapter(mAdapter);
		
		asyncLoadListView();
	}

	private void asyncLoadListView() {
		new Task(Step.LOAD_GROUPS).execute();
	}

	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		mBtnRight = (Button) findViewById(R.id.titlebar_btnRight);
		
		tvTitle.setText("选择分组");
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		mBtnRight.setText(R.string.btn_save);
		mBtnRight.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// 结果须在 finish 之前设置
		onLeaveSetResult();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			onLeaveSetResult();
			finish();
			break;
		case R.id.titlebar_btnRight:
			// Picking a group the user already belongs to skips the network call, and the result
			// then reports an empty increase list.
			if (isAddToOldGroup()) {
				showToast("保存成功");
				onLeaveSetResult();
				finish();
			} else {
				new Task(Step.ADD_USER_TO_GROUP).execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false when nothing is selected or there are no old ids. A save with no selection
	 * therefore starts the add task, which returns null and still finishes the screen.
	 */
	private boolean isAddToOldGroup() {
		AgentGroup selectedItem = mAdapter.getSelectedItem();
		if (selectedItem != null) {
			int newGroupId = selectedItem.getGroupId();
			if (mOldGroupIds != null) {
				for (int oldGroupId : mOldGroupIds) {
					if (oldGroupId == newGroupId) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public void onLeaveSetResult() {
		Intent intent = new Intent();
		// A new applicant who was not added anywhere is reported as joining group -1, via joinArr
		// of the empty array and {-1}.
		if (mGroupType == GroupType.NEW_APPLY && mIncreaseGroupIds.length == 0) { // 新申请的， 添加到-1组
			intent.putExtra("INCREASE_GROUP_IDS", Utils.joinArr(mIncreaseGroupIds, new int[]{-1}));
		} else {
			intent.putExtra("INCREASE_GROUP_IDS", mIncreaseGroupIds);
		}
		// Added to another group, the member left its old one (the caller reports the blacklist, -2).
		if (mIncreaseGroupIds.length > 0 && mOldGroupIds != null && mOldGroupIds.length > 0 && mOldGroupIds[0] > 0) {
			// Example: old {5} and increase {7} report DECREASE {5}, while old {-2} reports no
			// decrease because its first id is not positive.
			intent.putExtra("DECREASE_GROUP_IDS", mOldGroupIds);
		}
		
		// mMovedUserId stays 0 until the add task succeeds, so leaving without saving never
		// reports a move.
		if (mGroupType != GroupType.ALL_AGENT && mMovedUserId > 0) {
			// 从A组添加到B组，即从A组移动到了B组
			intent.putExtra("MOVED_USER_ID", mMovedUserId);
		}
		setResult(2, intent);
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private enum Step {
		LOAD_GROUPS, ADD_USER_TO_GROUP
	}

	private class Task extends AsyncTask<Object, Void, Object> {

		private Step mStep;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDlg.start();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object resultObj = null;
			try {
				switch (mStep) {
				case LOAD_GROUPS:
					resultObj = AgentAPI.getGroups(mContext);
					break;
				case ADD_USER_TO_GROUP:
					AgentGroup selectedItem = mAdapter.getSelectedItem();
					if (selectedItem != null) {
						int newGroupId = selectedItem.getGroupId();
						AgentAPI.addGroupUsers(mContext, newGroupId, mUserId);
						resultObj = newGroupId;
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Failures become a string prefixed "error:", which onPostExecute detects and
				// shows without the prefix. The screen stays open, and the loading dialog is still
				// stopped.
				e.printStackTrace();
				resultObj = "error:" + e.getMessage();
			}
			return resultObj;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof String && result.toString().startsWith("error:")) {
				showToast(result.toString().replace("error:", ""));
			} else {
				switch (mStep) {
				case LOAD_GROUPS:
					List<AgentGroup> groups = (List<AgentGroup>) result;
					// The save button is hidden when no groups exist, and the first old group id,
					// if any, is preselected.
					mBtnRight.setVisibility(groups.size() > 0 ? View.VISIBLE : View.GONE);
					mAdapter.setData(groups);
					if (mOldGroupIds !=null && mOldGroupIds.length > 0) {
						mAdapter.setCheckedGroupId(mOldGroupIds[0]);
					}
					mAdapter.notifyDataSetChanged();
					break;
				case ADD_USER_TO_GROUP:
					if (result != null) {
						// doInBackground returns the group id boxed as an Integer, and it is read
						// back here through its text form.
						mIncreaseGroupIds = new int[] { Integer.valueOf(result.toString()) };
					}
					mMovedUserId = mUserId;
					showToast("保存成功");
					onLeaveSetResult();
					finish();
					break;
				default:
					break;
				}
			}
			if (mLoadingDlg.isShowing()) {
				mLoadingDlg.stop();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume so the statistics library can time how long this page is
		// shown.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
