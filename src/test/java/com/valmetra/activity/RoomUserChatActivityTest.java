/*
 * Drives the one-to-one room chat screen under Robolectric against a live peer. The screen is
 * opened for the peer's user, sends a typed text and a picked photo, and the test checks the
 * packets the peer receives. The peer then sends a text, the same photo and an end marker, and the
 * test checks the rows the list grows to and how they render. Finally the screen is destroyed, and
 * a later message from the peer must still be stored in the database. Registration and service
 * start come before the peer and the screen are created.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;
import com.valmetra.model.UserMessage;
import com.valmetra.xmpp.XmppPacket;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoomUserChatActivityTest {

    @Test
    public void textAndPhotosGoBothWaysAndThePartnerLeaving() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Screens.register("Jon", 0);
        Screens.startServices();
        try (XmppPeer peer = new XmppPeer("Kim", 1)) {
            ActivityController<RoomUserChatActivity> controller = Robolectric.buildActivity(RoomUserChatActivity.class,
                    new Intent().putExtra("user_info", peer.user)).setup();
            RoomUserChatActivity chat = controller.get();
            ListView rows = chat.findViewById(R.id.lvNoteList);
            // The list holds three rows before anything is exchanged. The later count of eight is
            // these three plus five messages: text and photo out (rows 3 and 4), then text, photo
            // and end in (rows 5 to 7).
            assertEquals(3, rows.getAdapter().getCount());

            ((EditText) chat.findViewById(R.id.etMsg)).setText("hi Kim");
            chat.findViewById(R.id.btSend).performClick();
            XmppPacket text = peer.receive();
            assertEquals(PacketSubType.PacketSubType_Chat_Text, text.subType);
            assertEquals("hi Kim", text.content);

            chat.findViewById(R.id.btMore).performClick();
            // Item 1 of the more-options dialog leads to the image picker. The picked 120x80 image
            // reaches the peer as an upload URL on the admin server, not as inline data.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Screens.pickImage(chat, 120, 80);
            XmppPacket photo = peer.receive();
            assertEquals(PacketSubType.PacketSubType_Chat_Image, photo.subType);
            assertTrue(photo.content.startsWith(com.valmetra.api.ApiClient.adminUrl + "upload/"));

            // The peer sends back the exact URL it received, so row 6's extra can be compared to
            // it directly.
            peer.send(app.userManager, PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Text, "hi Jon");
            peer.send(app.userManager, PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Image, photo.content);
            peer.send(app.userManager, PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_End, "");
            Screens.waitFor(() -> rows.getAdapter().getCount() == 8);
            // Incoming text is shown through the room_chat_item_you format string rather than as
            // the raw text.
            assertEquals(chat.getString(R.string.room_chat_item_you, "hi Jon"), ((UserMessage) rows.getAdapter().getItem(5)).text);
            assertEquals(photo.content, ((UserMessage) rows.getAdapter().getItem(6)).extra);
            assertEquals("ChatEnd", ((UserMessage) rows.getAdapter().getItem(7)).extra);
            // The end row's view is passed as the convertView for the photo row. The adapter must
            // therefore rebind a view built for a different row and still show the photo button
            // label.
            View endRow = rows.getAdapter().getView(7, null, rows);
            Button photoButton = rows.getAdapter().getView(6, endRow, rows).findViewById(R.id.btn_show_photo);
            assertEquals(chat.getString(R.string.room_chat_photo), photoButton.getText().toString());

            // After the screen is gone, a chat request and a plain message arrive with no chat
            // open. The wait ends only when exactly one message is stored for the peer.
            controller.pause().stop().destroy();
            peer.send(app.userManager, PacketType.PacketType_Chat, PacketSubType.PacketSubType_Chat_Request, "");
            peer.send(app.userManager, PacketType.PacketType_Message, PacketSubType.PacketSubType_Message_Text, "still there?");
            Screens.waitFor(() -> app.databaseHelper.getMessagesByUser(peer.user).size() == 1);
        }
    }
}
