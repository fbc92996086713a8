/*
 * Every field is private and has no setter or constructor, so each value keeps its default (0.0,
 * false) unless it is filled by reflection.
 */
package com.mirevo.wp.model;

/** The supplier's terms for importing an item into one's own shop. */
public class ImportItemInfo {
	private double MyPriceAddRate;
	private boolean IsRetailPriceUnified;
	private boolean IsItemCloneable;

	/** The agent's default mark-up on the supply price, as a fraction (0.2 = 20%). */
	public double getMyPriceAddRate() { return MyPriceAddRate; }
	public boolean isRetailPriceUnified() { return IsRetailPriceUnified; }
	public boolean isItemCloneable() { return IsItemCloneable; }
}
