package com.mirevo.wp.event;

import android.view.View;

/** A click on the part of a list or grid cell at the given position. */
public interface OnRightItemClickListener {
    void onRightItemClick(View v, int position);
}
