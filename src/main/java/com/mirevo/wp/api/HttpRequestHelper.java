/*
 * Talks to the shop server in two ways. post builds a URL-encoded form from name, value pairs,
 * sends it with the stored cookie, keeps any new session cookie and checks the JSON envelope. It
 * throws ServerException when Result is not true and otherwise returns Data. HttpRequest wraps
 * post for asynchronous use: doPost runs it on a small thread pool, converts Data by class, token
 * or to text, and reports to the listener on the main thread. The owning helper keeps pending
 * requests so cancelRequests can silence them.
 */
package com.mirevo.wp.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.model.PublicData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the shop server: POST {base}{method} with form parameters; the reply is
 * {"Result":bool,"Code":int,"Message":text,"Data":any}.
 */
public class HttpRequestHelper {
    public static final Gson GSON = new Gson();
    /**
     * At most three asynchronous requests run at once; the rest wait in the executor's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Per helper instance; holds requests from getRequest until they are delivered or canceled.
     */
    private final List<HttpRequest> mRequests = new ArrayList<HttpRequest>();

    /** The server address: the system property wp.api.base, by default this machine. */
    public static String getBaseUrl() {
        String base = System.getProperty("wp.api.base", "http://127.0.0.1:8080/");
        return base.endsWith("/") ? base : base + "/";
    }

    public HttpRequest getRequest(Context context, String method, HttpRequestListener listener) {
        // Registered here so cancelRequests can reach it; deliver removes it again.
        HttpRequest request = new HttpRequest(context, method, listener);
        synchronized (mRequests) {
            mRequests.add(request);
        }
        return request;
    }

    /** Drops the replies of every request made here that has not answered yet. */
    public void cancelRequests() {
        synchronized (mRequests) {
            for (HttpRequest r : mRequests) {
                // Only the reply is dropped; a request already running still reaches the server.
                r.mCanceled = true;
            }
            mRequests.clear();
        }
    }

    /** A server error: the server's code and message. */
    public static class ServerException extends Exception {
        public final int code;

        public ServerException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Posts synchronously (off the main thread) and returns the reply's Data.
     * keyValues are name, value pairs; a null value is left out.
     */
    public static JsonElement post(String method, String cookie, Object... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // Reads pairs only, so a trailing key with no value is ignored, and ("a", 1, "b", null)
        // gives "a=1".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            // Name and value both go through String.valueOf and form encoding, so true becomes
            // "true" and a space becomes "+".
            body.append(URLEncoder.encode(String.valueOf(keyValues[i]), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl() + method).openConnection();
        try {
            // 15 seconds to connect and 30 to read; going over throws out of post.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // Only one Set-Cookie value is read, and only its part before the first ';' is stored,
            // so "sid=abc; Path=/" keeps "sid=abc" for later calls.
            String setCookie = conn.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                PublicData.setCookie(null, setCookie.split(";")[0]);
            }
            // From 400 up getInputStream throws, so the error stream is read to still get the
            // server's JSON; a null stream leaves the text empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            String text = bytes.toString("UTF-8");
            JsonObject reply;
            // Text that is not a JSON object becomes a plain Exception that carries only the HTTP
            // status.
            try {
                reply = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Exception("服务器返回错误：" + status);
            }
            if (!reply.has("Result") || !reply.get("Result").getAsBoolean()) {
                // A missing Result also counts as failure: HTTP 200 with
                // {"Result":false,"Message":"x"} and no Code throws ServerException(200, "x"), and
                // with no Message the text is "操作失败" (operation failed).
                int code = reply.has("Code") ? reply.get("Code").getAsInt() : status;
                String msg = reply.has("Message") ? reply.get("Message").getAsString() : "操作失败";
                throw new ServerException(code, msg);
            }
            JsonElement data = reply.get("Data");
            // A missing Data becomes JsonNull, so post never returns null.
            return data == null ? JsonNull.INSTANCE : data;
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect();
        }
    }

    /** One asynchronous request; its listener hears of it on the main thread. */
    public class HttpRequest {
        private final Context mContext;
        private final String mMethod;
        private final HttpRequestListener mListener;
        private final List<Object> mParams = new ArrayList<Object>();
        private Class<?> mClass;
        private TypeToken<?> mToken;
        /**
         * volatile because cancelRequests and deliver may run on different threads.
         */
        volatile boolean mCanceled;

        HttpRequest(Context context, String method, HttpRequestListener listener) {
            mContext = context;
            mMethod = method;
            mListener = listener;
        }

        /**
         * Kept in order as name, value pairs for post; a null value is dropped there.
         */
        public HttpRequest addParam(String key, String value) {
            mParams.add(key);
            mParams.add(value);
            return this;
        }

        public HttpRequest setConvert2Class(Class<?> cls) {
            mClass = cls;
            return this;
        }

        public HttpRequest setConvert2Token(TypeToken<?> token) {
            mToken = token;
            return this;
        }

        public void doPost() {
            // onRequestStart runs at once on the calling thread, before the request is queued.
            if (mListener != null) {
                mListener.onRequestStart(mMethod);
            }
            // The cookie is read now, on the calling thread, not when the worker runs.
            final String cookie = PublicData.getCookie(mContext);
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Object result = null;
                    int code = 0;
                    String error = null;
                    boolean failed = false;
                    try {
                        JsonElement data = post(mMethod, cookie, mParams.toArray());
                        // A class wins over a token; with neither, a primitive Data becomes its
                        // string, other Data its JSON text, and JsonNull leaves null.
                        if (mClass != null) {
                            result = GSON.fromJson(data, mClass);
                        } else if (mToken != null) {
                            result = GSON.fromJson(data, mToken.getType());
                        } else if (!data.isJsonNull()) {
                            result = data.isJsonPrimitive() ? data.getAsString() : data.toString();
                        }
                    } catch (ServerException e) {
                        // Only server-reported failures set failed; network, parse and Gson
                        // conversion errors fall to the next catch and reach onRequestExp.
                        failed = true;
                        code = e.code;
                        error = e.getMessage();
                    } catch (Exception e) {
                        // Some exceptions carry no message, so toString at least names the
                        // exception class.
                        error = e.getMessage() == null ? e.toString() : e.getMessage();
                    }
                    deliver(result, failed, code, error);
                }
            });
        }

        private void deliver(final Object result, final boolean failed, final int code, final String error) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRequests) {
                        // Removed before the cancel check, so a finished request never stays in
                        // the list.
                        mRequests.remove(HttpRequest.this);
                    }
                    if (mCanceled || mListener == null) {
                        return;
                    }
                    // Server failure is checked first, then any other error, and only then success
                    // with the converted result.
                    if (failed) {
                        mListener.onRequestFail(mMethod, code, error);
                    } else if (error != null) {
                        mListener.onRequestExp(mMethod, error);
                    } else {
                        mListener.onRequestSuccess(mMethod, result);
                    }
                }
            });
        }
    }
}
