/*
 * Shows no screen of its own: it acts on the intent's type and then finishes in every case.
 */
package com.mirevo.wp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mirevo.wp.LoginActivity;

/** Entry point by type; LOGIN (after a logout) opens the login screen as a new task. */
public class WXEntryActivity extends Activity {
    public static final String EXTRA_TYPE = "EXTRA_TYPE";

    public enum Type {
        LOGIN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enum constants keep their identity through the Serializable extra, so == works here; a
        // missing or other type just finishes.
        if (getIntent().getSerializableExtra(EXTRA_TYPE) == Type.LOGIN) {
            Intent intent = new Intent(this, LoginActivity.class);
            // the screens of the old session go with it
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
