package com.mirevo.wp.model;

/** A contact group of the shop; TypeID tells which kind it is. */
public class ContactModel {
	private int TypeID;

	public int getTypeID() { return TypeID; }
}
