/*
 * An immutable cart line of item id, colour, size and quantity, all fixed at construction because
 * there are no setters.
 */
package com.mirevo.wp.model;

/** A line to put into the shopping cart. */
public class ShoppingCartItem {
	private int ItemID;
	private String Color;
	private String Size;
	private int Qty;

	public ShoppingCartItem(int itemId, String color, String size, int qty) {
		ItemID = itemId;
		Color = color;
		Size = size;
		Qty = qty;
	}

	public int getItemID() { return ItemID; }
	public String getColor() { return Color; }
	public String getSize() { return Size; }
	public int getQty() { return Qty; }
}
