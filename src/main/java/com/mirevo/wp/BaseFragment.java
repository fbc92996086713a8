/*
 * Gives a support Fragment empty HttpRequestListener callbacks, so it can be passed as a request's
 * listener and a subclass overrides only the replies it handles.
 */
package com.mirevo.wp;

import android.support.v4.app.Fragment;

import com.mirevo.wp.api.HttpRequestListener;

/** A support Fragment that can be the listener of its own requests; subclasses override what they handle. */
public class BaseFragment extends Fragment implements HttpRequestListener {

    @Override
    public void onRequestStart(String method) {
    }

    @Override
    public void onRequestSuccess(String method, Object object) {
    }

    @Override
    public void onRequestFail(String method, int statusCode, String msg) {
    }

    @Override
    public void onRequestExp(String method, String msg) {
    }
}
