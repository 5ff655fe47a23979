/*
 * Tests how the app handles packets a peer sends over XMPP: messages are stored and notified, some
 * packets are dropped or refused, a control packet marks messages read, a bad login fails, and the
 * message list and conversation screens act on the stored messages. setUp registers "Cai" with sex
 * 0, starts services and opens the peer "Dee"; tearDown closes it. Packets are handled
 * asynchronously, so tests wait on the database through storedFrom or Screens.waitFor before
 * asserting. The screen tests read what the packet handling stored, and the conversation screen
 * sends its replies back to the peer.
 */
package com.valmetra.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;
import com.valmetra.activity.MainActivity;
import com.valmetra.activity.MessageItemActivity;
import com.valmetra.activity.MessageListActivity;
import com.valmetra.model.ChatMessage;
import com.valmetra.model.User;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {

    private MyApplication app;
    private Activity main;
    private XmppPeer peer;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Kept as Activity; the first test checks it is a MainActivity, and later tests tap its
        // views.
        main = Screens.register("Cai", 0);
        Screens.startServices();
        peer = new XmppPeer("Dee", 1);
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    /**
     * Polls until at least count messages from user are stored, then reads the list again; tests
     * index the result in the order the messages were sent.
     */
    private List<ChatMessage> storedFrom(User user, int count) throws Exception {
        Screens.waitFor(() -> app.databaseHelper.getMessagesByUser(user).size() >= count);
        return app.databaseHelper.getMessagesByUser(user);
    }

    /**
     * Text, image and emoticon are stored with types 0, 1 and 2 in send order, each unread; a
     * notification is posted, and the badge shows the count 3.
     */
    @Test
    public void textImageAndEmoticonArriveAreStoredAndNotified() throws Exception {
        assertTrue(main instanceof MainActivity);
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello");
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Image, "http://host/a.jpg");
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Emoticon, "http://host/e.png");

        List<ChatMessage> stored = storedFrom(peer.user, 3);

        assertEquals("hello", stored.get(0).content);
        assertEquals(0, stored.get(0).type);
        assertEquals(1, stored.get(1).type);
        assertEquals(2, stored.get(2).type);
        assertEquals(ChatMessage.MessageStatus.MessageStatus_Unread, stored.get(2).status);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        // The first notification is checked for silence: no sound uri and the DEFAULT_SOUND bit
        // clear in defaults.
        android.app.Notification silent = shadowOf(notifications).getAllNotifications().get(0);
        assertNull(silent.sound);
        assertEquals(0, silent.defaults & android.app.Notification.DEFAULT_SOUND);
        assertEquals("3", ((TextView) main.findViewById(R.id.tvBadge)).getText().toString());
    }

    /**
     * Three packets from the peer are all dropped: a gift outside any call, a text addressed to
     * another uid, and a text sent after the peer was blocked.
     */
    @Test
    public void messagesFromABlockedUserOrForSomeoneElseAreDropped() throws Exception {
        User someoneElse = new User();
        // Adding 1000 keeps this uid different from the app user's, so the packet is addressed
        // elsewhere.
        someoneElse.uid = app.userManager.uid + 1000;
        peer.send(app.userManager, PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift, "a rose");
        peer.send(someoneElse, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "not yours");
        app.databaseHelper.addBlockedUser(peer.user);
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "spam");
        // A second peer's message is sent last and awaited; once it is stored the earlier packets
        // have had time to be handled, so the empty check below is not made too early.
        try (XmppPeer other = new XmppPeer("Eve", 1)) {
            other.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "after");
            storedFrom(other.user, 1);
        }
        assertTrue(app.databaseHelper.getMessagesByUser(peer.user).isEmpty());
    }

    /**
     * A blocked peer's Reject gets no reply within 1500 ms, while its Request is answered Reject
     * with "busy".
     */
    @Test
    public void aBlockedUsersCallIsRefusedButTheirRefusalIsNotAnswered() throws Exception {
        app.databaseHelper.addBlockedUser(peer.user);
        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Reject, "refuse");
        assertTrue(peer.quietFor(1500));

        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Request, "7");
        XmppPacket answer = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Video_Reject, answer.subType);
        assertEquals("busy", answer.content);
    }

    @Test
    public void aRefusedChatLoginIsAFailedConnect() throws Exception {
        // Host comes from the valmetra.xmppHost system property; port 5222 and "conference" as
        // given.
        XmppChatClient client = new XmppChatClient(app, System.getProperty("valmetra.xmppHost"), 5222, "conference");
        // The password is wrong on purpose; connect returns false and the client reports not
        // connected.
        assertFalse(client.connect(String.valueOf(app.userManager.uid), "not the device serial"));
        assertFalse(client.isConnected());
    }

    @Test
    public void deleteReceiptMarksThatUsersMessagesRead() throws Exception {
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello");
        storedFrom(peer.user, 1);
        assertEquals(1, app.databaseHelper.getUnreadCount());

        // A DeleteMessage control packet with empty content brings the unread count from 1 to 0.
        peer.send(app.userManager, PacketType.PacketType_Control, PacketSubType.PacketSubType_Control_DeleteMessage, "");

        Screens.waitFor(() -> app.databaseHelper.getUnreadCount() == 0);
    }

    /**
     * llMessages opens the list, which shows one row for the one conversation; tapping it opens
     * MessageItemActivity for the peer and leaves no unread messages.
     */
    @Test
    public void messageListListsConversationsAndATapOpensIt() throws Exception {
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello");
        storedFrom(peer.user, 1);
        main.findViewById(R.id.llMessages).performClick();
        Activity list = Screens.next();
        assertTrue(list instanceof MessageListActivity);
        RecyclerView rows = list.findViewById(R.id.list);
        Screens.waitFor(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).performClick();

        Activity conversation = Screens.next();
        assertTrue(conversation instanceof MessageItemActivity);
        assertEquals(peer.user.uid, ((User) conversation.getIntent().getSerializableExtra("user_info")).uid);
        assertEquals(0, app.databaseHelper.getUnreadCount());
    }

    /**
     * Each menu action only opens a dialog, and nothing changes until its btOk is tapped: read-all
     * leaves one unread message until then, and unfriend-all and delete-all run the same way.
     */
    @Test
    public void messageListBulkActionsRunAfterTheirConfirmation() throws Exception {
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello");
        storedFrom(peer.user, 1);
        app.databaseHelper.addFriend(peer.user);
        Activity list = org.robolectric.Robolectric.buildActivity(MessageListActivity.class).setup().get();

        shadowOf(list).clickMenuItem(R.id.action_read_all);
        assertEquals(1, app.databaseHelper.getUnreadCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        assertEquals(0, app.databaseHelper.getUnreadCount());

        shadowOf(list).clickMenuItem(R.id.action_unfriend_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        assertFalse(app.databaseHelper.isFriend(peer.user));

        shadowOf(list).clickMenuItem(R.id.action_delete_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        assertTrue(app.databaseHelper.getMessagesByUser(peer.user).isEmpty());
    }

    /**
     * The conversation opens with the one stored message; sent text reaches the peer and adds a
     * second row, a picked 64 by 64 image arrives as an uploaded URL, and the first emoticon in
     * the chooser is sent.
     */
    @Test
    public void conversationShowsStoredMessagesAndSendsTextImageAndEmoticon() throws Exception {
        peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "hello");
        storedFrom(peer.user, 1);
        Activity conversation = org.robolectric.Robolectric.buildActivity(MessageItemActivity.class,
                new Intent().putExtra("user_info", peer.user)).setup().get();
        android.widget.ListView shown = conversation.findViewById(R.id.lvMessages);
        assertEquals(1, shown.getAdapter().getCount());

        ((android.widget.EditText) conversation.findViewById(R.id.etMessage)).setText("hi back");
        conversation.findViewById(R.id.btSend).performClick();

        XmppPacket got = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Message_Text, got.subType);
        assertEquals("hi back", got.content);
        assertEquals(2, shown.getAdapter().getCount());

        conversation.findViewById(R.id.btImage).performClick();
        Screens.pickImage(conversation, 64, 64);
        got = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Message_Image, got.subType);
        assertTrue(got.content.startsWith(com.valmetra.api.ApiClient.adminUrl + "upload/"));

        // The upload's dialog is kept so the wait below can tell when a different dialog, the
        // emoticon chooser, has opened.
        android.app.AlertDialog uploading = ShadowAlertDialog.getLatestAlertDialog();
        conversation.findViewById(R.id.btEmoticon).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != uploading);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        got = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Message_Emoticon, got.subType);
        List<ChatMessage> stored = app.databaseHelper.getMessagesByUser(peer.user);
        // Four messages are stored: the received one and three sent; the last is the emoticon
        // (type 2), marked sent.
        assertEquals(4, stored.size());
        assertEquals(2, stored.get(3).type);
        assertTrue(stored.get(3).sent);
    }
}
