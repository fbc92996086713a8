/*
 * Wraps the account endpoints of the shop server. Every method is one HttpRequestHelper.post call,
 * run on the calling thread, that throws on network or server failure. Calls that return data
 * parse the reply's Data with the shared Gson, and the others ignore it. Some methods take the
 * cookie directly and others read it from PublicData through a Context, and both instance methods
 * reached through getInstance and static methods are used.
 */
package com.mirevo.wp.api;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.mirevo.wp.common.SpManager;
import com.mirevo.wp.model.MyDataStatisticsModel;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.UserInfo;
import com.mirevo.wp.model.UserModel;

import java.util.List;

/** Account calls: login, register, passwords, user information. */
public class AccountAPI {
    private static AccountAPI sInstance;

    /**
     * synchronized so two threads calling at once still end up with one shared instance.
     */
    public static synchronized AccountAPI getInstance() {
        if (sInstance == null) {
            sInstance = new AccountAPI();
        }
        return sInstance;
    }

    /** Logs in; the session cookie the server sets is kept by HttpRequestHelper. */
    public void userLogin(String account, String pwd) throws Exception {
        // A null cookie sends no Cookie header; post stores the name=value part of any Set-Cookie
        // reply through PublicData.
        HttpRequestHelper.post("account/login", null, "account", account, "password", pwd);
    }

    /** Registers a new user (login name = phone) together with the user's shop. */
    public void userReg(String phone, String password) throws Exception {
        HttpRequestHelper.post("account/register", null, "phone", phone, "password", password);
    }

    /** Asks the server to send a password-reset key to the phone. */
    public void getSmsKey(String phone) throws Exception {
        HttpRequestHelper.post("account/getsmskey", null, "phone", phone);
    }

    /**
     * No cookie is sent; the phone and SMS key go as plain form fields.
     */
    public void resetPassword(String phone, String smsKey, String newPassword) throws Exception {
        HttpRequestHelper.post("account/resetpassword", null, "phone", phone, "smskey", smsKey,
                "password", newPassword);
    }

    public void changePassword(String cookie, String oldPassword, String newPassword) throws Exception {
        HttpRequestHelper.post("account/changepassword", cookie, "oldPassword", oldPassword,
                "newPassword", newPassword);
    }

    /** The logged-in user. */
    public UserModel getUserInfo(String cookie) throws Exception {
        // A null Data gives null rather than a UserModel.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("account/getuserinfo", cookie),
                UserModel.class);
    }

    /** Users by ids, ids separated by commas. */
    public List<UserModel> getUserInfoByUserIds(String cookie, String userIds) throws Exception {
        // The anonymous TypeToken subclass keeps the element type, so Gson builds UserModel
        // objects instead of generic maps.
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("account/getuserinfobyids", cookie, "ids", userIds),
                new TypeToken<List<UserModel>>() {
                }.getType());
    }

    /** Whether the user has a chat account registered by the server. */
    public static boolean IsRegIMUser(String cookie, String userId) throws Exception {
        // Data is read directly as a boolean.
        return HttpRequestHelper.post("account/isregimuser", cookie, "userId", userId).getAsBoolean();
    }

    /** Loads the settings of my shop and keeps them in SpManager. */
    public static void getMyShopBaseConfig(String cookie, Context ctx) throws Exception {
        // Gson fills fields by their exact names, so only the JSON key IsJoinMicroSources is read,
        // and a missing key leaves false.
        MyShopBaseConfig config = HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("shop/getbaseconfig", cookie), MyShopBaseConfig.class);
        SpManager.setJoinMicroSources(ctx, config.IsJoinMicroSources);
    }

    private static class MyShopBaseConfig {
        boolean IsJoinMicroSources;
    }

    /** Another user as their home page shows them, seen by the logged-in user. */
    public static UserInfo getUserInfo(Context ctx, int userId) throws Exception {
        // Unlike the instance getUserInfo, this static one reads the cookie from the Context and
        // looks up another user by id.
        return HttpRequestHelper.GSON.fromJson(HttpRequestHelper.post("account/getuserhome",
                PublicData.getCookie(ctx), "userId", userId), UserInfo.class);
    }

    /** Saves my note about another user. */
    public static void setUserDesc(Context ctx, int userId, String desc) throws Exception {
        HttpRequestHelper.post("account/setuserdesc", PublicData.getCookie(ctx), "userId", userId,
                "desc", desc);
    }

    public static void uploadErrorLog(Context ctx, String log) throws Exception {
        HttpRequestHelper.post("account/uploaderrorlog", PublicData.getCookie(ctx), "log", log);
    }

    public static void addSuggest(Context ctx, String content) throws Exception {
        HttpRequestHelper.post("account/addsuggest", PublicData.getCookie(ctx), "content", content);
    }

    /** Counts of my items, suppliers, agents and fans, with the newest applicant and fan. */
    public static MyDataStatisticsModel getMyDataStatistics(String cookie) throws Exception {
        return HttpRequestHelper.GSON.fromJson(
                HttpRequestHelper.post("account/getmydatastatistics", cookie),
                MyDataStatisticsModel.class);
    }
}
