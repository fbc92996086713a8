/*
 * Feeds a ViewPager one PicFragment per picture URL. getItem puts the URL and the zoom flag into
 * the fragment's arguments and hands the fragment the click listener. onCreateView builds a bare
 * ImageView, loads the picture with Picasso and, when zoomable, adds pinch scaling. Settings take
 * effect only for pages created after they are made, since each fragment takes them when getItem
 * runs.
 */
package com.mirevo.wp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirevo.wp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per picture URL. Zoomable pages show the whole picture and scale with a pinch.
 */
public class SlidePicPagerAdapter extends FragmentStatePagerAdapter {
	private List<String> mUrls = new ArrayList<String>();
	private boolean mZoomable;
	private View.OnClickListener mOnItemClickListener;

	public SlidePicPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setPicZoomable(boolean zoomable) {
		mZoomable = zoomable;
	}

	public void setOnItemClickLitener(View.OnClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setData(List<String> urls) {
		// Keeps the caller's list itself and does not notify; the caller calls
		// notifyDataSetChanged for the pager to see new URLs.
		mUrls = urls;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Fragment getItem(int position) {
		PicFragment fragment = new PicFragment();
		Bundle args = new Bundle();
		args.putString("url", mUrls.get(position));
		// The flag is read when each page is created, so changing it later only reaches pages
		// created afterwards.
		args.putBoolean("zoomable", mZoomable);
		fragment.setArguments(args);
		fragment.mOnClickListener = mOnItemClickListener;
		return fragment;
	}

	public static class PicFragment extends Fragment {
		View.OnClickListener mOnClickListener;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final ImageView imageView = new ImageView(getActivity());
			boolean zoomable = getArguments().getBoolean("zoomable");
			// FIT_CENTER shows the whole picture for zooming; CENTER_CROP fills the page and crops
			// the edges.
			imageView.setScaleType(zoomable ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
			String url = getArguments().getString("url");
			// An empty URL becomes null because Picasso rejects an empty path but shows the
			// placeholder for a null one.
			Picasso.with(getActivity()).load(TextUtils.isEmpty(url) ? null : url)
					.placeholder(R.drawable.empty_photo).into(imageView);
			imageView.setOnClickListener(mOnClickListener);
			if (zoomable) {
				final ScaleGestureDetector detector = new ScaleGestureDetector(getActivity(),
						new ScaleGestureDetector.SimpleOnScaleGestureListener() {
							@Override
							public boolean onScale(ScaleGestureDetector d) {
								// The scale is held between 1 and 4: at 3.5 a pinch factor of 1.5
								// gives 5.25, kept at 4, and a shrink below 1 stays at 1.
								float scale = Math.max(1f, Math.min(4f, imageView.getScaleX() * d.getScaleFactor()));
								imageView.setScaleX(scale);
								imageView.setScaleY(scale);
								return true;
							}
						});
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// The detector gets every event, single-finger ones too, so it sees the
						// gesture begin; only events with two or more pointers are consumed.
						detector.onTouchEvent(event);
						// Single taps still reach the click listener.
						return event.getPointerCount() > 1;
					}
				});
			}
			return imageView;
		}
	}
}
