/*
 * A mutable size option holding only a name, which stays null until it is set.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

public class SizeModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Name;

	public String getName() { return Name; }
	public void setName(String name) { Name = name; }
}
