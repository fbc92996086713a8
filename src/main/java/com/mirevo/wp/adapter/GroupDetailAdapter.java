/*
 * Shows the agents of one group view and runs the row actions that view allows: moving to another
 * group, removing from a group, blacklisting, and restoring from the blacklist. The group type set
 * in the constructor decides both the row's right-hand control and what a tap on it does. A
 * confirmed action starts a Task, which calls AgentAPI off the main thread. The Task then drops
 * the row from the shown and full lists and reports the affected group ids to the Listener. search
 * filters the shown rows from the full list kept by setData.
 */
package com.mirevo.wp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.ShareMenu;
import com.mirevo.wp.GroupDetailActivity;
import com.mirevo.wp.R;
import com.mirevo.wp.UserInfoActivity;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.common.BaiduStats;
import com.mirevo.wp.common.Const;
import com.mirevo.wp.model.Agent;
import com.mirevo.wp.model.AgentGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupDetailAdapter extends MyBaseAdapter<Agent> {
	/**
	 * Each step picks the server call Task makes, its loading message if it has one, and how the
	 * result updates the list.
	 */
	private enum Step {
		MOVE_GROUP,
		DELETE_FROM_GROUP_GENERAL,
		DELETE_FROM_GROUP_ALL_AGENT,
		REMOVE_FROM_BLACK_LIST,
	}
	
	private Listener mListener;
	private GroupDetailActivity.GroupType mGroupType;
	
	/**
	 * Holds the unfiltered list from setData; mdata points at this same list until search swaps in
	 * a filtered one.
	 */
	private List<Agent> mFullData;
	private LoadingDialog mLoadingDlg;
	
	public static interface Listener {
		/**
		 * Task sends real group ids here, plus -1 placed before them after a blacklisting, and -2
		 * alone after a restore.
		 */
		void onDeleteFromGroupSuccess(int... groupId);
		void onMoveGroupClick(Agent agent, GroupDetailActivity.GroupType type);
		void onSearchFinish(List<Agent> data);
	}
	
	public List<Agent> getFullData () {
		return mFullData;
	}
	
	@Override
	public void setData (List<Agent> _data) {
		super.setData(_data);
		// Because both fields share one reference, removals through mdata also change the full
		// list until a search replaces mdata.
		mFullData = _data;
	}
	
	public GroupDetailAdapter (Context context, GroupDetailActivity.GroupType type) {
		super(context);
		mGroupType = type;
		mLoadingDlg = new LoadingDialog(context);
	}
	
	public void setListener (Listener listener) {
		mListener = listener;
	}
	
	public void search (String query) {
		if (mFullData == null) return;
		// With an empty query the method goes on into the loop, where every name contains the
		// empty string, so mdata ends as a new list holding all rows.
		if (TextUtils.isEmpty(query)) {
			mdata = mFullData;
			notifyDataSetChanged();
		}
		List<Agent> matches = new ArrayList<Agent>();
		boolean hasSearchResult = false;
		if (mFullData != null) {
			for (Agent user : mFullData) {
				// Matching is a case-sensitive substring test on the name; for example, the query
				// "an" keeps "Jane" but not "ANNA".
				if (user.getName().contains(query)) {
					hasSearchResult = true;
					matches.add(user);
					mdata = matches;
					notifyDataSetChanged();
				}
			}
			// With no match, the list becomes empty and the view shows no rows.
			if (!hasSearchResult) {
				mdata = matches;
				notifyDataSetChanged();
			}
		}
		
		// The listener gets the filtered list the adapter now shows.
		if (mListener != null) mListener.onSearchFinish(mdata);
	}
	
	public void removeItem (int userId) {
		if (mdata == null || mdata.size() == 0) return;
		// The iterator's remove lets rows be dropped during the loop, and every row with the id is
		// removed, not only the first. The caller must call notifyDataSetChanged afterwards, as
		// Task does.
		Iterator<Agent> it = mdata.iterator();
		while (it.hasNext()) {
			Agent user = it.next();
			if (user.getId() == userId) {
				it.remove();
				// A filter shows a copy: the full list it starts from loses the row too.
				if (mFullData != null && mFullData != mdata) mFullData.remove(user);
			}
		}
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_agent_group_detail, parent, false);
			holder = new ViewHolder();
			holder.leftIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			holder.rightIcon = (ImageView) convertView.findViewById(R.id.more_operation);
			holder.rightBtn = convertView.findViewById(R.id.right_btn);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Listeners are rebound on each call, so a recycled row acts on its current position and
		// not the one it was first built for.
		holder.rightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightIconClick(v, position);
			}
		});
		
		holder.rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightIconClick(v, position);
			}
		});
		final Agent agent = mdata.get(position);
		// This runs on every bind, so the right-hand controls always follow the adapter's group
		// type.
		handleRightIcon(holder);
		holder.userName.setText(agent.getName());
		Picasso.with(mContext).load(Const.getShopLogo(agent.getId()))
		.placeholder(R.drawable.empty_photo).into(holder.leftIcon);
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("EXTRA_USER_ID", agent.getId());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/** 右侧关联操作 */
	private void onRightIconClick (View v, int position) {
		// Blacklist rows restore on tap, the other listed types open the group/delete menu, and
		// any other type ignores the tap.
		switch (mGroupType) {
		case ALL_AGENT:
			showPopup(v, position);
			break;
		case BLACK_LIST:
			restoreBlackList(v, position);
			break;
		case GENERAL_GROUP:
			showPopup(v, position);
			break;
		case SEARCH_AGENT:
		case SEARCH_AGENT_SEARCH:
			showPopup(v, position);
			break;
		default:
			break;
		}
	}
	
	/** 恢复黑名单操作 */
	private void restoreBlackList (View v, final int position) {
		LightAlertDialog.Builder.create(mContext).setTitle("提示").setMessage("确定要恢复黑名单吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is read when the user confirms, using the position captured when the
				// dialog opened.
				Agent user = mdata.get(position);
				int userId = user.getId();
				new Task(Step.REMOVE_FROM_BLACK_LIST).execute(userId);
				// The listener is told at once, before the background restore has finished.
				mListener.onMoveGroupClick(user, GroupDetailActivity.GroupType.BLACK_LIST);
				
			}
		}).setNegativeButton("取消", null).show();
	}
	
	
	/** 弹出菜单操作 */
	private void showPopup (View v, final int pos) {
		ShareMenu menu = new ShareMenu((Activity)mContext);
		// The order the items are added sets the indexes below: 0 moves the agent to a group, 1
		// deletes.
		menu.addMenuItem(new ShareMenu.ShareMenuItem("分组")).addMenuItem(new ShareMenu.ShareMenuItem("删除"));
		menu.setMenuItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					onMoveGroupClick(pos);
					break;
				case 1:
					onDeleteGroupClick(pos);
					break;
				}
			}
		}).show(v);
	}
	
	/** 移动分组操作 */
	private void onMoveGroupClick (int pos) {
		Agent user = mdata.get(pos);
		// The move itself is left to the listener, which receives the agent and the current group
		// type.
		mListener.onMoveGroupClick (user, mGroupType);
	}
	
	/** 删除分组操作 */
	private void onDeleteGroupClick (int pos) {
		Agent user = mdata.get(pos);
		int userId = user.getId();
		switch (mGroupType) {
		case ALL_AGENT:
			allAgentDeleteUser(user);
			break;
		/** 删除普通分组成员 */
		case GENERAL_GROUP:
			// Only the agent's first group is used, so the agent must belong to at least one group
			// here. The arguments go in the order groupId, userId, which doInBackground reads back
			// by index.
			int groupId = user.getGroups().get(0).getGroupId();
			new Task(Step.DELETE_FROM_GROUP_GENERAL).execute(groupId, userId);
			break;
		case SEARCH_AGENT:
		case SEARCH_AGENT_SEARCH:
			searchModeDeleteUser(user);
			break;
		default:
			// Blacklist rows never reach this switch, because their tap goes to restoreBlackList.
			showToast("delete匹配出错");
			break;
		}
	}
	
	private void allAgentDeleteUser (Agent user) {
		addBlackList(user);
	}
	
	private void searchModeDeleteUser (Agent user){
		addBlackList(user);
	}
	
	/**
	 * Deleting under ALL_AGENT and the search types adds the user to the blacklist after confirmation.
	 */
	private void addBlackList(final Agent user) {
		LightAlertDialog
		.Builder
		.create(mContext)
		.setTitle("提示")
		.setMessage("确定要删除该用户吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaiduStats.log(mContext, "代理", "拉黑");
				new Task(Step.DELETE_FROM_GROUP_ALL_AGENT).execute(user);
			}
		}).setNegativeButton("取消", null).show();
	}
	
	private void handleRightIcon (ViewHolder holder) {
		// ALL_AGENT, GENERAL_GROUP and both search types show the menu icon and hide the button;
		// blacklist rows hide the icon and leave the button as inflated.
		switch (mGroupType) {
		case ALL_AGENT:
			holder.rightIcon.setImageResource(R.drawable.icon_ablumshare_bg);
			holder.rightBtn.setVisibility(View.GONE);
			break;
		case BLACK_LIST:
			holder.rightIcon.setVisibility(View.GONE);
			break;
		case GENERAL_GROUP:
			holder.rightIcon.setImageResource(R.drawable.icon_ablumshare_bg);
			holder.rightBtn.setVisibility(View.GONE);
			break;
		case SEARCH_AGENT:
		case SEARCH_AGENT_SEARCH:
			holder.rightIcon.setImageResource(R.drawable.icon_ablumshare_bg);
			holder.rightBtn.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		
	}
	
	private static class ViewHolder {
		ImageView leftIcon;
		TextView userName;
		ImageView rightIcon;
		View rightBtn;
	}
	
	private void showToast (String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Params and result differ by step: group removal takes (groupId, userId) and returns both in
	 * an int[], blacklisting takes and returns the Agent, and restore takes and returns the user
	 * id.
	 */
	private class Task extends AsyncTask<Object, Void, Object>{
		private Step mStep;
		
		public Task(Step type) {
			mStep = type;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Restoring from the blacklist shows no loading dialog.
			switch (mStep) {
			case DELETE_FROM_GROUP_GENERAL:
				mLoadingDlg.setMessage("正在从分组中移除，请稍候...");
				mLoadingDlg.start();
				break;
			case DELETE_FROM_GROUP_ALL_AGENT:
				mLoadingDlg.setMessage("删除用户中，请稍候...");
				mLoadingDlg.start();
				break;
			default:
				break;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			try {
				switch (mStep) {
				case DELETE_FROM_GROUP_GENERAL:
					int groupId = (Integer) params[0];
					int userId = (Integer) params[1];
					AgentAPI.removeGroupUsers(mContext, groupId, userId);
					result = new int[]{groupId, userId};
					break;
				case DELETE_FROM_GROUP_ALL_AGENT:
					Agent user = (Agent) params[0];
					AgentAPI.addBlackList(mContext, user.getId());
					result = user;
					break;
				case REMOVE_FROM_BLACK_LIST:
					AgentAPI.removeBlackList(mContext, (Integer)params[0]);
					result = params[0];
					break;
				default:
					break;
				}
			}catch (Exception e){
				e.printStackTrace();
				result = "error:" + e.getMessage();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {

			// The toast shows the exception message with the prefix removed; an exception with a
			// null message shows "null".
			if (result instanceof String && ((String)result).startsWith("error:"))
				showToast(((String) result).replace("error:", ""));
			else
			{
				switch (mStep) {
				case DELETE_FROM_GROUP_GENERAL:
					int[] userInfo = (int[]) result;
					int userId = userInfo[1];
					removeItem(userId);
					notifyDataSetChanged();
					if (mListener != null) {
						int groupId = userInfo[0];
						mListener.onDeleteFromGroupSuccess(groupId);
					}
					showToast("移除用户成功");
					break;
				case DELETE_FROM_GROUP_ALL_AGENT:
					Agent user = (Agent)result;
					removeItem(user.getId());
					notifyDataSetChanged();
					if (mListener != null) {
						List<AgentGroup> groups = user.getGroups();
						// Slot 0 holds -1 and the agent's group ids follow, so for groups 5 and 8
						// the listener gets {-1, 5, 8}.
						int[] groupids = new int[groups.size() + 1];
						groupids[0] = -1;
						for (int i = 0; i < groups.size(); i++) {
							groupids[i+1] = groups.get(i).getGroupId();
						}
						mListener.onDeleteFromGroupSuccess(groupids);
					}
					showToast("删除用户成功");
					break;
				case REMOVE_FROM_BLACK_LIST:
					// The result is the boxed user id, turned back into an int through its string
					// form.
					removeItem(Integer.valueOf(result.toString()));
					notifyDataSetChanged();
					if (mListener != null) {
						mListener.onDeleteFromGroupSuccess(-2);
					}
					break;
				default:
					showToast("on post:匹配步骤出错");
					break;
				}
			}
			// This runs after both success and error, and stops only a dialog that one of the
			// steps above started.
			if (mLoadingDlg.isShowing()){
				mLoadingDlg.stop();
			}
		}
		
		
	}
}
