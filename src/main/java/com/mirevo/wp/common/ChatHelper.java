/*
 * Starts ChatActivity with the extras set below, and works out the chat users who are not among
 * the given contacts from the chat SDK's conversations.
 */
package com.mirevo.wp.common;

import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.mirevo.wp.im.ChatActivity;
import com.mirevo.wp.model.ShopItemModel;

import java.util.ArrayList;
import java.util.List;

/** Opening a chat and sorting the chat users. */
public class ChatHelper {
    /** chatType of a chat with one user (as the notification click sends it). */
    public static final int CHAT_TYPE_SINGLE = 1;

    /**
     * Opens the chat with a user. item, when not null, is the item the user asks about;
     * applyStatus (the viewer's agent status with that user) is not needed by the chat.
     */
    public static void chat(Context ctx, int userId, String name, ShopItemModel item, int applyStatus) {
        Intent intent = new Intent(ctx, ChatActivity.class);
        // The user id goes as text, e.g. 1024 becomes "1024".
        intent.putExtra("userId", String.valueOf(userId));
        intent.putExtra("nick", name);
        intent.putExtra("chatType", CHAT_TYPE_SINGLE);
        if (item != null) {
            // The item is put only when present, so a chat opened without an item carries no
            // "item" extra at all.
            intent.putExtra("item", item);
        }
        ctx.startActivity(intent);
    }

    /** The users with a conversation who are not among the contacts, i.e. strangers. */
    public static List<String> FiterConversation(List<String> contacts) throws EaseMobException {
        EMChatManager manager = EMChatManager.getInstance();
        // Loaded first so that the conversation map read below includes the stored conversations.
        manager.loadAllConversations();
        List<String> strangers = new ArrayList<String>();
        for (String userName : manager.getAllConversations().keySet()) {
            // A null contact list counts as empty, so every conversation user becomes a stranger;
            // contains scans the list, so n conversations against m contacts take up to n×m
            // comparisons.
            if (contacts == null || !contacts.contains(userName)) {
                strangers.add(userName);
            }
        }
        return strangers;
    }
}
