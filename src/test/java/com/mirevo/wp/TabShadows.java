/*
 * Lets the real TabHost and TabActivity code run under Robolectric, and replaces
 * LocalActivityManager's activity start with one that builds each tab's activity itself.
 * Robolectric gives every LocalActivityManager its own TabContents, so the map of started
 * activities and the current activity belong to that manager. getCurrentActivity returns null
 * until startActivity has run once.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * For MainActivity (a TabActivity) under Robolectric, whose own TabHost/TabActivity shadows keep
 * tab specs only (no indicator views, no tab contents) and which cannot start an activity inside
 * another. Use all four: {@code @Config(shadows = {TabShadows.RealTabHost.class,
 * TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class, TabShadows.TabContents.class})}.
 * The real TabHost and TabActivity then run, and each tab's activity is started on its own and its
 * window shown in the tab content, as LocalActivityManager does.
 */
public final class TabShadows {
    private TabShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class TabContents {
        /**
         * Holds the activities already built, keyed by tab id. An id seen before reuses its
         * activity, and the new intent is not looked at.
         */
        private final Map<String, Activity> mStarted = new HashMap<>();
        private Activity mCurrent;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            mCurrent = mStarted.get(id);
            if (mCurrent == null) {
                // The intent must name a component: its class is loaded by name and must be an
                // Activity, or forName or asSubclass throws.
                Class<? extends Activity> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // resumed but not made visible: its window's views go into the tab content
                mCurrent = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
                mStarted.put(id, mCurrent);
            }
            // Both a new and a reused activity return their window here, so the caller gets the
            // same window each time it starts that tab again.
            return mCurrent.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return mCurrent;
        }
    }
}
