/*
 * Gives screens a custom title bar and a shared request helper. A subclass calls setContentView,
 * which installs the bar layout, finds its views and wires the back, right and search buttons to
 * hooks it may override; the window feature requested in onCreate must come first. Request replies
 * arrive through the HttpRequestListener methods: by default start and success do nothing, while
 * failure and exception show the message as a toast. onDestroy cancels pending requests and stops
 * the loading dialog, which a subclass creates itself.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.library.controls.LoadingDialog;
import com.mirevo.wp.api.HttpRequestHelper;
import com.mirevo.wp.api.HttpRequestListener;

/**
 * A screen with the app's title bar (back, title, loading icon, search, right button) above the
 * subclass's layout, and a request helper whose replies come to this activity.
 */
public class BaseActivity2 extends Activity implements HttpRequestListener {
    /**
     * Null unless a subclass creates it; hideDialog checks for that.
     */
    protected LoadingDialog mLoadingDialog;
    protected HttpRequestHelper mRequestHelper = new HttpRequestHelper();

    private TextView mTvTitle;
    private Button mBtnRight;
    private ImageView mIconLoading;
    /**
     * Holds a title set before setContentView, so the bar can show it once its text view exists.
     */
    private CharSequence mTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android takes window features only before content is added, so this must run before the
        // subclass's setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The custom title layout can be set only after the content, and the title bar views below
        // exist only from here on, so setRightText, showRight and showProgress need setContentView
        // to have run.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
        mTvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
        mTvTitle.setText(mTitle);
        mBtnRight = (Button) findViewById(R.id.titlebar_btnRight);
        mIconLoading = (ImageView) findViewById(R.id.titlebar_icon_loading);
        Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(v);
            }
        });
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick(v);
            }
        });
        Button btnSearch = (Button) findViewById(R.id.titlebar_btnRightmore);
        btnSearch.setText("搜索");
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick(v);
            }
        });
        // the search button shows only on screens that handle it
        btnSearch.setVisibility(handlesSearch() ? View.VISIBLE : View.GONE);
    }

    /**
     * getMethod returns the most derived public declaration, so its declaring class differs from
     * BaseActivity2 exactly when a subclass, at any depth, overrides onSearchClick.
     */
    private boolean handlesSearch() {
        try {
            return getClass().getMethod("onSearchClick", View.class).getDeclaringClass() != BaseActivity2.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public void setTitle(String title) {
        mTitle = title;
        super.setTitle(title);
        // Null before setContentView; the stored mTitle is applied there instead.
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }

    public void setRightText(String text) {
        mBtnRight.setText(text);
    }

    public void showRight(boolean show) {
        mBtnRight.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the turning loading icon of the title bar. */
    public void showProgress(boolean show) {
        if (show) {
            mIconLoading.setImageResource(R.drawable.loading_mini);
            mIconLoading.setVisibility(View.VISIBLE);
            mIconLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading));
        } else {
            mIconLoading.clearAnimation();
            mIconLoading.setVisibility(View.GONE);
        }
    }

    public void hideDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.stop();
        }
    }

    public void onBackClick(View v) {
        finish();
    }

    /** The title bar's right button; subclasses that show it act here. */
    public void onRightClick(View v) {
    }

    /** The title bar's search button; it is shown when a subclass overrides this. */
    public void onSearchClick(View v) {
    }

    @Override
    public void onRequestStart(String method) {
    }

    @Override
    public void onRequestSuccess(String method, Object object) {
    }

    @Override
    public void onRequestFail(String method, int statusCode, String msg) {
        // Default failure handling shows the server's message as a short toast; a subclass that
        // overrides this can call super to keep it.
        ViewHub.showShortToast(this, msg);
    }

    @Override
    public void onRequestExp(String method, String msg) {
        ViewHub.showShortToast(this, msg);
    }

    @Override
    protected void onDestroy() {
        mRequestHelper.cancelRequests();
        hideDialog();
        super.onDestroy();
    }
}
