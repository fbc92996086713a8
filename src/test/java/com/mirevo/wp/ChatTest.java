/*
 * Tests the chat flow that starts from the main tab screen, with the backend and the chat library
 * both running inside the test process. setUp creates two users, signs in to chat once as me so
 * that bob becomes a contact, then logs in through the launcher and waits until the app's own chat
 * sign-in has loaded that contact. Messages from bob are injected through
 * EMChatServer.receiveMessage and delivered by idling the main looper. The first test follows
 * incoming messages through the tab badge, the notification, the conversation list, the chat
 * screen and sending a reply. The second opens chats from a user card, an item's details page and
 * the My items list. tearDown logs out of chat, because the chat manager is a singleton shared by
 * every test.
 */
package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.mirevo.wp.LoginTest.nextStarted;
import static com.mirevo.wp.LoginTest.openMain;
import static com.mirevo.wp.TestSupport.png;
import static com.mirevo.wp.TestSupport.waitFor;
import static com.mirevo.wp.TestSupport.waitForPicture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMMessage;
import com.mirevo.stub.backend.BackendServer;
import com.mirevo.wp.api.BuyOnlineAPI;
import com.mirevo.wp.im.ChatActivity;
import com.mirevo.wp.im.ChatMainActivity;
import com.mirevo.wp.model.PublicData;
import com.mirevo.wp.model.Share2WPItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Chat from the main screen: the tab badge, the chat tab's conversations, a chat, notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.RealTabActivity.class,
        TabShadows.TabContents.class})
