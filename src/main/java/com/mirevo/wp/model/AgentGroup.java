package com.mirevo.wp.model;

import java.io.Serializable;

/** A group of agents; Count is its number of members. */
public class AgentGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private int GroupID;
	private String Name;
	private int Count;

	public AgentGroup(int groupId, String name) {
		GroupID = groupId;
		Name = name;
	}

	public int getGroupId() { return GroupID; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public int getCount() { return Count; }
	public void setCount(int count) { Count = count; }
}
