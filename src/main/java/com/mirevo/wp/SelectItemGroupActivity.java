/*
 * Lets the user pick who may see an item. The incoming ids are parsed into mSelectedIds, and
 * LoadTask fetches the agent groups and puts the two pseudo groups in front. GroupAdapter draws
 * each row's checkbox from membership in the set, and a row tap edits the set and redraws the
 * list. The OK button walks the adapter's data in list order rather than the set, so output order
 * follows the list and ids that did not load are dropped.
 */
package com.mirevo.wp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.adapter.MyBaseAdapter;
import com.mirevo.wp.api.AgentAPI;
import com.mirevo.wp.model.AgentGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Who may see an item: public (-5) or all agents (-1), each alone, or agent groups, several at once. In:
 * KEY_RESULT_CODE, KEY_SELECTED_ITEMS (comma-separated ids). Out, under KEY_RESULT_CODE: GROUP_IDS
 * and GROUP_NAMES, comma-terminated.
 */
public class SelectItemGroupActivity extends BaseActivity2 {
	public static final String KEY_RESULT_CODE = "KEY_RESULT_CODE";
	public static final String KEY_SELECTED_ITEMS = "KEY_SELECTED_ITEMS";
	private static final int GROUP_PUBLIC = -5;
	private static final int GROUP_ALL_AGENTS = -1;

	/**
	 * The activity itself, used by the inner task and adapter as a Context.
	 */
	private Context mContext = this;
	private GroupAdapter mAdapter;
	/**
	 * The only record of what is ticked; checkboxes are redrawn from it on every bind.
	 */
	private Set<Integer> mSelectedIds = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item_group);
		setTitle("选择可见分组");
		setRightText(getString(R.string.titlebar_btnOK));
		showRight(true);

		String selected = getIntent().getStringExtra(KEY_SELECTED_ITEMS);
		if (!TextUtils.isEmpty(selected)) {
			// For example " 7,,9" yields 7 and 9; blank parts are skipped, and Integer.valueOf
			// throws on any non-numeric part.
			for (String id : selected.split(",")) {
				if (id.trim().length() > 0) {
					mSelectedIds.add(Integer.valueOf(id.trim()));
				}
			}
		}
		mLoadingDialog = new LoadingDialog(this);
		mAdapter = new GroupAdapter(this);
		((ListView) findViewById(R.id.list_view)).setAdapter(mAdapter);
		new LoadTask().execute();
	}

	@Override
	public void onRightClick(View v) {
		// Example: list public(-5), all agents(-1), 7 "A", 9 "B" with the set {9, 7} gives ids
		// "7,9," and names "A,B,"; with nothing ticked both are "".
		StringBuilder ids = new StringBuilder();
		StringBuilder names = new StringBuilder();
		for (AgentGroup group : mAdapter.getData()) {
			if (mSelectedIds.contains(group.getGroupId())) {
				ids.append(group.getGroupId()).append(",");
				names.append(group.getName()).append(",");
			}
		}
		Intent data = new Intent();
		data.putExtra("GROUP_IDS", ids.toString());
		data.putExtra("GROUP_NAMES", names.toString());
		// Uses the result code the caller passed in, or RESULT_OK when it passed none.
		setResult(getIntent().getIntExtra(KEY_RESULT_CODE, RESULT_OK), data);
		finish();
	}

	private class LoadTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected void onPreExecute() {
			mLoadingDialog.start("加载分组中...");
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				return AgentAPI.getGroups(mContext);
			} catch (Exception e) {
				e.printStackTrace();
				// The message travels as a prefixed String; onPostExecute removes the prefix
				// before the toast.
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
			List<AgentGroup> groups = (List<AgentGroup>) result;
			// The pseudo groups are inserted at positions 0 and 1 so they list first; insertion
			// needs the list from getGroups to be modifiable.
			groups.addAll(0, Arrays.asList(new AgentGroup(GROUP_PUBLIC, "公开"),
					new AgentGroup(GROUP_ALL_AGENTS, "所有代理")));
			mAdapter.setData(groups);
			mAdapter.notifyDataSetChanged();
		}
	}

	private class GroupAdapter extends MyBaseAdapter<AgentGroup> {
		GroupAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lvitem_select_item_group, parent, false);
			}
			// The group for this row; the checkbox state below is reset on every bind because a
			// recycled view may still show another row's state.
			final AgentGroup group = mdata.get(position);
			((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			checkBox.setChecked(mSelectedIds.contains(group.getGroupId()));
			// A fresh listener on each bind captures this row's group, so a recycled view acts on
			// the right one.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A true from remove means the tap only unticks. Otherwise, with {7, 9},
					// ticking -1 clears everything, giving {-1}; with {-5}, ticking 7 drops -5,
					// giving {7}; with {7}, ticking 9 gives {7, 9}.
					if (!mSelectedIds.remove(group.getGroupId())) {
						// public and all agents stand alone: ticking one clears the rest, a group clears them
						if (group.getGroupId() < 0) {
							mSelectedIds.clear();
						}
						mSelectedIds.remove(GROUP_PUBLIC);
						mSelectedIds.remove(GROUP_ALL_AGENTS);
						mSelectedIds.add(group.getGroupId());
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
