/*
 * Shows the agents of one group, picked by the GROUP_TYPE extra (all agents, the blacklist, one
 * ordinary group, or a server search), and lets the user filter, search and move a member to
 * another group. initParams reads the extras, then initView builds the search box, title bar and
 * list, whose rows come from a Task that calls AgentAPI in the background and passes the result to
 * loadListView. Moving a member opens SelectAgentGroupActivity, and its result adds to the
 * increased and decreased group ID arrays. When the user leaves, onLeaveSetResult hands those
 * arrays back to the caller.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.adapter.GroupDetailAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.Utils;
import com.mirevo.wp.model.Agent;
import com.mirevo.wp.model.AgentGroup;

import java.io.Serializable;
import java.util.List;

public class GroupDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra key for the caller's AgentGroup; it is read for every type, but only the GENERAL_GROUP
	 * paths use it, for the title and the member query.
	 */
	public static final String KEY_GROUP = "KEY_GROUP";

	/**
	 * Arrives as the GROUP_TYPE extra and decides the title, which AgentAPI call fills the list,
	 * and which extras a move sends.
	 */
	public enum GroupType {
		ALL_AGENT, BLACK_LIST, GENERAL_GROUP, SEARCH_AGENT, SEARCH_AGENT_SEARCH, // 搜索我的代理
		SEARCH_AGENT_LOCAL, NEW_APPLY
	}

	private Context mContext;
	private GroupType mGroupType;
	private AgentGroup mGroup;
	private ListView mListView;
	private EditText mETSearch;
	private GroupDetailAdapter mAdapter;
	private LoadingDialog mLoadingDlg;

	/** 增加过成员的组ID, 离开时回传 */
	private int[] mIncreaseGroupIds = new int[0];
	/** 减少过成员的组ID, 离开时回传 */
	private int[] mDecreaseGroupIds = new int[0];
	/** The member whose 分组 was tapped last. */
	private Agent mMovingUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView; setFeatureInt then
		// fits the title layout into the window.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_agent_group_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		mContext = this;

		// initParams must come first, because initView's title and loading switches read
		// mGroupType.
		initParams();
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 2 with data is handled, so a cancelled pick changes nothing.
		if (resultCode == 2 && data != null) {

			int[] desArr = data.getIntArrayExtra("DECREASE_GROUP_IDS");
			int[] incArr = data.getIntArrayExtra("INCREASE_GROUP_IDS");

			// 记录修改
			if (desArr != null && desArr.length > 0) {
				// The arrays grow across several moves, so leaving reports every group touched
				// during this visit.
				mDecreaseGroupIds = Utils.joinArr(mDecreaseGroupIds, desArr);
			}
			if (incArr != null && incArr.length > 0) {
				mIncreaseGroupIds = Utils.joinArr(mIncreaseGroupIds, incArr);
				// Where the member's row stays (all agents, search results), it is in its new group now.
				if (mMovingUser != null) {
					mMovingUser.getGroups().clear();
					// The member keeps only the first increased ID as its sole group, built with a
					// null name.
					mMovingUser.getGroups().add(new AgentGroup(incArr[0], null));
				}
			}

			// The default of -1, used when the extra is absent, leaves the rows alone; any ID of 0
			// or more removes that member's row.
			int movedUserId = data.getIntExtra("MOVED_USER_ID", -1);
			if (movedUserId > -1) {
				mAdapter.removeItem(movedUserId);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 各个类型group的进入传递的参数不同
	 */
	private void initParams() {
		Intent intent = getIntent();
		// The caller must pass GROUP_TYPE, since several switches below run on mGroupType.
		mGroupType = (GroupType) intent.getSerializableExtra("GROUP_TYPE");

		Serializable group = getIntent().getSerializableExtra(KEY_GROUP);
		if (group != null) {
			mGroup = (AgentGroup) group;
		}
	}

	private void initView() {

		mLoadingDlg = new LoadingDialog(this);

		initSearchEditText();
		initTitleBar();
		intitListView();
	}

	private void initSearchEditText() {
		mETSearch = (EditText) findViewById(R.id.et_search_agent);

		mETSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

					// Returning true consumes the Enter key-down, so the field does not also act
					// on it.
					search();
					return true;
				}
				return false;
			}
		});

		mETSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each edit filters the adapter's current rows locally, even in
				// SEARCH_AGENT_SEARCH, where the server is queried only on Enter or the Search
				// button.
				mAdapter.search(s.toString());
			}
		});
	}

	private void intitListView() {
		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new GroupDetailAdapter(this, mGroupType);
		mAdapter.setListener(new GroupDetailAdapter.Listener() {

			@Override
			public void onMoveGroupClick(Agent user, GroupType groupType) {

				// Kept so that onActivityResult can rewrite this member's groups once the pick
				// returns.
				mMovingUser = user;
				Intent intent = new Intent(GroupDetailActivity.this,
						SelectAgentGroupActivity.class);

				// The switch uses the type from the adapter. Both search types are forwarded as
				// ALL_AGENT with the member's own group IDs, and any other type sends no extras at
				// all.
				switch (groupType) {
				/**
				 * 从"所有代理"进入"用户列表"
				 */
				case SEARCH_AGENT:
				case SEARCH_AGENT_SEARCH:
				case ALL_AGENT:

					intent.putExtra("USER_ID", user.getId());
					intent.putExtra("GROUP_TYPE", GroupType.ALL_AGENT);
					intent.putExtra("OLD_GROUP_IDS", user.getGroupIdsArr());

					break;
				/**
				 * 从"黑名单"进入
				 */
				case BLACK_LIST:
					intent.putExtra("USER_ID", user.getId());
					intent.putExtra(
							"OLD_GROUP_IDS",
							new int[] { -2 });
					break;
				/**
				 * 从"普通分组"进入
				 */
				case GENERAL_GROUP:
					intent.putExtra("USER_ID", user.getId());
					// "普通分组"中的Agent, 都只有一个Group
					intent.putExtra("OLD_GROUP_IDS",
							new int[] { user.getGroups().get(0).getGroupId() });
					break;
				default:
					break;
				}

				// onActivityResult goes by the result code 2 and does not check this request code
				// 1.
				startActivityForResult(intent, 1);
			}

			@Override
			public void onDeleteFromGroupSuccess(int... decreaseGroupIds) {
				// Removals done inside the adapter join the same array that is returned on
				// leaving.
				mDecreaseGroupIds = Utils.joinArr(mDecreaseGroupIds,
						decreaseGroupIds);
			}

			@Override
			public void onSearchFinish(List<Agent> data) {
				// Only the empty-view text changes here; the list itself is ignored.
				ViewHub.setEmptyView(GroupDetailActivity.this, mListView,
						"无搜索结果");
			}
		});
		mListView.setAdapter(mAdapter);
		asyncLoadListView();
	}

	private void asyncLoadListView() {
		// Both search types start with an empty list and get rows only through search().
		switch (mGroupType) {
		case SEARCH_AGENT:
		case SEARCH_AGENT_SEARCH:
			break;
		default:
			new Task(mGroupType).execute();
			break;
		}
	}

	private void search() {

		String keyword = mETSearch.getText().toString();
		// Only SEARCH_AGENT_SEARCH queries the server, passing the keyword as the Task's
		// params[0]; other types filter rows already loaded.
		if (mGroupType == GroupType.SEARCH_AGENT_SEARCH) {
			new Task(GroupType.SEARCH_AGENT_SEARCH).execute(keyword);
		} else {
			mAdapter.search(keyword);
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {

		TextView tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		Button btnRight = (Button) findViewById(R.id.titlebar_btnRight);

		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("搜索");
		btnRight.setOnClickListener(this);

		// NEW_APPLY and SEARCH_AGENT_LOCAL have no title and fall to the toast. GENERAL_GROUP
		// needs mGroup from the extras.
		switch (mGroupType) {
		case ALL_AGENT:
			tvTitle.setText("所有代理");
			break;
		case BLACK_LIST:
			tvTitle.setText("黑名单");
			break;
		case GENERAL_GROUP:
			tvTitle.setText(mGroup.getName());
			break;
		case SEARCH_AGENT:
		case SEARCH_AGENT_SEARCH:
			tvTitle.setText("搜索代理");
			break;
		default:
			showToast("title:匹配出错");
			break;
		}
	}

	private void loadListView(Object result, GroupType groupType) {

		@SuppressWarnings("unchecked")
		List<Agent> data = (List<Agent>) result;
		// A null or empty result empties the list (rows of an earlier search go) and sets the empty view.
		if (data == null || data.size() == 0) {
			mAdapter.setData(data);
			String emptyText;
			switch (groupType) {
			case SEARCH_AGENT_SEARCH:
				emptyText = "无搜索结果";
				break;
			default:
				emptyText = "该分组下无代理成员";
				break;
			}
			// The text depends on the type: for example, a server search with no hits shows
			// "无搜索结果".
			ViewHub.setEmptyView(getApplicationContext(), mListView, emptyText);

		} else {

			mAdapter.setData(data);
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.titlebar_btnLeft:
			ViewHub.hideKeyboard(this);
			// The result is set before finish(), so the caller receives both arrays.
			onLeaveSetResult();
			finish();
			break;
		// 搜索刷新
		case R.id.titlebar_btnRight:
			search();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// 结果须在finish之前设置
		onLeaveSetResult();
		super.onBackPressed();
	}

	public void onLeaveSetResult() {
		Intent intent = new Intent();
		intent.putExtra("INCREASE_GROUP_IDS", mIncreaseGroupIds);
		intent.putExtra("DECREASE_GROUP_IDS", mDecreaseGroupIds);

		// Code 2 is the same code this activity accepts in onActivityResult.
		setResult(2, intent);
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call, so StatService can time how long this page is visible.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * An AsyncTask runs only once, so each load or search makes a new Task. Its result is a
	 * List<Agent> from AgentAPI, null, or a string that starts with "error:".
	 */
	private class Task extends AsyncTask<Object, Void, Object> {

		private GroupType mType;

		public Task(GroupType groupType) {
			mType = groupType;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog opens here and is closed at the end of onPostExecute, whichever branch
			// runs.
			mLoadingDlg.start();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			try {
				switch (mType) {
				case ALL_AGENT:
					result = AgentAPI.getAllAgentUsers(mContext);
					break;
				case BLACK_LIST:
					result = AgentAPI.getBlackList(mContext);
					break;
				case GENERAL_GROUP:
					result = AgentAPI.getGroupUsers(mContext,
							mGroup.getGroupId());
					break;
				case SEARCH_AGENT_SEARCH:
					String keyword = (String) params[0];
					result = AgentAPI.searchAgents(mContext, keyword);
					break;
				case SEARCH_AGENT_LOCAL:

					break;
				default:
					showToast("do in bg:匹配出错");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure becomes a prefixed string so onPostExecute can tell it apart from list
				// data. For example, a message of "timeout" becomes "error:timeout", and the toast
				// shows "timeout".
				result = "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result instanceof String
					&& ((String) result).startsWith("error:")) {
				showToast(((String) result).replace("error:", ""));

			} else {

				switch (mType) {
				case ALL_AGENT:
					// The type passed here only selects the empty-view text in loadListView.
					loadListView(result, GroupType.ALL_AGENT);
					break;
				case BLACK_LIST:
					loadListView(result, GroupType.BLACK_LIST);
					break;
				case GENERAL_GROUP:
					loadListView(result, GroupType.GENERAL_GROUP);
					break;
				case SEARCH_AGENT_SEARCH:
					showToast("搜索完成");
					loadListView(result, GroupType.SEARCH_AGENT_SEARCH);
					break;
				default:
					showToast("on post:匹配出错");
					break;
				}
			}

			// The dialog is stopped only while it is still showing.
			if (mLoadingDlg.isShowing())
				mLoadingDlg.stop();
		}

	}

}
