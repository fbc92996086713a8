/*
 * Binds each emoji name to an image cell. The drawable is looked up by name at run time, and cells
 * are created in code and recycled by the grid.
 */
package com.mirevo.wp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/** The emoji panel: each cell shows the drawable named by its item (e.g. "qq_3"). */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(getContext());
			// 36 dp square cells, for example 72 px at density 2.0, with the image scaled to fit
			// inside.
			int size = (int) (36 * getContext().getResources().getDisplayMetrics().density);
			iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		// The name is resolved against this package's drawables on every bind; a name with no
		// drawable resolves to 0.
		int resId = getContext().getResources().getIdentifier(getItem(position), "drawable",
				getContext().getPackageName());
		iv.setImageResource(resId);
		return iv;
	}
}
