/*
 * A mutable spec row; Serializable lets a list of these travel inside a serialized ShopItemModel,
 * for example in a broadcast Intent.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** One sellable spec of an item: colour, size, stock and price. */
public class ProductModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Color;
	private String Size;
	private int Stock;
	/**
	 * Kept as a double, so a price such as 0.1 is held in binary floating point and may not be
	 * exact.
	 */
	private double Price;
	private String Cover;

	public String getColor() { return Color; }
	public void setColor(String color) { Color = color; }
	public String getSize() { return Size; }
	public void setSize(String size) { Size = size; }
	public int getStock() { return Stock; }
	public void setStock(int stock) { Stock = stock; }
	public void setPrice(double price) { Price = price; }
	public String getCover() { return Cover; }
	public void setCover(String cover) { Cover = cover; }
}
