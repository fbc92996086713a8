package com.mirevo.wp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMMessage;
import com.mirevo.wp.im.ChatActivity;
import com.mirevo.wp.im.ChatMainActivity;
import com.mirevo.wp.im.MyNewMessageBroadcastReceiver;
import com.mirevo.wp.im.MyUnsetMsgCountBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat: sending in a conversation, incoming messages, unread counts and the tab badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final EMChatManager chat = EMChatManager.getInstance();

    @After
    public void tearDown() {
        chat.logout();
    }

    /** Makes the accounts (password "pw") and signs in as the first. */
    private void signIn(String me, String... others) throws Exception {
        for (String u : others) {
            chat.createAccountOnServer(u, "pw");
        }
        chat.createAccountOnServer(me, "pw");
        final boolean[] ok = new boolean[1];
        chat.login(me, "pw", new EMCallBack() {
            public void onSuccess() { ok[0] = true; }
            public void onError(int code, String message) { }
            public void onProgress(int progress, String status) { }
        });
        assertTrue(ok[0]);
        chat.loadAllConversations();
    }

    private Intent chatWith(String user, String nick) {
        return new Intent(ctx, ChatActivity.class).putExtra("userId", user).putExtra("nick", nick).putExtra("chatType", 1);
    }

    @Test
    public void sentMessageShowsAndReachesTheOtherUserUnread() throws Exception {
        signIn("alice1", "bob1");
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, chatWith("bob1", "Bob")).setup().get();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.titlebar_tvTitle)).getText().toString());
        EditText input = (EditText) screen.findViewById(R.id.et_sendmessage);
        input.setText("  hello bob ");
        screen.findViewById(R.id.btn_send).performClick();
        input.setText("   ");
        screen.findViewById(R.id.btn_send).performClick();   // blank text is not sent

        ListView list = (ListView) screen.findViewById(R.id.chat_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hello bob", ((EMMessage) list.getAdapter().getItem(0)).getText());

        chat.logout();
        signIn("bob1");
        assertEquals(1, chat.getConversation("alice1").getUnreadMsgCount());
        assertEquals("hello bob", chat.getConversation("alice1").getLastMessage().getText());
    }

    @Test
    public void incomingMessagesCountUnreadUntilTheChatIsOpened() throws Exception {
        signIn("carol2");
        TextView badge = new TextView(ctx);
        ctx.registerReceiver(new MyUnsetMsgCountBroadcastReceiver(badge), new IntentFilter(ChatMainActivity.UNSET));
        ctx.registerReceiver(new MyNewMessageBroadcastReceiver(), new IntentFilter(chat.getNewMessageBroadcastAction()));
        ChatMainActivity tab = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        ListView list = (ListView) tab.findViewById(R.id.chat_list);
        assertEquals(0, list.getAdapter().getCount());

        EMChatServer.receiveMessage(ctx, "dave2", "hi");
        shadowOf(Looper.getMainLooper()).idle();   // Robolectric runs one ordered broadcast per receiver at a time
        EMChatServer.receiveMessage(ctx, "dave2", "are you there?");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("are you there?", ((TextView) row.findViewById(R.id.message)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());

        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, chatWith("dave2", "Dave")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) screen.findViewById(R.id.chat_list)).getAdapter().getCount());
        assertEquals(0, chat.getUnreadMsgsCount());
        assertEquals(View.GONE, badge.getVisibility());

        // while the chat is open, its new messages are read at once
        EMChatServer.receiveMessage(ctx, "dave2", "ok");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((ListView) screen.findViewById(R.id.chat_list)).getAdapter().getCount());
        assertEquals(0, chat.getUnreadMsgsCount());
    }
}
