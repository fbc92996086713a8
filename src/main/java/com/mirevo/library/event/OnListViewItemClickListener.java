/*
 * Callbacks that receive the coordinates where a list item is pressed and released.
 */
package com.mirevo.library.event;

public interface OnListViewItemClickListener {
	
	public void OnItemDown(float x, float y);
	public void OnItemUp(float x, float y);
}
