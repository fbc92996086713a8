/*
 * Process-wide setup and shared state. onCreate stores the instance for getInstance, listens for
 * connectivity changes, sets the error-log folder and starts the image loader. It also wraps the
 * default uncaught-exception handler, so each crash is appended to a per-day file and then passed
 * on to the previous handler. The two user maps are plain HashMaps that other screens read or
 * replace.
 */
package com.mirevo.wp;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mirevo.wp.broadcast.ConnectionChangeReceiver;
import com.mirevo.wp.common.FileUtils;
import com.mirevo.wp.model.ChatUserModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The application: chat users known to this run, network changes, and the daily error log. */
public class BWApplication extends Application {
    /**
     * Set in onCreate; it stays null until the application object has been created.
     */
    private static BWApplication sInstance;

    /** Chat contacts and everyone with a conversation, keyed by user id. */
    private Map<String, ChatUserModel> mContactList = new HashMap<String, ChatUserModel>();
    private Map<String, ChatUserModel> mConversionList = new HashMap<String, ChatUserModel>();

    public static BWApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // passes the system's network changes on as the app's own action
        registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Set before the crash handler is installed, because writeErrorLog builds its file path
        // from it.
        FileUtils.ERROR_LOG_PATH = new File(getFilesDir(), "log").getPath();
        // ShopLogoActivity shows the logo and background through the image loader
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The earlier handler is captured before being replaced, so it still runs after each crash
        // is logged.
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                writeErrorLog(e);
                // With no earlier handler, the crash is only written to the log.
                if (next != null) {
                    next.uncaughtException(t, e);
                }
            }
        });
    }

    /** Adds the crash to today's log (days in GMT+8, as MeActivity looks them up). */
    private void writeErrorLog(Throwable e) {
        // One file per day named yyyy-MM-dd-log.txt in GMT+8, so the day boundary stays fixed
        // whatever the device's zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Date now = new Date();
        StringWriter text = new StringWriter();
        // Each entry starts with the crash time in the device's zone, followed by the full stack
        // trace.
        text.append(now.toString()).append('\n');
        e.printStackTrace(new PrintWriter(text));
        try {
            FileUtils.appendFile(new File(FileUtils.ERROR_LOG_PATH, day.format(now) + "-log.txt"),
                    text.toString());
        } catch (Exception ignored) {
            // the log is best effort; the crash itself goes on to the next handler
        }
    }

    public Map<String, ChatUserModel> getContactList() {
        return mContactList;
    }

    /**
     * Replaces the map itself; anyone holding the map returned earlier by getContactList keeps the
     * old one.
     */
    public void setContactList(Map<String, ChatUserModel> contactList) {
        mContactList = contactList;
    }

    public Map<String, ChatUserModel> getConversionList() {
        return mConversionList;
    }

    public void setConversionList(Map<String, ChatUserModel> conversionList) {
        mConversionList = conversionList;
    }
}
