package com.mirevo.library.dynamicgrid;

/**
 * Provide the column count and event when the spare cells should be moved for example.
 * 
 */
public interface DynamicGridAdapterInterface {

	/**
	 * Provide the amount of columns handled by the adapter.
	 */
	int getColumnCount();

	/**
	 * Request to swap two items.
	 * 
	 * @param oldPosition
	 *            Index of the first item.
	 * @param newPosition
	 *            Index of the second item.
	 * 
	 */
	public void reorderItems(int oldPosition, int newPosition);
}
