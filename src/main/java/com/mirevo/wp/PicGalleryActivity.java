/*
 * Opens the full-screen gallery. It turns every stored path from the intent into a full image URL
 * and hands the list to a zoomable SlidePicPagerAdapter whose item tap closes the activity. A
 * "position/total" counter is kept in step with the pager.
 */
package com.mirevo.wp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.wp.adapter.SlidePicPagerAdapter;

import java.util.ArrayList;

/**
 * Full-screen pictures (EXTRA_URLS, stored picture paths) opened at EXTRA_CUR_POS; pinch zooms, a
 * tap closes.
 */
public class PicGalleryActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pic_gallery);
		final ArrayList<String> urls = new ArrayList<String>();
		// The extra must be present; URLs keep the same order as the paths, so EXTRA_CUR_POS
		// indexes both.
		for (String path : getIntent().getStringArrayListExtra("EXTRA_URLS")) {
			urls.add(ImageUrlExtends.getImageUrl(path));
		}
		final TextView tvCount = (TextView) findViewById(R.id.tv_count);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		SlidePicPagerAdapter adapter = new SlidePicPagerAdapter(getSupportFragmentManager());
		adapter.setPicZoomable(true);
		adapter.setData(urls);
		adapter.setOnItemClickLitener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tvCount.setText((position + 1) + "/" + urls.size());
			}
		});
		// The counter is also set directly, so it shows even when no page change is reported for
		// the starting page; for example, pos 2 of 5 URLs reads "3/5".
		int pos = getIntent().getIntExtra("EXTRA_CUR_POS", 0);
		pager.setCurrentItem(pos);
		tvCount.setText((pos + 1) + "/" + urls.size());
	}
}
