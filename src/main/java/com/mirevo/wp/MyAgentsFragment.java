/*
 * Shows the user's agent groups as a list, with two fixed header rows (new applications, all
 * agents) and a fixed footer row (blacklist), each row carrying a count. onCreateView inflates the
 * layout, builds the header and footer rows, attaches the adapter and queues four background Tasks
 * that fetch the groups and the three counts. Every server call goes through the inner Task class,
 * which is keyed by a Step and writes its result into the shared counters and the adapter on the
 * UI thread. Group creation is triggered by a String event posted on the default EventBus, while
 * editing and deleting start from a long press. Child screens started for result report which
 * group ids gained or lost members, and onActivityResult adjusts the counts locally instead of
 * reloading.
 */
package com.mirevo.wp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.CircleTextView;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.wp.adapter.MyAgentsAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.AgentGroup;
import com.mirevo.wp.model.PublicData;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Acts as the click listener for the search field and the recruit button, which initView wires to
 * this fragment.
 */
public class MyAgentsFragment extends BaseFragment implements
		View.OnClickListener {

	private static final String TAG = MyAgentsFragment.class.getSimpleName();
	/**
	 * Passed to every startActivityForResult here, but onActivityResult checks only the result
	 * code and never this request code.
	 */
	public static final int REQUEST_CODE_GROUP_CHANGE = 1;
	public static final int RESULT_CODE_GROUP_CHANGE = 2;

	/**
	 * Posted as a plain String on the default EventBus; onEvent compares each posted string
	 * against it and opens the create-group dialog on a match.
	 */
	public static final String EVENT_CREATE_GROUP = "MyAgentsFragment.EVENT_CREATE_GROUP";
	

	private EventBus mEventBus = EventBus.getDefault();

	private Context mContext;
	private LayoutInflater mInflater;
	private LoadingDialog mLoadingDlg;

	private ListView mListView;
	private MyAgentsAdapter mAdapter;
	private View mNewApplyView;
	private TextView mNewApplyCountView;
	private View mAllAgentView;
	private TextView mAllAgentCountView;
	private View mBlackView;
	private TextView mBlackCountView;

	/**
	 * These three counters mirror the numbers shown in the fixed rows: the count Tasks overwrite
	 * them and onActivityResult nudges them by one.
	 */
	private int mNewApplyCount;
	private int mBlackCount;
	private int mAllAgentCount;
	
	/**
	 * Assigned in onCreateView; the private findViewById helper searches only inside it, so view
	 * lookups work only after inflation.
	 */
	private View mRootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		mRootView = inflater.inflate(R.layout.activity_my_agent, container,
				false);
		initView();
		return mRootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pairs with the unregister call in onDestroy, so posted strings reach onEvent for the
		// whole fragment lifetime.
		mEventBus.register(this);

		IntentFilter filter = new IntentFilter("ation_new_apply_agent");
		getActivity().registerReceiver(mReceiver, filter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ation_new_apply_agent".equals(action)) {
				// A broadcast with this action refreshes only the all-agents count; the
				// new-application count is not refetched here.
				new Task(Step.ALL_AGENT_COUNT).execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		mEventBus.unregister(this);
		if (mReceiver != null){
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	/**
	 * EventBus hands every posted String to this method, and tags other than EVENT_CREATE_GROUP
	 * are ignored.
	 */
	public void onEvent(String eventTag) {
		if (EVENT_CREATE_GROUP.equals(eventTag)) {
			createNewGroup();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Ids -3, -2 and -1 name the fixed rows; any other id is a real group handled by the
		// adapter.
		if (resultCode == RESULT_CODE_GROUP_CHANGE && data != null) {
			int[] decreaseGroupIds = data
					.getIntArrayExtra("DECREASE_GROUP_IDS");
			int[] increaseGroupIds = data
					.getIntArrayExtra("INCREASE_GROUP_IDS");

			// -3: new apply, -2: blacklist, -1: all agents
			if (decreaseGroupIds != null) {
				// A decrease on a system row also moves one member across: a -1 entry with all
				// agents at 10 and blacklist at 2 gives 9 and 3, and a -2 entry reverses that
				// move.
				for (int groupId : decreaseGroupIds) {
					switch (groupId) {
					case -3:
						setNewApplyCountView(--mNewApplyCount);
						break;
					case -2:
						mBlackCount--;
						mAllAgentCount++;
						mBlackCountView.setText(mBlackCount + "");
						mAllAgentCountView.setText(mAllAgentCount + "");
						break;
					case -1:
						mAllAgentCount--;
						mBlackCount++;
						mAllAgentCountView.setText(mAllAgentCount + "");
						mBlackCountView.setText(mBlackCount + "");
						break;
					default:
						// Lets the adapter lower the member count of that one group, then redraws
						// the list.
						mAdapter.decreaseGroupNum(groupId);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}

			// Unlike the decrease loop, an increase on a system row raises only the counter it
			// names.
			if (increaseGroupIds != null) {
				for (int groupId : increaseGroupIds) {
					switch (groupId) {
					case -3:
						setNewApplyCountView(++mNewApplyCount);
						break;
					case -2:
						mBlackCountView.setText(++mBlackCount + "");
						break;
					case -1:
						mAllAgentCountView.setText(++mAllAgentCount + "");
						break;
					default:
						mAdapter.increaseGroupNum(groupId);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

	/**
	 * Shows a badge when the count is positive and a plain "0" otherwise: 5 shows "5", 150 shows
	 * "99+", and 0 or below hides the badge.
	 */
	private void setNewApplyCountView(int newApplyCount) {
		CircleTextView circleTextView = (CircleTextView) findViewById(R.id.circle_text);
		if (newApplyCount > 0) {
			circleTextView
					.setText(newApplyCount > 99 ? "99+" : (newApplyCount + ""));
			circleTextView.setVisibility(View.VISIBLE);
			mNewApplyCountView.setVisibility(View.GONE);
		} else {
			mNewApplyCountView.setText("0");
			circleTextView.setVisibility(View.GONE);
			mNewApplyCountView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The loading dialog and the inflater are created first because initListView inflates the rows
	 * and starts Tasks that may open the dialog.
	 */
	private void initView() {
		mLoadingDlg = new LoadingDialog(mContext);
		mInflater = LayoutInflater.from(mContext);
		findViewById(R.id.et_search_agent).setOnClickListener(this);
		findViewById(R.id.btn_recruit_agent).setOnClickListener(this);
		initListView();
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.me_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListViewItemClick(parent, view, position, id);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return onListViewItemLongClick(parent, view, position, id);
			}
		});
		// Header and footer rows are added before setAdapter, which ListView requires on older
		// Android versions.
		mAdapter = new MyAgentsAdapter(mContext);
		initHeaderView();
		initFooterView();
		mListView.setAdapter(mAdapter);

		// Only runs once the adapter is attached, because the LOAD_GROUPS result is written into
		// it.
		asyncLoadGroups();
	}

	/**
	 * Both header rows reuse the group row layout; adding them in this order fixes new
	 * applications at position 0 and all agents at position 1, which the click handlers rely on.
	 */
	private void initHeaderView() {
		mNewApplyView = mInflater.inflate(R.layout.lvitem_my_agent_group,
				mListView, false);
		mNewApplyCountView = (TextView) mNewApplyView
				.findViewById(R.id.agent_num);
		((TextView) mNewApplyView.findViewById(R.id.group_name)).setText("新申请");
		((ImageView) mNewApplyView.findViewById(R.id.icon))
				.setImageResource(R.drawable.group_new_apply);
		mListView.addHeaderView(mNewApplyView);

		mAllAgentView = mInflater.inflate(R.layout.lvitem_my_agent_group,
				mListView, false);
		mAllAgentCountView = (TextView) mAllAgentView
				.findViewById(R.id.agent_num);
		((TextView) mAllAgentView.findViewById(R.id.group_name)).setText("所有代理");
		((ImageView) mAllAgentView.findViewById(R.id.icon))
				.setImageResource(R.drawable.group_all_agent);
		mListView.addHeaderView(mAllAgentView);
	}

	private void initFooterView() {
		mBlackView = mInflater.inflate(R.layout.lvitem_my_agent_group,
				mListView, false);
		mBlackCountView = (TextView) mBlackView.findViewById(R.id.agent_num);
		((TextView) mBlackView.findViewById(R.id.group_name)).setText("黑名单");
		((ImageView) mBlackView.findViewById(R.id.icon))
				.setImageResource(R.drawable.group_blacklist);
		// As the only footer it always sits at the last position, which the click handlers detect
		// as getCount() - 1.
		mListView.addFooterView(mBlackView);
	}

	/**
	 * Picks the API call, the loading message and the result handling that a Task performs.
	 */
	private enum Step {
		APPLY_USER_COUNT, LOAD_GROUPS, CREATE_GROUP, UPDATE_GROUP, DELETE_GROUP, ALL_AGENT_COUNT, BLACK_LIST_COUNT
	}

	/**
	 * Only LOAD_GROUPS opens the loading dialog; the three count steps load without it.
	 */
	private void asyncLoadGroups() {
		new Task(Step.LOAD_GROUPS).execute();
		new Task(Step.APPLY_USER_COUNT).execute();
		new Task(Step.ALL_AGENT_COUNT).execute();
		new Task(Step.BLACK_LIST_COUNT).execute();
	}

	private void onListViewItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// parent.getAdapter() is the ListView's wrapping adapter, so positions include the headers
		// and footer. With 3 groups, getCount() is 6: 0 and 1 are headers, 2 to 4 are groups, and
		// 5 is the blacklist.
		if (position == 0) {
			Intent startIntent = new Intent(mContext, NewApplyActivity.class);
			startActivityForResult(startIntent, REQUEST_CODE_GROUP_CHANGE);
		} else if (position == 1) {
			Intent startIntent = new Intent(mContext, GroupDetailActivity.class);
			startIntent.putExtra("GROUP_TYPE",
					GroupDetailActivity.GroupType.ALL_AGENT);
			startActivityForResult(startIntent, REQUEST_CODE_GROUP_CHANGE);
		} else if (position == parent.getAdapter().getCount() - 1) {
			Intent startIntent = new Intent(mContext, GroupDetailActivity.class);
			startIntent.putExtra("GROUP_TYPE",
					GroupDetailActivity.GroupType.BLACK_LIST);
			startActivityForResult(startIntent, REQUEST_CODE_GROUP_CHANGE);
		} else {
			Intent startIntent = new Intent(mContext, GroupDetailActivity.class);
			startIntent.putExtra("GROUP_TYPE",
					GroupDetailActivity.GroupType.GENERAL_GROUP);
			// getItem on the wrapping adapter maps the list position past the headers to the group
			// at that position.
			AgentGroup group = (AgentGroup) parent.getAdapter().getItem(
					position);
			startIntent.putExtra(GroupDetailActivity.KEY_GROUP, group);
			startActivityForResult(startIntent, REQUEST_CODE_GROUP_CHANGE);
		}
	}

	private boolean onListViewItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// System rows only show a toast; group rows get an edit or delete dialog, and returning
		// true marks the long press as handled.
		if (position == 0) {
			showToast("'新申请'为系统分组，不可编辑哦");
		} else if (position == 1) {
			showToast("'所有代理'为系统分组，不可编辑哦");
		} else if (position == parent.getAdapter().getCount() - 1) {
			showToast("'黑名单'为系统分组，不可编辑哦");
		} else {
			final AgentGroup group = (AgentGroup) parent.getAdapter().getItem(
					position);
			LightAlertDialog.Builder.create(mContext)
					.setPositiveButton("编辑", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewHub.showEditDialog(mContext, "编辑分组",
									group.getName(), new ViewHub.EditDialogListener() {

										@Override
										public void onOkClick(
												DialogInterface dialog,
												EditText editText) {
											final String groupName = editText
													.getText().toString();
											if (validateGroupName(groupName)
													&& validateGroupName(groupName)) {
												// Arguments go in as group id then new name, the
												// order UPDATE_GROUP reads them back in
												// doInBackground.
												new Task(Step.UPDATE_GROUP)
														.execute(group
																.getGroupId(),
																groupName);
											}
										}
									});
						}
					})
					.setNegativeButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							LightAlertDialog
									.Builder
									.create(mContext)
									.setTitle("确认删除?")
									.setMessage("删除分组，不会删除分组里的代理。")
									.setPositiveButton("确认",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The id passed here comes back as the task result,
													// and onPostExecute uses it to remove the row.
													new Task(
															Step.DELETE_GROUP)
															.execute(group
																	.getGroupId());
												}
											}).setNegativeButton("取消", null)
									.show();
						}
					}).show();
		}
		return true;
	}

	// 创建新的分组
	private void createNewGroup() {
		// Opens the dialog with empty text, and only names that pass validateGroupName are sent to
		// the server.
		ViewHub.showEditDialog(mContext, "创建分组", "", new ViewHub.EditDialogListener() {

			@Override
			public void onOkClick(DialogInterface dialog, EditText editText) {
				String groupName = editText.getText().toString();
				if (validateGroupName(groupName)) {
					new Task(Step.CREATE_GROUP).execute(groupName);
				}
			}
		});
	}

	private void afterGroupLoaded(Object result) {
		// The unchecked cast depends on LOAD_GROUPS returning a List of AgentGroup.
		mAdapter.setData((List<AgentGroup>) result);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * An AsyncTask runs only once, so each call site builds a new Task. Background work returns a
	 * result object or an "error:" string, and onPostExecute dispatches on mStep.
	 */
	private class Task extends AsyncTask<Object, Void, Object> {

		private Step mStep;
		/**
		 * Set when the device is offline, so both doInBackground and onPostExecute return early
		 * without any message.
		 */
		private boolean mStop;
		/**
		 * True for the three count steps, so they neither open nor close the loading dialog.
		 */
		private boolean mHideLoadingDlg;

		public Task(Step step) {
			mStep = step;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String dlgMsg = "";

			// The network check runs on the UI thread before any background work is queued.
			if (!FunctionHelper.CheckNetworkOnline(mContext)) {
				mStop = true;
			} else {
				switch (mStep) {
				case APPLY_USER_COUNT:
				case ALL_AGENT_COUNT:
				case BLACK_LIST_COUNT:
					mHideLoadingDlg = true;
					break;
				case LOAD_GROUPS:
					dlgMsg = "加载分组中，请稍候...";
					break;
				case CREATE_GROUP:
					dlgMsg = "创建分组中，请稍候...";
					break;
				case UPDATE_GROUP:
					dlgMsg = "更新分组中，请稍候...";
					break;
				case DELETE_GROUP:
					dlgMsg = "删除分组中，请稍候...";
					break;
				}
				if (!mHideLoadingDlg) {
					mLoadingDlg.start(dlgMsg);
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (mStop) {
				return null;
			}

			// Each step leaves its own value here, or null if no case matched.
			Object result = null;
			try {
				switch (mStep) {
				case APPLY_USER_COUNT:
					result = AgentAPI.getApplyUserCount(mContext);
					break;
				case LOAD_GROUPS:
					result = AgentAPI.getGroups(mContext);
					break;
				case CREATE_GROUP: {
					String groupName = (String) params[0];
					int groupId = AgentAPI.addGroup(mContext, groupName);
					result = new AgentGroup(groupId, groupName);
				}
					break;
				case UPDATE_GROUP: {
					int groupId = (Integer) params[0];
					String groupName = (String) params[1];
					AgentGroup group = new AgentGroup(groupId, groupName);
					AgentAPI.updateGroup(mContext, group.getGroupId(), group.getName());
					result = group;
				}
					break;
				case DELETE_GROUP: {
					int groupId = (Integer) params[0];
					AgentAPI.deleteGroup(mContext, groupId);
					// Returns the boxed Integer id itself, so onPostExecute can cast it back and
					// remove that group.
					result = params[0];
				}
					break;
				case ALL_AGENT_COUNT:
					// This count is fetched with the stored cookie rather than the context.
					result = AgentAPI.getAllAgentUserCount( PublicData.getCookie(mContext));
					break;
				case BLACK_LIST_COUNT:
					result = AgentAPI.getBlackListCount(mContext);
					break;
				default:
					Log.e(TAG, "MyAgentActivity无效的步骤");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception becomes a string with this prefix, so failures travel through the
				// same Object result as real data.
				return "error:" + e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mStop) {
				return;
			}

			// Strips the prefix before showing the message: "error:timeout" shows "timeout".
			if (result instanceof String && ((String) result).startsWith("error:")) {
				showToast(((String) result).replace("error:", ""));
			} else {
				switch (mStep) {
				case APPLY_USER_COUNT:
					// The count arrives as any object and is parsed through its text: a result of
					// 12 becomes "12" and then 12.
					mNewApplyCount = Integer.valueOf(result.toString());
					setNewApplyCountView(mNewApplyCount);
					break;
				case LOAD_GROUPS:
					afterGroupLoaded(result);
					break;
				case CREATE_GROUP:
					showToast("创建成功");
					mAdapter.addItem((AgentGroup) result);
					mAdapter.notifyDataSetChanged();
					break;
				case DELETE_GROUP:
					showToast("删除成功");
					mAdapter.removeItem((Integer) result);
					mAdapter.notifyDataSetChanged();
					break;
				case UPDATE_GROUP:
					showToast("修改成功");
					mAdapter.updateItem((AgentGroup) result);
					mAdapter.notifyDataSetChanged();
					break;
				case ALL_AGENT_COUNT:
					mAllAgentCount = Integer.valueOf(result.toString());
					mAllAgentCountView.setText(mAllAgentCount + "");
					break;
				case BLACK_LIST_COUNT:
					mBlackCount = Integer.valueOf(result.toString());
					mBlackCountView.setText(mBlackCount + "");
					break;
				default:
					showToast("步骤匹配出错");
				}
			}

			// Count tasks never start the dialog, so they leave it to the task that did.
			if (!mHideLoadingDlg && mLoadingDlg.isShowing()) {
				mLoadingDlg.stop();
			}
		}
	}

	/**
	 * Shows a toast and returns false for an empty name or one longer than 50 chars: 50 chars pass
	 * and 51 are rejected.
	 */
	private boolean validateGroupName(String groupName) {
		boolean pass = false;
		if (TextUtils.isEmpty(groupName)) {
			showToast("分组名称不能为空");
		} else if (groupName.length() > 50) {
			showToast("分组名称长度不得超过50个字符");
		} else {
			pass = true;
		}
		return pass;
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	// /////////////////////////////////////////////////////
	// 点击事件
	// ////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		// Search opens the group screen in search mode for result, so changes made there also
		// update the counts here; the recruit button starts its screen without waiting for a
		// result.
		switch (v.getId()) {
		case R.id.et_search_agent:// 搜索代理
			Intent intent = new Intent(mContext, GroupDetailActivity.class);
			intent.putExtra("GROUP_TYPE", GroupDetailActivity.GroupType.SEARCH_AGENT_SEARCH);
			startActivityForResult(intent, REQUEST_CODE_GROUP_CHANGE);
			break;

		case R.id.btn_recruit_agent:// 招代理
			// A stored preference chooses between the explanation screen and the recruit screen.
			boolean isViewWhy = SpManager.getShowWhyRecruitAgent(mContext);
			Intent startIntent = new Intent();
			if (isViewWhy) {
				startIntent.setClass(mContext, WhyRecruitAgentActivity.class);
			} else {
				startIntent.setClass(mContext, RecruitAgentActivity.class);
			}
			startActivity(startIntent);
			break;
		}
	}
	
	// Looks up a view inside the fragment's root layout
	private View findViewById(int id) {
		// Needs mRootView from onCreateView; before inflation mRootView is null and this call
		// throws.
		return mRootView.findViewById(id);
	}
}
