/*
 * Lets a caller follow an asynchronous request; every callback names the request's method, a
 * failure carries a status code and message, and an exception carries only a message.
 */
package com.mirevo.wp.api;

/** Callbacks of an asynchronous request, all on the main thread. */
public interface HttpRequestListener {
    void onRequestStart(String method);

    void onRequestSuccess(String method, Object object);

    void onRequestFail(String method, int statusCode, String msg);

    void onRequestExp(String method, String msg);
}
