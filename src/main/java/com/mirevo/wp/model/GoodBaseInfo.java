package com.mirevo.wp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What the buy menu needs of an item: prices, the colours and sizes to choose from. */
public class GoodBaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int ItemID;
	public int ShopID;
	private String Name;
	private double RetailPrice;
	private double Price;
	private int ApplyStatuID;
	private List<String> Colors = new ArrayList<String>();
	private List<String> Sizes = new ArrayList<String>();

	public GoodBaseInfo(int itemId, String name, String intro, String cover, double retailPrice,
			double price, int applyStatuId) {
		ItemID = itemId;
		Name = name;
		RetailPrice = retailPrice;
		Price = price;
		ApplyStatuID = applyStatuId;
	}

	public String getName() { return Name; }
	public double getRetailPrice() { return RetailPrice; }
	public double getPrice() { return Price; }
	public int getApplyStatuID() { return ApplyStatuID; }
	public List<String> getColors() { return Colors; }
	public List<String> getSizes() { return Sizes; }
	public void addColor(String color) { Colors.add(color); }
	public void addSize(String size) { Sizes.add(size); }
}