public class ChatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    // This is the same process-wide instance the app uses, so reading it shows the app's unread
    // counts and connection.
    private final EMChatManager chat = EMChatManager.getInstance();
    private BackendServer server;
    private MainActivity main;
    // me and bob hold the backend user ids as strings, the form used as chat account names and as
    // userId extras.
    private String me;
    private String bob;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        // Clears any cookie left by an earlier test, so the login starts with no session.
        PublicData.setCookie(null, "");
        me = String.valueOf(server.addUser("13800000003", "pw"));
        bob = String.valueOf(server.addUser("13700000003", "x"));
        // bob is a chat contact of mine, so the app knows his nick once it signs in to chat
        LoginTest.chatAs(me, bob).logout();
        main = openMain("13800000003", "pw");
        waitFor(() -> BWApplication.getInstance().getContactList().containsKey(bob));   // signed in to chat
    }

    @After
    public void tearDown() {
        // Logging out keeps this user's chat session from carrying over into the next test.
        chat.logout();
        server.stop();
    }

    private void fromBob(String text) {
        EMChatServer.receiveMessage(ctx, bob, text);
        shadowOf(Looper.getMainLooper()).idle();   // Robolectric runs one ordered broadcast per receiver at a time
    }

    private static int count(ListView list) {
        // Counts adapter rows rather than laid-out child views, so the count is right even without
        // a layout pass.
        return list.getAdapter().getCount();
    }

    @Test
    public void incomingMessagesShowOnTheTabAndInTheChat() throws Exception {
        // Tab index 2 is the chat tab, and its tab_new view is the unread badge.
        TextView badge = (TextView) main.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tab_new);
        fromBob("hi");
        fromBob("在吗");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Two messages from bob that have not been read give a badge count of 2.
        assertEquals("2", badge.getText().toString());

        // the notification tells who wrote, and opens that chat
        List<Notification> notes = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The last notification posted is the one for the most recent message.
        Notification note = notes.get(notes.size() - 1);
        assertEquals(ctx.getString(R.string.chat_notify_text, "13700000003"), shadowOf(note).getContentText().toString());
        Intent fromNote = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), fromNote.getComponent().getClassName());
        assertEquals(bob, fromNote.getStringExtra("userId"));

        main.getTabHost().setCurrentTabByTag(MainActivity.TAG_CHAT);
        ChatMainActivity tab = (ChatMainActivity) main.getLocalActivityManager().getCurrentActivity();
        ListView conversations = (ListView) tab.findViewById(R.id.chat_list);
        // Both messages come from the same sender, so they make up a single conversation row.
        assertEquals(1, count(conversations));
        // Passing a null convertView makes the adapter inflate a fresh row, so the row can be read
        // without the list laying itself out.
        View row = conversations.getAdapter().getView(0, null, conversations);
        assertEquals("13700000003", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("在吗", ((TextView) row.findViewById(R.id.message)).getText().toString());
        // The row shows the last message text together with the count of 2 unread messages.
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());

        conversations.performItemClick(row, 0, 0);
        Intent open = nextStarted(tab);
        assertEquals(bob, open.getStringExtra("userId"));
        // The conversation row hands over bob's id along with chatType 1.
        assertEquals(1, open.getIntExtra("chatType", 0));
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView messages = (ListView) screen.findViewById(R.id.chat_list);
        assertEquals(2, count(messages));
        assertEquals(View.GONE, badge.getVisibility());   // opening the chat read them

        EditText input = (EditText) screen.findViewById(R.id.et_sendmessage);
        // The text is trimmed before it is sent, and text that is only spaces sends nothing. So
        // the two clicks add one row, not two, taking the list from 2 to 3.
        input.setText("  hello bob ");
        screen.findViewById(R.id.btn_send).performClick();
        input.setText("   ");
        screen.findViewById(R.id.btn_send).performClick();   // blank text is not sent
        assertEquals(3, count(messages));
        // Row index 2 is the newest row, the message just sent, stored without its surrounding
        // spaces.
        assertEquals("hello bob", ((EMMessage) messages.getAdapter().getItem(2)).getText());

        // while the chat is open its new messages are read at once
        fromBob("ok");
        // bob's reply appears straight away as a fourth row, and the total unread count stays at
        // 0.
        assertEquals(4, count(messages));
        assertEquals(0, chat.getUnreadMsgsCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void userCardAndItemDetailsOpenTheChat() throws Exception {
        // a card whose profile fails to load still sends a message
        Intent unknown = new Intent(ctx, UserInfoActivity.class).putExtra(UserInfoActivity.EXTRA_USER_ID, 999999);
        // User id 999999 is never created on the server, so loading the profile fails with the
        // not-found toast.
        UserInfoActivity none = Robolectric.buildActivity(UserInfoActivity.class, unknown).setup().get();
        // The profile loads in the background, so the test polls for the toast.
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        none.findViewById(R.id.btn_send_msg).performClick();
        // Even with no profile loaded, the chat intent carries the id from the card's extra, as a
        // string.
        assertEquals("999999", nextStarted(none).getStringExtra("userId"));

        Intent card = new Intent(ctx, UserInfoActivity.class).putExtra(UserInfoActivity.EXTRA_USER_ID, Integer.parseInt(bob));
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, card).setup().get();
        TextView name = (TextView) user.findViewById(R.id.tv_user_name);
        // Waiting for the name ensures the profile has loaded before the click, so the chat intent
        // can also carry the nick.
        waitFor(() -> "13700000003".equals(name.getText().toString()));
        user.findViewById(R.id.btn_send_msg).performClick();
        Intent open = nextStarted(user);
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bob, open.getStringExtra("userId"));
        assertEquals("13700000003", open.getStringExtra("nick"));
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals("13700000003", ((TextView) screen.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        // A chat opened from a user card has no item banner.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_chat_item_view).getVisibility());

        // 咨询 on bob's item: the chat shows the item's picture and text above the messages
        int item = server.addItem(Integer.parseInt(bob), "纯棉T恤", 35, 59);
        // The same 7 is passed to waitForPicture later for both chat screens, which ties the
        // picture shown there to this one.
        server.addItemPicture(item, png(7, 3));
        Intent details = new Intent(ctx, ItemDetailsActivity.class).putExtra(ItemDetailsActivity.EXTRA_ID, item);
        ItemDetailsActivity d = Robolectric.buildActivity(ItemDetailsActivity.class, details).setup().get();
        // The shop name shows bob's phone because his shop has no name set at this point. Both
        // fields must be filled before the ask button is pressed.
        waitFor(() -> "纯棉T恤".equals(((TextView) d.findViewById(R.id.tv_item_title)).getText().toString())
                && "13700000003".equals(((TextView) d.findViewById(R.id.tv_shop_name)).getText().toString()));
        d.findViewById(R.id.tv_weixun).performClick();
        Intent ask = nextStarted(d);
        assertEquals(bob, ask.getStringExtra("userId"));
        // Asking about an item starts the chat without an applyStatus extra, unlike other ways
        // into a chat.
        assertFalse(ask.hasExtra("applyStatus"));
        ChatActivity about = Robolectric.buildActivity(ChatActivity.class, ask).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.tv_chat_item_view).getVisibility());
        assertEquals("纯棉T恤", ((TextView) about.findViewById(R.id.tv_chat_item_intro)).getText().toString());
        waitForPicture((ImageView) about.findViewById(R.id.tv_chat_item_img), 7);

        // as bob's agent I forward it; 咨询 on its row in My items hands over its id alone,
        // and the card loads bob's item by that id
        server.setShop(Integer.parseInt(bob), "好货供应", "13711112222", null, null);
        server.addAgent(Integer.parseInt(bob), Integer.parseInt(me), 0);
        // The ids and prices are passed as strings. This share puts bob's item into my own list at
        // an agent price of 40, which is what My items loads next.
        Share2WPItem share = new Share2WPItem(String.valueOf(item), bob, "纯棉T恤", "35", "59");
        share.agentPrice = "40";
        share.mGroupIds = "";
        BuyOnlineAPI.shareToWP(ctx, share);
        main.getTabWidget().getChildTabViewAt(1).performClick(); // 微铺 → 我的商品
        WPManageActivity host = (WPManageActivity) main.getLocalActivityManager().getCurrentActivity();
        ((GridView) host.findViewById(R.id.gv_manage)).performItemClick(null, 0, 0);
        MyItemsActivity items = MyShopTest.follow(host, MyItemsActivity.class);
        ListView list = MyShopTest.myItemsList(items);
        // The shared item loads in the background, and exactly one row is expected.
        waitFor(() -> MyShopTest.wrapped(list).getCount() == 1);
        MyShopTest.wrapped(list).getView(0, null, list).findViewById(R.id.btn_popup).performClick();
        MyShopTest.clickMenuItem(0); // 咨询
        // This chat is opened from My items, where the intent carries only the item id.
        ChatActivity forwarded = MyShopTest.follow(items, ChatActivity.class);
        TextView intro = (TextView) forwarded.findViewById(R.id.tv_chat_item_intro);
        // The item's text and picture arrive only after the chat screen loads the item by its id,
        // so both are waited for.
        waitFor(() -> "纯棉T恤".equals(intro.getText().toString()));
        waitForPicture((ImageView) forwarded.findViewById(R.id.tv_chat_item_img), 7);
    }
}
