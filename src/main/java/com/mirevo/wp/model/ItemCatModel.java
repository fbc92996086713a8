/*
 * A read-only category with its sub-categories; getChildren returns the held list itself, not a
 * copy, and it stays null when nothing fills it.
 */
package com.mirevo.wp.model;

import java.io.Serializable;
import java.util.List;

/** A system item category with its sub-categories. */
public class ItemCatModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;
	private List<ItemCatChildrenModel> Children;

	public int getID() { return ID; }
	public String getName() { return Name; }
	public List<ItemCatChildrenModel> getChildren() { return Children; }
}
