package com.mirevo.wp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An agent of the current shop with the groups it belongs to. */
public class Agent implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;
	private String CreateDate;
	private List<AgentGroup> Groups;

	public int getId() { return ID; }
	public String getName() { return Name == null ? "" : Name; }
	public String getCreateDate() { return CreateDate; }
	public List<AgentGroup> getGroups() {
		if (Groups == null) {
			Groups = new ArrayList<AgentGroup>();
		}
		return Groups;
	}

	public int[] getGroupIdsArr() {
		List<AgentGroup> groups = getGroups();
		int[] ids = new int[groups.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = groups.get(i).getGroupId();
		}
		return ids;
	}
}
