/*
 * A read-only system style, only an id and a name, with no parent category unlike ItemStyle.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

public class ItemStyleModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;

	public int getID() { return ID; }
	public String getName() { return Name; }
}
