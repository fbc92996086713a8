/*
 * Lets a grid reorder its cells by dragging. startEditMode marks a position as held and stops
 * parent views from taking the gesture. While a position is held, onTouchEvent consumes every
 * event. Each move onto another allowed cell asks the adapter to reorder, follows the item to its
 * new index and re-dims it after relayout. Lifting or cancelling drops the hold and hands touch
 * handling back, so the adapter must implement DynamicGridAdapterInterface before a drag starts.
 */
package com.mirevo.library.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose cells can be dragged to new places: startEditMode(position) (e.g. on a long
 * press) picks a cell up, moving the finger moves it through the grid through the adapter's
 * DynamicGridAdapterInterface.reorderItems, and lifting the finger ends the edit. The column
 * count comes from the adapter. When not scrollable the grid is as tall as all its rows.
 */
public class DynamicGridView extends GridView {
	private boolean mLastDraggable = true;
	private boolean mScrollable = true;
	/**
	 * INVALID_POSITION means no drag is in progress; otherwise it is the adapter index of the held
	 * item.
	 */
	private int mDragPosition = INVALID_POSITION;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Whether the last cell may be moved or take another cell's place. */
	public void setLastDraggable(boolean lastDraggable) {
		mLastDraggable = lastDraggable;
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DynamicGridAdapterInterface) {
			// The column count is taken from the adapter only when it implements the interface;
			// otherwise the earlier setting stands.
			setNumColumns(((DynamicGridAdapterInterface) adapter).getColumnCount());
		}
	}

	public void startEditMode(int position) {
		// Out-of-range positions, and the last cell when it is locked, are ignored and the grid
		// stays in normal mode.
		if (!canMove(position)) {
			return;
		}
		mDragPosition = position;
		if (getParent() != null) {
			// Keeps a scrolling parent from intercepting the drag; released again on ACTION_UP or
			// ACTION_CANCEL.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		markDragged();
	}

	private boolean canMove(int position) {
		// Example: with 6 items and mLastDraggable false, positions 0 to 4 can move and position 5
		// cannot.
		return position >= 0 && position < getCount() && (mLastDraggable || position != getCount() - 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Over the gaps between cells or outside them this gives INVALID_POSITION, and such
			// moves are skipped.
			int target = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (target != INVALID_POSITION && target != mDragPosition && canMove(target)) {
				((DynamicGridAdapterInterface) getAdapter()).reorderItems(mDragPosition, target);
				// The held item now sits at target, so the next move reorders from there.
				mDragPosition = target;
				if (getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getAdapter()).notifyDataSetChanged();
				}
				// Posted so the dimming runs after the data change has rebound the visible
				// children; run at once, it would mark the old child views.
				post(new Runnable() {
					@Override
					public void run() {
						markDragged();
					}
				});
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cleared before markDragged so every visible cell returns to full opacity.
			mDragPosition = INVALID_POSITION;
			markDragged();
			// let the grid drop its pressed state from the long press
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		// Every event is consumed while dragging, so the grid neither scrolls nor fires item
		// clicks.
		return true;
	}

	/** Dims the cell being dragged. */
	private void markDragged() {
		for (int i = 0; i < getChildCount(); i++) {
			// Child i shows adapter position first-visible + i; e.g. with first visible 8, child 2
			// is position 10.
			getChildAt(i).setAlpha(getFirstVisiblePosition() + i == mDragPosition ? 0.5f : 1f);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mScrollable) {
			// A huge AT_MOST height lets the grid measure itself as tall as all its rows; shifting
			// right by 2 keeps the value within the size bits a MeasureSpec holds.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
