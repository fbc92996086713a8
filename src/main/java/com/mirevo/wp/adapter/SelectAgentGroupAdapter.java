/*
 * A single-choice list that remembers the chosen group by id rather than by position, so the
 * choice survives reordering or new data. Each row's radio button shows whether its id equals the
 * chosen one. A row tap changes the id and redraws every row, so the old choice clears.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mirevo.wp.R;
import com.mirevo.wp.model.AgentGroup;

/**
 * Single-choice list of agent groups. A tap on a row selects it.
 */
public class SelectAgentGroupAdapter extends MyBaseAdapter<AgentGroup> {
	/**
	 * MIN_VALUE means nothing is chosen, as long as no group uses that id.
	 */
	private int mCheckedGroupId = Integer.MIN_VALUE;

	public SelectAgentGroupAdapter(Context context) {
		super(context);
	}

	/** Selects the group with this id; an id no group has selects nothing. */
	public void setCheckedGroupId(int groupId) {
		// Does not redraw, so call it before the list shows or call notifyDataSetChanged after it.
		mCheckedGroupId = groupId;
	}

	/** The selected group, or null when none is selected. */
	public AgentGroup getSelectedItem() {
		// Returns the first group with the chosen id, so with duplicate ids the earlier one is
		// returned.
		for (AgentGroup group : mdata) {
			if (group.getGroupId() == mCheckedGroupId) {
				return group;
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lvitem_select_agent_group, parent, false);
		}
		final AgentGroup group = mdata.get(position);
		((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
		((RadioButton) convertView.findViewById(R.id.radio_btn))
				.setChecked(group.getGroupId() == mCheckedGroupId);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCheckedGroupId = group.getGroupId();
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
