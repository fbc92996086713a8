/*
 * Keeps agent groups and edits them in place by group id. addItem, removeItem, updateItem and the
 * count methods change mdata without notifying the list, so callers must call notifyDataSetChanged
 * afterwards. getView shows each group's name and member count.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.wp.R;
import com.mirevo.wp.model.AgentGroup;

/**
 * Rows of the agent groups between the fixed rows of MyAgentsFragment, each with its member count.
 */
public class MyAgentsAdapter extends MyBaseAdapter<AgentGroup> {

	public MyAgentsAdapter(Context context) {
		super(context);
	}

	/**
	 * Appends without checking for an existing id; with duplicates, findGroup and the other
	 * lookups only ever reach the first one.
	 */
	public void addItem(AgentGroup group) {
		mdata.add(group);
	}

	/**
	 * An id that no group has leaves the list unchanged.
	 */
	public void removeItem(int groupId) {
		AgentGroup group = findGroup(groupId);
		if (group != null) {
			mdata.remove(group);
		}
	}

	/** Renames the group with the same id; its member count stays. */
	public void updateItem(AgentGroup newGroup) {
		AgentGroup group = findGroup(newGroup.getGroupId());
		if (group != null) {
			group.setName(newGroup.getName());
		}
	}

	public void increaseGroupNum(int groupId) {
		AgentGroup group = findGroup(groupId);
		if (group != null) {
			group.setCount(group.getCount() + 1);
		}
	}

	/** No floor at 0: a caller applies all decreases before the increases of the same visit. */
	public void decreaseGroupNum(int groupId) {
		AgentGroup group = findGroup(groupId);
		if (group != null) {
			group.setCount(group.getCount() - 1);
		}
	}

	/**
	 * Linear scan that returns the first group with this id, or null; every id-based method goes
	 * through it.
	 */
	private AgentGroup findGroup(int groupId) {
		for (AgentGroup group : mdata) {
			if (group.getGroupId() == groupId) {
				return group;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_my_agent_group, parent, false);
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(R.drawable.group_general);
		}
		AgentGroup group = mdata.get(position);
		((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
		((TextView) convertView.findViewById(R.id.agent_num)).setText(group.getCount() + "");
		return convertView;
	}
}
