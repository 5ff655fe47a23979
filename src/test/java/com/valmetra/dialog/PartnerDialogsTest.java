/*
 * Tests the note and profile dialogs that main opens for another user. The cases are sending a
 * note, refusing an empty one, offering the charge tab when points run out, and the profile's
 * friend toggle, report and video call. Each test registers a user, opens main and creates a live
 * peer, which tearDown closes. sendNote opens the note dialog for the peer, types the text and
 * presses send, then returns the dialog so callers can watch it close.
 */
package com.valmetra.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;
import com.valmetra.activity.MainActivity;
import com.valmetra.activity.VideoCallSendActiviy;
import com.valmetra.model.ChatMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PartnerDialogsTest {

    private MyApplication app;
    private MainActivity main;
    private XmppPeer peer;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = (MainActivity) Screens.register("Fay", 0);
        peer = new XmppPeer("Gil", 1);
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    private Dialog sendNote(String text) {
        main.showNoteDialog(peer.user);
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.etNote)).setText(text);
        note.findViewById(R.id.btSend).performClick();
        return note;
    }

    @Test
    public void noteUpdatesPointsAndCashMakesAFriendAndIsStored() throws Exception {
        int points = app.userManager.point;
        // Points are read before sending so that the drop after the send can be asserted.
        Dialog note = sendNote("Nice to meet you");

        // The dialog closes once sending completes. Only after that are points, friendship and the
        // stored outgoing message checked.
        Screens.waitFor(() -> !note.isShowing());
        assertTrue(app.userManager.point < points);
        assertTrue(app.databaseHelper.isFriend(peer.user));
        List<ChatMessage> stored = app.databaseHelper.getMessagesByUser(peer.user);
        assertEquals("Nice to meet you", stored.get(0).content);
        assertTrue(stored.get(0).sent);
        // loadConversations(0, 50) must hold exactly one conversation, the peer's.
        assertEquals(1, app.databaseHelper.loadConversations(0, 50).size());
    }

    @Test
    public void noteWithoutEnoughPointsOffersTheChargeTab() throws Exception {
        // Zeroing points and cash on the server leads to a dialog whose OK button starts main with
        // the ShowChargeTabAction action.
        TestServers.api().setBalance(app.userManager.uid, 0, 0);
        sendNote("Hello");

        // Waits until the newest dialog has a btOk view, meaning the charge offer has appeared.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();

        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("ShowChargeTabAction", charge.getAction());
    }

    @Test
    public void emptyNoteShowsTheDialogsMessage() {
        sendNote("");

        assertEquals(app.getString(R.string.msg_input_chat_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileDialogTogglesFriendReportsAndStartsAVideoCall() throws Exception {
        main.showProfileDialog(peer.user);
        Dialog profile = ShadowDialog.getLatestDialog();
        Button friend = profile.findViewById(R.id.btFriend);

        friend.performClick();
        assertTrue(app.databaseHelper.isFriend(peer.user));
        // After befriending, the button shows dialog_profile_01; a second press removes the
        // friendship again.
        assertEquals(app.getString(R.string.dialog_profile_01), friend.getText().toString());
        friend.performClick();
        assertFalse(app.databaseHelper.isFriend(peer.user));

        profile.findViewById(R.id.btn_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        // The report is confirmed in a second dialog and then looked up in the server's records by
        // the reported uid.
        Screens.waitFor(() -> TestServers.api().records("user_report").length() > 0
                && TestServers.api().records("user_report").toString().contains("\"report_uid\":" + peer.user.uid));

        profile.findViewById(R.id.btn_video_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallSendActiviy.class.getName(), call.getComponent().getClassName());
        // The video call screen receives the peer as the serializable user_info extra.
        assertEquals(peer.user.uid, ((com.valmetra.model.User) call.getSerializableExtra("user_info")).uid);
    }
}
