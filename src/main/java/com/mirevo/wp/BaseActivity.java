package com.mirevo.wp;

import android.app.Activity;

/**
 * Base of the plain screens (MeActivity, ShopLogoActivity, ItemCatActivity). It sets no
 * content and no window feature, so a subclass may still request one (custom title) itself.
 */
public class BaseActivity extends Activity {
}
