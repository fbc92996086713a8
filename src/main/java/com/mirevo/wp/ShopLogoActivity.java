/*
 * Lets the user replace a shop's logo and background picture, preview them, and send them to the
 * server. onCreate builds the views, and initData shows the stored images (preferences first, then
 * the shared PublicData values) and starts LoadDataTask to fetch the server's background. The
 * update buttons set mSetType and open a bottom popup. Its camera or album choice writes to a new
 * file at mPhotoUri, and onActivityResult, after a crop step for camera shots, hands that file to
 * displayImage, which marks the matching side as changed. The save button asks for confirmation
 * and runs SaveDataTask, which uploads only changed images, updates the server records, and caches
 * the new paths in PublicData and SpManager.
 */
package com.mirevo.wp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.library.controls.PopupWindowEx;
import com.mirevo.library.helper.FunctionHelper;
import com.mirevo.library.helper.ImageUrlExtends;
import com.mirevo.library.helper.SDCardHelper;
import com.mirevo.wp.api.ApiHelper;
import com.mirevo.wp.api.ShopSetAPI;
import com.mirevo.wp.common.FileUtils;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.ShopInfoModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @description 店铺标志和背景图
 */
public class ShopLogoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ShopLogoActivity";

    /**
     * Reference to the activity, used as the Context and owner inside listeners, dialogs and the
     * AsyncTask inner classes, where this would mean the inner object.
     */
    private ShopLogoActivity vThis = this;

    private ImageView iconLoading;
    private TextView tvTitle;
    private Button btnLeft, btnRight;

    /**
     * Container behind the background image; initView sets its height to the image height plus
     * 40dp.
     */
    private View bgView;
    // public view
    private ImageView imgShopBg, imgShopLogo;
    private TextView tvShopName;
    private Button btnUpdateLogo, btnUpdateBg;

    // pw_addphoto view
    private PopupWindowEx pwAddPhoto;
    /**
     * Buttons inside the add-photo popup; each one closes the popup before acting.
     */
    private Button btnTakePhoto, btnFromAlbum, btnCancel;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;
    /**
     * Modal dialog shown while SaveDataTask runs.
     */
    private LoadingDialog loadingDialog;

    /**
     * Which image the current pick targets; it selects the file prefix, crop aspect and size, and
     * which view and path displayImage updates.
     */
    private enum SetType {
        Logo, Background
    }

    /**
     * Set by the update buttons before the popup opens and read again when results come back, so
     * it is kept in the saved instance state.
     */
    private SetType mSetType = SetType.Logo;
    /**
     * Dirty flags: displayImage sets them and only a successful save clears them; they decide
     * whether the save button shows and which images SaveDataTask uploads.
     */
    private boolean mLogoChanged = false;
    private boolean mBackgroundChanged = false;

    /**
     * File URI where the camera, album picker or crop writes the next image; each new request
     * replaces it, and it is restored from saved state.
     */
    private Uri mPhotoUri;
    private static final int REQUESTCODE_TAKEPHOTO = 1;// 相机拍照
    private static final int REQUESTCODE_FROMALBUM = 2;// 手机相册
    private static final int REQUESTCODE_CUT = 3;// 裁剪图片

    private String mLogoPath = "";
    private String mBackgroundPath = "";
    /**
     * Non-null while the task runs; each task sets its own field back to null in onPostExecute.
     */
    private LoadDataTask loadDataTask;
    private SaveDataTask saveDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the custom title feature to be requested before setContentView, and the
        // title layout to be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shoplogo);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
        // Made again after the system ended the app while the camera or picker showed.
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable("mPhotoUri");
            mSetType = (SetType) savedInstanceState.getSerializable("mSetType");
        }

        // initView must run first, because initData writes into the views it looks up.
        initView();
        initData();
    }

    private void initView() {
        mImageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk, wait 1000 ms before loading, and decode as
        // RGB_565, which uses two bytes per pixel instead of four.
        mOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .delayBeforeLoading(1000).cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        loadingDialog = new LoadingDialog(vThis);

        // title
        tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
        btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
        btnRight = (Button) findViewById(R.id.titlebar_btnRight);
        iconLoading = (ImageView) findViewById(R.id.titlebar_icon_loading);
        // The spinner is shown only while LoadDataTask runs.
        iconLoading.setVisibility(View.GONE);
        tvTitle.setText(R.string.title_activity_shoplogo);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.titlebar_btnSave);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);

        // public views
        bgView = findViewById(R.id.shoplogo_layout_bg);
        imgShopBg = (ImageView) findViewById(R.id.shoplogo_imgShopBg);
        imgShopLogo = (ImageView) findViewById(R.id.shoplogo_imgShopLogo);
        tvShopName = (TextView) findViewById(R.id.shoplogo_tvShopName);
        btnUpdateLogo = (Button) findViewById(R.id.shoplogo_btnUpdateLogo);
        btnUpdateBg = (Button) findViewById(R.id.shoplogo_btnUpdateBackground);
        ViewGroup.LayoutParams params_imgBg = imgShopBg.getLayoutParams();
        // Fallback params in case the layout gave none; the height is overwritten just below
        // anyway.
        if (params_imgBg == null) {
            params_imgBg = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400);
        }
        // Gives the background a 3:2 shape that matches its crop ratio: on a 1080 px wide screen,
        // 1080 / 3 * 2 = 720 px tall.
        params_imgBg.height = FunctionHelper.getScreenWidth(vThis) / 3 * 2;
        imgShopBg.setLayoutParams(params_imgBg);
        ViewGroup.LayoutParams params_bgView = bgView.getLayoutParams();
        if (params_bgView == null) {
            params_bgView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400);
        }
        // The container is 40dp taller than the image, e.g. 720 px plus 40dp converted to pixels
        // for the density.
        params_bgView.height = params_imgBg.height
                + FunctionHelper.dip2px(getResources(), 40.0F);
        bgView.setLayoutParams(params_bgView);
        btnUpdateLogo.setOnClickListener(this);
        btnUpdateBg.setOnClickListener(this);

        // pw_addphoto
        View addPhotoPwView = LayoutInflater.from(vThis).inflate(R.layout.layout_pw_addphoto, null);
        btnTakePhoto = (Button) addPhotoPwView
                .findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto);
        btnFromAlbum = (Button) addPhotoPwView
                .findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum);
        btnCancel = (Button) addPhotoPwView.findViewById(R.id.uploaditem_pw_addphoto_btnCancel);
        btnTakePhoto.setOnClickListener(this);
        btnFromAlbum.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        pwAddPhoto = new PopupWindowEx(addPhotoPwView, R.id.uploaditem_pw_addphoto,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);
    }

    /**
     * Shows cached values at once so the screen is not blank while LoadDataTask fetches the server
     * background, which then replaces the background shown here.
     */
    private void initData() {
        // PublicData.mShopInfo must already be non-null when this activity starts, since it is
        // dereferenced here.
        String shopName = PublicData.mShopInfo.getName();
        // Preference values win; the shared PublicData values are used only when the stored string
        // is empty.
        String logo = SpManager.getShopLogo(vThis);
        if (TextUtils.isEmpty(logo))
            logo = PublicData.mShopInfo.getLogo();
        String background = SpManager.getShopBackground(vThis);
        if (TextUtils.isEmpty(background))
            background = PublicData.shop_bg;
        tvShopName.setText(shopName);
        // A missing logo clears the view, while a missing background falls back to the bundled
        // default drawable.
        if (TextUtils.isEmpty(logo)) {
            imgShopLogo.setImageDrawable(null);
        } else {
            String url = ImageUrlExtends.getImageUrl(logo, 8);
            mImageLoader.displayImage(url, imgShopLogo, mOptions);
        }
        if (TextUtils.isEmpty(background)) {
            imgShopBg.setImageResource(R.drawable.shop_bg_normal);
        } else {
            String url = ImageUrlExtends.getImageUrl(background);
            mImageLoader.displayImage(url, imgShopBg, mOptions);
        }

        loadDataTask = new LoadDataTask();
        loadDataTask.execute((Void) null);
    }

    @Override
    public void onClick(View v) {
        // The update buttons choose the target before the popup opens. The popup's buttons close
        // it first, so the camera or picker starts with the popup hidden.
        switch (v.getId()) {
        case R.id.shoplogo_btnUpdateLogo:
            mSetType = SetType.Logo;
            togglePopupWindow(v);
            break;
        case R.id.shoplogo_btnUpdateBackground:
            mSetType = SetType.Background;
            togglePopupWindow(v);
            break;
        case R.id.uploaditem_pw_addphoto_btnTakePhoto:
            togglePopupWindow(v);
            tackPhoto();
            break;
        case R.id.uploaditem_pw_addphoto_btnFromAlbum:
            togglePopupWindow(v);
            fromAblum();
            break;
        case R.id.uploaditem_pw_addphoto_btnCancel:
            togglePopupWindow(v);
            break;
        case R.id.titlebar_btnLeft:
            finish();
            break;
        case R.id.titlebar_btnRight:
            save();
            break;
        default:
            break;
        }
    }

    /**
     * Hides the soft keyboard, then shows or hides the popup, anchored at the bottom center of the
     * root view R.id.shoplogo.
     */
    private void togglePopupWindow(View view) {
        FunctionHelper.hideSoftInput(view.getWindowToken(), vThis);
        if (pwAddPhoto.isShowing()) {
            pwAddPhoto.dismiss();
        } else {
            pwAddPhoto.showAtLocation((View) findViewById(R.id.shoplogo),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * @description 拍照
     */
    private void tackPhoto() {
        // Camera path: the picture is written straight to mPhotoUri, and onActivityResult then
        // sends it through gotoCut for cropping.
        String fileName = "";
        switch (mSetType) {
        case Logo:
            // The timestamp gives each shot a new name, so an earlier pick is not overwritten.
            fileName = "logo" + System.currentTimeMillis() + ".jpg";
            break;
        case Background:
            fileName = "bg" + System.currentTimeMillis() + ".jpg";
            break;
        default:
            break;
        }
        // Images go into a subfolder of the DCIM directory, which is created here if needed.
        String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "weipu";
        SDCardHelper.createDirectory(imgDirPath);
        File file = new File(imgDirPath, fileName);
        Uri imageUri = Uri.fromFile(file);
        // Stored in the field so that onActivityResult knows where to look, even after the
        // activity was recreated.
        mPhotoUri = imageUri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
    }

    /**
     * @description 从相册
     */
    private void fromAblum() {
        // Album path: asks the picker to crop and write to mPhotoUri itself, so this result skips
        // gotoCut.
        String fileName = "";
        // The defaults of 1:1 at 120 apply only if mSetType matched neither case.
        int aspectX = 1, aspectY = 1;
        int size = 120;
        switch (mSetType) {
        case Logo:
            fileName = "logo" + System.currentTimeMillis() + ".jpg";
            aspectX = 1;
            aspectY = 1;
            size = 640;
            break;
        case Background:
            fileName = "bg" + System.currentTimeMillis() + ".jpg";
            aspectX = 3;
            aspectY = 2;
            size = 960;
            break;
        default:
            break;
        }
        String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "weipu";
        SDCardHelper.createDirectory(imgDirPath);
        File file = new File(imgDirPath, fileName);
        Uri imageUri = Uri.fromFile(file);
        mPhotoUri = imageUri;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 允许裁剪
        intent.putExtra("crop", "true");
        // 纵横比
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // 裁剪后输出图片的尺寸大小
        int outputX = aspectX > aspectY ? size : (size / aspectY * aspectX);
        int outputY = aspectX < aspectY ? size : (size / aspectX * aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // Asks for the result to be written to the EXTRA_OUTPUT file instead of being returned as
        // bitmap data in the Intent.
        intent.putExtra("return-data", false);
        // Wrapped in a chooser, so the user picks the app each time.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUESTCODE_FROMALBUM);
    }

    /**
     * Launches the system crop action, reading from and writing back to the same uri, so the
     * cropped image replaces the camera shot in place; the result comes back as REQUESTCODE_CUT.
     */
    private void gotoCut(Uri uri, int aspectX, int aspectY, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 允许裁剪
        intent.putExtra("crop", "true");
        // 纵横比
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // 裁剪后输出图片的尺寸大小
        int outputX = aspectX > aspectY ? size : (size / aspectY * aspectX);
        int outputY = aspectX < aspectY ? size : (size / aspectX * aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, REQUESTCODE_CUT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values survive the activity being killed while another app is in front; onCreate
        // reads them back.
        outState.putParcelable("mPhotoUri", mPhotoUri);
        outState.putSerializable("mSetType", mSetType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch expects the image at mPhotoUri (the album branch copies there a picture that
        // the picker hands back), and mSetType must still hold the value set when the request was
        // made.
        if (requestCode == REQUESTCODE_TAKEPHOTO) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK with no file at the path only shows a toast; otherwise the shot is
                // cropped with the same aspect and size used for album picks.
                if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
                    Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    int aspectX = 1, aspectY = 1;
                    int size = 120;
                    switch (mSetType) {
                    case Logo:
                        aspectX = 1;
                        aspectY = 1;
                        size = 640;
                        break;
                    case Background:
                        aspectX = 3;
                        aspectY = 2;
                        size = 960;
                        break;
                    default:
                        break;
                    }
                    gotoCut(mPhotoUri, aspectX, aspectY, size);
                }

            }
        } else if (requestCode == REQUESTCODE_FROMALBUM) {
            if (resultCode == RESULT_OK) {
                // A picker that ignores the crop and output extras returns the picture itself.
                if (!SDCardHelper.checkFileExists(mPhotoUri.getPath()) && data != null && data.getData() != null) {
                    try {
                        // Reads the whole returned stream into memory and writes it to mPhotoUri's
                        // path so the check below finds it. A failed read or write is only logged,
                        // and that check then reports the image as missing.
                        byte[] picture = FileUtils.readBytes(getContentResolver().openInputStream(data.getData()));
                        OutputStream out = new FileOutputStream(mPhotoUri.getPath());
                        out.write(picture);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
                    Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String srcPath = mPhotoUri.toString();
                    displayImage(srcPath);
                }
            }
        } else if (requestCode == REQUESTCODE_CUT) {
            if (resultCode == RESULT_OK) {
                if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
                    Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String srcPath = mPhotoUri.toString();
                    displayImage(srcPath);
                }
            }
        }
    }

    /**
     * Shows the new image in the view chosen by mSetType, records its path and dirty flag for
     * SaveDataTask, then refreshes the save button.
     */
    private void displayImage(String srcPath) {
        ImageView imageView = null;
        switch (mSetType) {
        case Logo:
            imageView = imgShopLogo;
            mLogoChanged = true;
            mLogoPath = srcPath;
            break;
        case Background:
            imageView = imgShopBg;
            mBackgroundChanged = true;
            mBackgroundPath = srcPath;
            break;
        default:
            break;
        }
        mImageLoader.displayImage(srcPath, imageView, mOptions);
        toggleSaveButton();
    }

    /**
     * The save button is visible only while at least one image has unsaved changes.
     */
    private void toggleSaveButton() {
        if (mLogoChanged || mBackgroundChanged) {
            btnRight.setVisibility(View.VISIBLE);
        } else {
            btnRight.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is uploaded until the user confirms. The task captures the current paths at that
     * moment, and cancel does nothing.
     */
    private void save() {
        LightAlertDialog.Builder
                .create(vThis)
                .setTitle(R.string.dialog_title)
                .setMessage(R.string.shoplogo_save_confirm)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDataTask = new SaveDataTask(mLogoPath, mBackgroundPath);
                        saveDataTask.execute((Void) null);
                    }
                }).show();
    }

    /**
     * @description 获取背景图
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Background path read from the server; written on the worker thread and read in
         * onPostExecute.
         */
        private String mBackground = "";

        @Override
        protected String doInBackground(Void... params) {
            // Returns "OK" on success, otherwise the exception message or a fallback text, which
            // onPostExecute shows in a toast.
            String result = "";
            try {
                long shopId = PublicData.mShopInfo.getShopID();
                // The background is stored as a shop setting under this key, and SaveDataTask
                // writes it under the same key.
                String key = "shopCover";
                mBackground = ShopSetAPI.getInstance().getValue(shopId, key,
                        PublicData.getCookie(vThis));
                result = "OK";
            } catch (Exception ex) {
                Log.e(TAG, "无法获取店铺背景图");
                ex.printStackTrace();
                result = (ex.getMessage() == null ? "未知异常" : ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Spins the title bar icon at a constant speed until onPostExecute clears it.
            Animation animation = AnimationUtils.loadAnimation(vThis, R.anim.loading);
            LinearInterpolator lir = new LinearInterpolator();
            animation.setInterpolator(lir);
            iconLoading.setAnimation(animation);
            animation.start();
            iconLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            iconLoading.clearAnimation();
            iconLoading.setVisibility(View.GONE);
            loadDataTask = null;

            // An empty server value restores the default drawable; otherwise the image is shown
            // and PublicData.shop_bg is updated. The preferences are not written here.
            if (result.equals("OK")) {
                if (TextUtils.isEmpty(mBackground)) {
                    imgShopBg.setImageResource(R.drawable.shop_bg_normal);
                } else {
                    String url = ImageUrlExtends.getImageUrl(mBackground);
                    mImageLoader.displayImage(url, imgShopBg, mOptions);
                    PublicData.shop_bg = mBackground;
                }
            } else {
                // Results starting with 401 or not_registered are also passed to
                // ApiHelper.checkResult after the toast; any other error only shows the toast.
                if (result.toString().startsWith("401")
                        || result.toString().startsWith("not_registered")) {
                    Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
                    ApiHelper.checkResult(result, vThis);
                } else {
                    Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class SaveDataTask extends AsyncTask<Void, Void, String> {

        private String mLogo = "";
        private String mBg = "";

        public SaveDataTask(String logo, String bg) {
            mLogo = logo;
            mBg = bg;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                // The logo step runs only when a path exists and mLogoChanged is set. An empty
                // server path or a failed update throws, which skips the background step and all
                // caching below.
                String shopId = String.valueOf(PublicData.mShopInfo.getShopID());
                /** 上传 **/
                /*** start 店标 ***/
                if (!TextUtils.isEmpty(mLogo) && mLogoChanged) {
                    if (mLogo.startsWith("file://")) {
                        mLogo = mLogo.substring(7);
                    }
                    String fileName = "m" + System.currentTimeMillis() + ".jpg";
                    String serverPath = ShopSetAPI.getInstance().uploadImage(shopId, fileName,
                            mLogo);
                    if (TextUtils.isEmpty(serverPath))
                        throw new Exception("更新店标失败，操作无法完成");
                    // The returned server path is stored with a fixed prefix, in the same form for
                    // logo and background.
                    String serverPath_logo = "upyun:banwo-img-server:" + serverPath;

                    // A new model carrying the current name, mobile and QQ plus the new logo is
                    // sent, so those fields are resent unchanged.
                    ShopInfoModel shopInfo = new ShopInfoModel();
                    shopInfo.setName(PublicData.mShopInfo.getName());
                    shopInfo.setMobile(PublicData.mShopInfo.getMobile());
                    shopInfo.setQQ(PublicData.mShopInfo.getQQ());
                    shopInfo.setLogo(serverPath_logo);
                    String cookie = PublicData.getCookie(vThis);
                    boolean success = ShopSetAPI.getInstance().updateShopInfo(shopInfo, cookie);
                    if (!success) {
                        throw new Exception("店标更新失败，操作无法完成");
                    }
                    // Updated in memory only after the server accepts the change.
                    PublicData.mShopInfo.setLogo(serverPath_logo);
                }
                /*** end 店标 ***/

                Thread.sleep(200);

                /*** start 背景 ***/
                if (!TextUtils.isEmpty(mBg) && mBackgroundChanged) {
                    // Same rules as the logo step: it runs only for a changed, non-empty path, and
                    // any failure throws.
                    if (mBg.startsWith("file://")) {
                        mBg = mBg.substring(7);
                    }
                    String fileName = "m" + System.currentTimeMillis() + ".jpg";
                    String serverPath = ShopSetAPI.getInstance().uploadImage(shopId, fileName, mBg);
                    if (TextUtils.isEmpty(serverPath))
                        throw new Exception("背景图更新失败，操作无法完成");
                    String serverPath_bg = "upyun:banwo-img-server:" + serverPath;

                    // The background is saved as the shopCover setting that LoadDataTask reads
                    // back, not through updateShopInfo.
                    boolean success = ShopSetAPI.getInstance().saveValue("shopCover",
                            serverPath_bg, PublicData.getCookie(vThis));
                    if (!success) {
                        throw new Exception("背景图更新失败，操作无法完成");
                    }
                    PublicData.shop_bg = serverPath_bg;
                }
                /*** end 背景 ***/

                SpManager.setShopLogo(vThis, PublicData.mShopInfo.getLogo());
                // Runs only if every earlier step succeeded. It caches both current paths, even
                // for a side that did not change, so initData shows them next time.
                SpManager.setShopBackground(vThis, PublicData.shop_bg);
                result = "OK";
            } catch (Exception ex) {
                Log.e(TAG, "无法更新店标和背景图");
                ex.printStackTrace();
                result = (ex.getMessage() == null ? "未知异常" : ex.getMessage());
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a blocking dialog until onPostExecute stops it.
            loadingDialog.start(getString(R.string.shoplogo_save_loading));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.stop();
            saveDataTask = null;

            // Only a full success clears the dirty flags and hides the save button; on failure
            // they stay set, so the user can save again.
            if (result.equals("OK")) {
                Toast.makeText(vThis, "个性化设置应用成功", Toast.LENGTH_LONG).show();
                mLogoChanged = false;
                mBackgroundChanged = false;
                toggleSaveButton();
            } else {
                if (result.toString().startsWith("401")
                        || result.toString().startsWith("not_registered")) {
                    Toast.makeText(vThis, result.toString(), Toast.LENGTH_LONG).show();
                    ApiHelper.checkResult(result, vThis);
                } else {
                    Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatService is told of each pause here and of each resume in onResume.
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }
}
