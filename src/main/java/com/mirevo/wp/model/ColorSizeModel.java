package com.mirevo.wp.model;

import java.io.Serializable;

/** One spec row of an item being edited: colour, size and quantity. */
public class ColorSizeModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private ColorModel Color;
	private SizeModel Size;
	private int Qty;

	public ColorModel getColor() { return Color; }
	public void setColor(ColorModel color) { Color = color; }
	public SizeModel getSize() { return Size; }
	public void setSize(SizeModel size) { Size = size; }
	public int getQty() { return Qty; }
	public void setQty(int qty) { Qty = qty; }
}
