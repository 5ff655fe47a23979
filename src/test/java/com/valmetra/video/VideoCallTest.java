/*
 * Tests one-to-one video calls both ways: the app's user calls the peer from the profile dialog,
 * or the peer opens a room over the HTTP API and rings the app. Each test calls start, which
 * resets lastCallCancelTime, registers the user, starts services and opens the XmppPeer; tearDown
 * closes that peer. Video packets pass between app and peer over XMPP, and Screens.next picks up
 * each screen the app opens in turn, from the ringing screen to VideoChatActivity. Calls supplies
 * the link wait and the gift-then-hang-up ending.
 */
package com.valmetra.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;
import com.valmetra.activity.MainActivity;
import com.valmetra.activity.VideoCallRecvActivity;
import com.valmetra.activity.VideoCallSendActiviy;
import com.valmetra.activity.VideoChatActivity;
import com.valmetra.model.Report;
import com.valmetra.xmpp.XmppPacket;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * The MainActivity returned by register; call() needs it to open the profile dialog.
     */
    private MainActivity main;
    private XmppPeer peer;

    private void start(String me, int mySex, String other, int otherSex) throws Exception {
        // lastCallCancelTime is static, so it keeps its value across tests run in the same
        // process; it is zeroed before every registration.
        MyApplication.lastCallCancelTime = 0;
        main = (MainActivity) Screens.register(me, mySex);
        Screens.startServices();
        peer = new XmppPeer(other, otherSex);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    /** The profile dialog's video button, as the caller taps it. */
    private Activity call() throws Exception {
        // The dialog is built for the peer's user, so the tapped button calls that user;
        // Screens.next returns the ringing screen the tap starts.
        main.showProfileDialog(peer.user);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_video_call).performClick();
        return Screens.next();
    }

    /** The peer asks the server for a room and rings the app's user. */
    private String ring() throws Exception {
        // Both uid and from_uid are the peer's, to_uid is the app's user; the room_id from
        // result_data is both the content of the Video_Request and the return value, for tests to
        // match later packets against.
        JSONObject room = XmppPeer.post("video/requestVideoChat", "uid=" + peer.user.uid + "&from_uid=" + peer.user.uid
                + "&to_uid=" + app.userManager.uid).getJSONObject("result_data");
        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Request, room.getString("room_id"));
        return room.getString("room_id");
    }


    /**
     * Caller side: the ringing screen is VideoCallSendActiviy, the peer receives a Video_Request
     * whose content is the room id, and the video_03 text is stored as the first message under the
     * peer.
     */
    @Test
    public void callerRingsThePeerAcceptsAndTheCallRunsWithAGiftUntilHangUp() throws Exception {
        start("Wes", 0, "Xia", 1);
        Activity ringing = call();
        assertTrue(ringing instanceof VideoCallSendActiviy);
        XmppPacket request = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Video_Request, request.subType);
        assertEquals(app.getString(R.string.video_03), app.databaseHelper.getMessagesByUser(peer.user).get(0).content);

        // The peer accepts on the server and then over XMPP with the same room id, and the chat
        // screen's room_info Report carries that id as roomId.
        XmppPeer.post("video/acceptVideoChat", "uid=" + peer.user.uid + "&room_id=" + request.content);
        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Accept, request.content);
        Activity chat = Screens.next();
        assertTrue(chat instanceof VideoChatActivity);
        assertEquals(request.content, String.valueOf(((Report) chat.getIntent().getSerializableExtra("room_info")).roomId));
        Calls.linkUp(chat);
        assertTrue(app.xmppConnection.inVideoChat);

        // The single history entry's value_total equals the user's points left after the gift and
        // hang-up.
        assertEquals(Calls.giftThenHangUp(chat, peer).getJSONObject(0).getInt("value_total"), app.userManager.point);
    }

    /**
     * Callee side: the ringing screen gets the room id as its room_id extra, and btn_accept sends
     * Accept to the peer before VideoChatActivity opens.
     */
    @Test
    public void calleeAcceptsReceivesAGiftAndReportsWithAScreenshot() throws Exception {
        start("Yan", 1, "Zed", 0);
        String roomId = ring();
        Activity ringing = Screens.next();
        assertTrue(ringing instanceof VideoCallRecvActivity);
        assertEquals(roomId, ringing.getIntent().getStringExtra("room_id"));

        ringing.findViewById(R.id.btn_accept).performClick();
        assertEquals(PacketSubType.PacketSubType_Video_Accept, peer.receive().subType);
        Activity chat = Screens.next();
        Screens.close(ringing);
        // With a chat open, a second ring is answered with content "busy".
        ring();
        assertEquals("busy", peer.receive().content);
        Calls.linkUp(chat);

        int cash = app.userManager.cash;
        peer.send(app.userManager, PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift, "1#25");
        Screens.waitFor(() -> app.userManager.cash == cash + 25);
        // tvGiftInfo shows the new cash followed by "C", e.g. cash 100 plus the gift gives "125C".
        assertEquals((cash + 25) + "C", ((TextView) chat.findViewById(R.id.tvGiftInfo)).getText().toString());

        chat.findViewById(R.id.btReport).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        // Reporting is confirmed in a dialog; the test polls the user_report records until one
        // names the peer as report_uid.
        Screens.waitFor(() -> TestServers.api().records("user_report").toString().contains("\"report_uid\":" + peer.user.uid));
        // The last record is read, and its image_url must point under the admin upload path, so an
        // image was uploaded with the report.
        JSONObject report = TestServers.api().records("user_report").getJSONObject(TestServers.api().records("user_report").length() - 1);
        assertTrue(report.getString("image_url").startsWith(com.valmetra.api.ApiClient.adminUrl + "upload/"));
        Screens.waitFor(chat::isFinishing);
    }

    /**
     * Three ways ringing ends: the peer's Reject "refuse" closes the caller's screen, no answer
     * for rejectTime + 7 seconds closes it, and the peer's Request_Cancel for its room closes the
     * incoming screen.
     */
    @Test
    public void refusalTimeoutAndCancelEndTheRinging() throws Exception {
        start("Abe", 0, "Bo", 1);
        Activity refused = call();
        XmppPacket request = peer.receive();
        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Reject, "refuse");
        Screens.waitFor(refused::isFinishing);

        // Zeroed again before the second call, as start does before the first.
        MyApplication.lastCallCancelTime = 0;
        Activity unanswered = call();
        // The second request is read but never answered, so only the idle time can end this
        // ringing.
        peer.receive();
        ShadowLooper.idleMainLooper(app.userManager.rejectTime + 7, TimeUnit.SECONDS);
        assertTrue(unanswered.isFinishing());

        String roomId = ring();
        Activity ringing = Screens.next();
        peer.send(app.userManager, PacketType.PacketType_Video, PacketSubType.PacketSubType_Video_Request_Cancel, roomId);
        Screens.waitFor(ringing::isFinishing);
    }

    @Test
    public void busyUsersAnswerBusy() throws Exception {
        start("Cy", 1, "Di", 0);
        // The flag is set directly with no call screen open; a ring is then answered Reject with
        // "busy".
        app.xmppConnection.inVideoChat = true;
        ring();
        XmppPacket answer = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Video_Reject, answer.subType);
        assertEquals("busy", answer.content);
    }

    /**
     * With points and cash set to 0, the caller's ringing screen finishes and starts MainActivity
     * on the charge tab; on the callee side, accepting finishes the incoming screen and starts the
     * same action.
     */
    @Test
    public void withoutPointsCallerAndCalleeAreOfferedTheChargeTab() throws Exception {
        start("Ed", 0, "Flo", 1);
        TestServers.api().setBalance(app.userManager.uid, 0, 0);
        Activity ringing = call();
        Screens.waitFor(ringing::isFinishing);
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("ShowChargeTabAction", charge.getAction());

        ring();
        Activity incoming = Screens.next();
        incoming.findViewById(R.id.btn_accept).performClick();
        Screens.waitFor(incoming::isFinishing);
        assertEquals("ShowChargeTabAction", shadowOf(app).getNextStartedActivity().getAction());
    }
}
