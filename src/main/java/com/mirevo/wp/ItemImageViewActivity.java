/*
 * Loads the URL from the UploadItemActivity.IMAGE_URL extra with Picasso into a window-filling
 * ImageView, showing a placeholder until the image arrives.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/** Shows one picture of the item being edited (a file:// or http URL) full screen; a tap closes it. */
public class ItemImageViewActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android accepts window features only then.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_item_image_view);
		ImageView iv = (ImageView) findViewById(R.id.image_view);
		iv.setOnClickListener(this);
		Picasso.with(this).load(getIntent().getStringExtra(UploadItemActivity.IMAGE_URL))
				.placeholder(R.drawable.empty_photo).into(iv);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
