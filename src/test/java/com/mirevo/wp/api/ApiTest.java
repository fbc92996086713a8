/*
 * Runs the app's API layer under Robolectric against a BackendServer that is started fresh for
 * each test and stopped afterwards. setUp empties the stored cookie and registers two accounts,
 * keeping the first one's id so that items can be added under it. The tests check three things.
 * AccountAPI login stores a session cookie, which PublicData hands back and getUserInfo accepts. A
 * rejected login surfaces the server's message. HttpRequestHelper's asynchronous requests end in
 * exactly one HttpRequestListener callback, which the tests poll for with TestSupport.waitFor.
 */
package com.mirevo.wp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.TestSupport;
import com.mirevo.wp.model.GoodBaseInfo;
import com.mirevo.wp.model.PublicData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private BackendServer server;
    private Context ctx;
    /**
     * Id returned by addUser for the first account, used as the owner of items added in
     * asyncRequestConvertsTheReply.
     */
    private int supplierId;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // Each test starts with no session, which the 401 test and the empty-cookie check after a
        // failed login depend on.
        PublicData.setCookie(ctx, "");
        // The second argument is the password: the tests log in as "13900000002" with "secret".
        supplierId = server.addUser("13900000001", "supplier");
        server.addUser("13900000002", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginStoresTheSessionCookie() throws Exception {
        AccountAPI.getInstance().userLogin("13900000002", "secret");
        // The cookie is written through ctx but read back here with a null context.
        assertTrue(PublicData.getCookie(null).startsWith("wpsid="));
        // Passing the stored cookie back proves that the session the server created names the
        // account that logged in.
        assertEquals("13900000002", AccountAPI.getInstance().getUserInfo(PublicData.getCookie(null)).getUserName());
    }

    @Test
    public void wrongPasswordThrowsTheServerMessage() throws Exception {
        try {
            AccountAPI.getInstance().userLogin("13900000002", "wrong");
            // fail() throws an AssertionError, which is not an Exception, so the catch below does
            // not swallow it.
            fail();
        } catch (Exception e) {
            // The exact text the backend's account/login route throws for an unknown account or a
            // wrong password.
            assertEquals("用户名或密码错误", e.getMessage());
        }
        assertEquals("", PublicData.getCookie(null));
    }

    @Test
    public void asyncRequestConvertsTheReply() throws Exception {
        // The two variant strings are colour/size pairs, giving colours 红, 蓝 and sizes M, L as
        // asserted below.
        int itemId = server.addItem(supplierId, "连衣裙", 50, 80, "红/M", "蓝/L");
        AccountAPI.getInstance().userLogin("13900000002", "secret");
        Listener listener = new Listener();
        // getRequest names the endpoint and listener, addParam adds the item id, setConvert2Class
        // picks the type that the reply is converted into, and doPost sends it asynchronously.
        new HttpRequestHelper().getRequest(ctx, "shop/agent/getitembaseinfo", listener)
                .addParam("id", itemId + "").setConvert2Class(GoodBaseInfo.class).doPost();
        // Either callback ends the wait, so a failed request stops the polling instead of waiting
        // for a result that never comes.
        TestSupport.waitFor(() -> listener.result != null || listener.failure != null);
        GoodBaseInfo info = (GoodBaseInfo) listener.result;
        assertEquals("连衣裙", info.getName());
        assertEquals(Arrays.asList("红", "蓝"), info.getColors());
        assertEquals(Arrays.asList("M", "L"), info.getSizes());
    }

    @Test
    public void asyncRequestWithoutLoginFails() throws Exception {
        Listener listener = new Listener();
        // No login has happened, so the request goes out with the empty cookie that setUp stored.
        new HttpRequestHelper().getRequest(ctx, "shop/agent/getapplyusercount", listener).doPost();
        TestSupport.waitFor(() -> listener.result != null || listener.failure != null);
        // Only onRequestFail sets code, so 401 here also proves that the failure came through that
        // path and not onRequestExp.
        assertEquals(401, listener.code);
        assertTrue(listener.failure.startsWith("401"));
    }

    /**
     * Records what the callbacks deliver: result only on success, failure on either failure path,
     * and code only from onRequestFail, so it stays 0 after an exception.
     */
    private static class Listener implements HttpRequestListener {
        Object result;
        String failure;
        int code;

        @Override
        public void onRequestStart(String method) {
        }

        @Override
        public void onRequestSuccess(String method, Object object) {
            result = object;
        }

        @Override
        public void onRequestFail(String method, int statusCode, String msg) {
            code = statusCode;
            failure = msg;
        }

        @Override
        public void onRequestExp(String method, String msg) {
            failure = msg;
        }
    }
}
