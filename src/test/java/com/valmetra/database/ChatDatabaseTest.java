/*
 * Checks that incoming messages from two senders group into one recent-chat entry per sender. Each
 * entry carries that sender's latest message and unread count, and marking one sender's messages
 * read lowers the total unread count. Each sender is saved before their messages are inserted.
 */
package com.valmetra.database;

import static org.junit.Assert.assertEquals;

import com.valmetra.MyApplication;
import com.valmetra.model.ChatMessage.MessageStatus;
import com.valmetra.model.MessageEnvelope;
import com.valmetra.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    private static User user(int uid, String nickname) {
        User user = new User();
        user.uid = uid;
        user.nickname = nickname;
        return user;
    }

    @Test
    public void incomingMessagesFromTwoUsersListAsRecentChatsWithUnreadCounts() {
        ChatDatabase db = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
        User ann = user(11, "Ann");
        User bob = user(12, "Bob");
        // The unread status is stored as the ordinal of the enum value.
        int unread = MessageStatus.MessageStatus_Unread.ordinal();
        db.saveUser(ann);
        db.insertMessage(ann, 0, false, "hi", unread);
        db.insertMessage(ann, 0, false, "are you there?", unread);
        db.saveUser(bob);
        db.insertMessage(bob, 1, false, "http://host/photo.jpg", unread);

        ArrayList<MessageEnvelope> chats = db.loadRecentChats(false);

        // Entries are keyed by nickname so the checks do not depend on the order loadRecentChats
        // returns.
        Map<String, MessageEnvelope> byName = new HashMap<>();
        for (MessageEnvelope chat : chats) {
            byName.put(chat.message.user.nickname, chat);
        }
        assertEquals(2, chats.size());
        assertEquals(2, byName.get("Ann").unreadCount);
        assertEquals("are you there?", byName.get("Ann").message.content);
        assertEquals(1, byName.get("Bob").unreadCount);
        assertEquals(1, byName.get("Bob").message.type);
        // The total unread count is 2 + 1 = 3. Marking the first sender's messages read leaves
        // only the second sender's 1.
        assertEquals(3, db.getUnreadCount());

        db.markMessagesRead(ann);
        assertEquals(1, db.getUnreadCount());
    }
}
