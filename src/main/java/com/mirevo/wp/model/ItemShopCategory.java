/*
 * A shop category that compares and hashes by id alone, so two instances with the same id but
 * different names or counts are equal in sets and lookups; change the id only before putting one
 * into a hash set or map.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** A category of the user's own shop. Equal by id; shows as its name. */
public class ItemShopCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private int ID;
	private String Name;
	private int ItemCount;

	public int getId() { return ID; }
	public void setId(int id) { ID = id; }
	public String getName() { return Name; }
	public int getItemCount() { return ItemCount; }
	public void setItemCount(int itemCount) { ItemCount = itemCount; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ItemShopCategory && ((ItemShopCategory) o).ID == ID;
	}

	@Override
	public int hashCode() {
		return ID;
	}

	@Override
	public String toString() {
		return Name;
	}
}
