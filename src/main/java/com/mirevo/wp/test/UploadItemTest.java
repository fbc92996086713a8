/*
 * Instrumentation test that calls UserInfoProvider.getSafeQuestions with the test context and the
 * user id SpManager returns for it. The test passes only if the call does not throw, and the
 * returned value is not checked. setUp and tearDown log start and end around each test.
 */
package com.mirevo.wp.test;

import android.content.Context;
import android.test.AndroidTestCase;
import android.util.Log;

import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.provider.UserInfoProvider;

public class UploadItemTest extends AndroidTestCase {
    private static final String TAG = "UploadItemTest";

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        Log.d(TAG,"start");
    }

    /**
     * Any Exception from the call is printed and fails the test.
     */
    public void testSafeQuestion(){
        Context context = getContext();
        try {
            UserInfoProvider.getSafeQuestions(context, SpManager.getUserId(context));
        } catch (Exception e) {
            e.printStackTrace();
            fail(e.toString());
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        Log.d(TAG,"end");
    }
}
