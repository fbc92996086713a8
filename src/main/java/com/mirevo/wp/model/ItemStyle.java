/*
 * A mutable style choice with its parent category; every field has a setter, so one can be built
 * field by field, and unset ids stay 0 and names null.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** A system style chosen for an item, with its parent category. */
public class ItemStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;
	private int ParentID;
	private String ParentName;

	public int getId() { return ID; }
	public void setId(int id) { ID = id; }
	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
	public int getParentId() { return ParentID; }
	public void setParentId(int parentId) { ParentID = parentId; }
	public String getParentName() { return ParentName; }
	public void setParentName(String parentName) { ParentName = parentName; }
}
