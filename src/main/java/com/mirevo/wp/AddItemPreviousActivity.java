/*
 * Lets the user either jump to the main screen's item list or add a photo through a bottom popup
 * with camera, album and cancel buttons. A camera shot is written to a timestamped file whose Uri
 * is kept across state saves. On return, that file is checked, passed to ImageTools, wrapped in
 * one ImageViewModel and sent to UploadItemActivity under request code 5. Album picks are
 * forwarded the same way. When UploadItemActivity answers RESULTCODE_OK, its data is passed to
 * this activity's caller and this screen closes.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.PopupWindowEx;
import com.mirevo.library.helper.ImageTools;
import com.mirevo.library.helper.SDCardHelper;
import com.mirevo.library.utils.TimeUtils;
import com.mirevo.wp.eventbus.BusEvent;
import com.mirevo.wp.model.ImageViewModel;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddItemPreviousActivity extends Activity implements
		View.OnClickListener {
	private AddItemPreviousActivity vThis = this;
	public static final int REQUESTCODE_UPLOADED = 4;
	// 相关控件：
	private View firstView;
	private View secondView;
	private PopupWindowEx pwAddPhoto;
	private Button btnTakePhoto;
	private Button btnFromAlbum;
	private Button btnCancel;

	/**
	 * Set by tackPhoto before the camera opens and read in onActivityResult. It is saved and
	 * restored through the Bundle because the activity can be recreated while the camera is in
	 * front; without that it would be null on return and getPath would throw.
	 */
	private Uri mPhotoUri;
	private final static int REQUESTCODE_TAKEPHOTO = 1; // 拍照
	private final static int REQUESTCODE_FROMALBUM = 2; // 相册

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_add_item_previous);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		initView();
		initpop();
	}

	private void initpop() {
		View v = LayoutInflater.from(vThis).inflate(
				R.layout.layout_pw_addphoto, null);
		// 设置控件：
		btnTakePhoto = (Button) v
				.findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto);
		btnFromAlbum = (Button) v
				.findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum);
		btnCancel = (Button) v
				.findViewById(R.id.uploaditem_pw_addphoto_btnCancel);

		// 设置监听器：
		btnTakePhoto.setOnClickListener(this);
		btnFromAlbum.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// The popup is inflated separately from the activity layout, spans the full width and is
		// as tall as its content.
		pwAddPhoto = new PopupWindowEx(v, R.id.uploaditem_pw_addphoto,
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);

	}

	private void initView() {
		initTitleBar();
		firstView = findViewById(R.id.layout_first);
		secondView = findViewById(R.id.layout_second);
		firstView.setOnClickListener(this);
		secondView.setOnClickListener(this);
	}

	private void initTitleBar() {
		TextView t = (TextView) findViewById(R.id.titlebar_tvTitle);
		t.setText("添加商品");

		Button b = (Button) findViewById(R.id.titlebar_btnLeft);
		b.setText(R.string.titlebar_btnBack);
		b.setVisibility(View.VISIBLE);
		b.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sticky posts are held by the bus, so MainActivity can still receive both events after it
		// starts and registers.
		case R.id.layout_first:
			// 跳转到用户中心的商品列表
			EventBus.getDefault().postSticky(
					BusEvent.getEvent(7, "TAG_ALLITEMS"));
			EventBus.getDefault().postSticky(
					BusEvent.getEvent(8, Integer.valueOf(0)));
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.layout_second:
			togglePopupWindow();
			break;
		// 关闭POPUPWINDOW
		case R.id.uploaditem_pw_addphoto_btnTakePhoto:
			togglePopupWindow();
			tackPhoto();
			break;
		case R.id.uploaditem_pw_addphoto_btnFromAlbum:
			togglePopupWindow();
			fromAblum();
			break;
		case R.id.uploaditem_pw_addphoto_btnCancel:
			togglePopupWindow();
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoUri", mPhotoUri);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	private void togglePopupWindow() {
		if (pwAddPhoto.isShowing()) {
			pwAddPhoto.dismiss();
		} else {
			// Anchored to the root layout, the popup appears at the bottom, horizontally centred.
			pwAddPhoto.showAtLocation((View) findViewById(R.id.add_item_previous),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/* 拍照 */
	private void tackPhoto() {
		// 检查是否有SDCard卡
		if (!SDCardHelper.IsSDCardExists()) {
			Toast.makeText(vThis, "系统未检测到存储卡，不能使用此功能！", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The directory is created if missing so the camera app has somewhere to write the output
		// file.
		if (!SDCardHelper.checkFileExists(FastCameraActivity.strTakedPhotoDir)) {
			SDCardHelper
					.createDirectory(FastCameraActivity.strTakedPhotoDir);
		}
		// The pattern gives 17 digits down to milliseconds plus ".jpg", so shots taken in
		// different milliseconds get different names.
		String fileName = TimeUtils.dateToTimeStamp(new Date(),
				"yyyyMMddHHmmssSSS") + ".jpg";
		File file = new File(FastCameraActivity.strTakedPhotoDir, fileName);

		mPhotoUri = Uri.fromFile(file);
		Intent SystemCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SystemCamera.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(SystemCamera, REQUESTCODE_TAKEPHOTO);
	}

	/* 相册 */
	private void fromAblum() {
		List<ImageViewModel> mImageList_Temp = new ArrayList<ImageViewModel>();
		// The temporary list is always empty here, so hasCount is 9 + 0 = 9, and it is sent with
		// that empty list.
		int maxPhoto = 9;
		int hasCount = maxPhoto + mImageList_Temp.size();
		Intent intent = new Intent(vThis, AlbumActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("dataList", (Serializable) mImageList_Temp);
		mBundle.putInt("hasCount", hasCount);
		intent.putExtras(mBundle);
		startActivityForResult(intent, REQUESTCODE_FROMALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 is what both launches of UploadItemActivity below use. Any result other
		// than RESULTCODE_OK leaves this screen open so the user can choose again.
		if (requestCode == 5 || requestCode == 6) {
			// 预览后直接返回商品列表
			if (resultCode == UploadItemActivity.RESULTCODE_OK) {
				setResult(UploadItemActivity.RESULTCODE_OK, data);
				finish();
			}
		} else if (requestCode == REQUESTCODE_TAKEPHOTO) {
			if (resultCode == RESULT_OK) {
				// The file at the saved path is checked first; if it is absent, the toast shows
				// the path and nothing is launched.
				if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
					Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						String strFilePath = mPhotoUri.getPath();
						ImageTools
								.checkImgRotaing(strFilePath, true, 0, false);
						// The photo becomes a single model marked as newly added, not removable,
						// not loading and not uploaded, with both URLs set to the local file path.
						ArrayList<ImageViewModel> mImageList_Temp = new ArrayList<ImageViewModel>();
						ImageViewModel item = new ImageViewModel();
						item.setCanRemove(false);
						item.setLoading(false);
						item.setNewAdd(true);
						item.setUploadStatus(ImageViewModel.UploadStatus.NONE);
						item.setUrl(strFilePath);
						item.setOriginalUrl(strFilePath);
						mImageList_Temp.add(item);
						Intent intent = new Intent(vThis,
								UploadItemActivity.class);
						intent.putExtra(UploadItemActivity.EXTRA_UPLOAD_PIC_MODELS,
								mImageList_Temp);
						startActivityForResult(intent, 5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == REQUESTCODE_FROMALBUM) {
			// The album's selected-picture extra is forwarded unchanged as UploadItemActivity's
			// picture list.
			if (resultCode == AlbumActivity.RESULT_SELECTED) {
				Intent intent = new Intent(vThis,
						UploadItemActivity.class);

				intent.putExtra(UploadItemActivity.EXTRA_UPLOAD_PIC_MODELS, data
						.getSerializableExtra(AlbumActivity.EXTRA_SELECTED_PIC_MODEL));
				startActivityForResult(intent, 5);
			}
		}
	}
}
