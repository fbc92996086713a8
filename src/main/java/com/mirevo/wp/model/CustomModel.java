package com.mirevo.wp.model;

import java.io.Serializable;

/** An id-name pair, used for item styles and item attributes. */
public class CustomModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;

	public CustomModel(int id, String name) {
		ID = id;
		Name = name;
	}

	public int getId() { return ID; }
	public String getName() { return Name; }
}
