/*
 * Drives the random video match end to end under Robolectric, with the app's user on one side and
 * an XmppPeer playing the other user through the same servers. Each test calls start, which
 * registers the app's user, starts its services and opens the peer; tearDown closes that peer. The
 * peer searches rooms through the HTTP API and sends or reads RandomVideo packets, while the test
 * taps the app's screens and waits on them through Screens. The shared call steps, waiting for the
 * link and the gift then hang-up ending, come from Calls.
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
import com.valmetra.activity.VideoRandomActivity;
import com.valmetra.activity.VideoRandomSearchActivity;
import com.valmetra.xmpp.XmppPacket;
import com.valmetra.xmpp.XmppPacket.PacketSubType;
import com.valmetra.xmpp.XmppPacket.PacketType;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RandomVideoTest {

    /**
     * Read once per test instance; its userManager holds the uid, points, cash and time limits
     * that the assertions compare against.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Stays null until start runs, which is why tearDown checks it before closing.
     */
    private XmppPeer peer;

    /**
     * Rooms are closed on the test API before anything else, so the searches in a test meet only
     * rooms opened after this point; the peer is created last, once the app's user is registered
     * and its services run.
     */
    private void start(String me, int mySex, String other, int otherSex) throws Exception {
        TestServers.api().closeRooms();
        Screens.register(me, mySex);
        Screens.startServices();
        peer = new XmppPeer(other, otherSex);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    /** The search screen as the live room opens it, for a sex (-1 opens it without one). */
    private static Activity search(int favSex) {
        // setup() takes the activity through create, start and resume, so with a sex given the
        // screen begins searching without a tap; the -1 case in otherRoomsAreBusy still needs
        // btStartSearch.
        return Robolectric.buildActivity(VideoRandomSearchActivity.class, new Intent().putExtra("fav_sex", favSex)).setup().get();
    }

    /**
     * The search is made as the peer; result_data is a room object whose create_user tells who
     * opened it.
     */
    private JSONObject peerSearches(int favSex) throws Exception {
        return XmppPeer.post("random/searchRoom", "uid=" + peer.user.uid + "&fav_sex=" + favSex).getJSONObject("result_data");
    }


    /**
     * The app's user searches first and reaches llMatching, so it owns the room; the peer then
     * searches with -1, is matched into it, sends a Request carrying the room id and gets Accept
     * back before the call screen opens.
     */
    @Test
    public void creatorWaitsTheJoinerRequestsAndTheCallRunsWithAGiftUntilHangUp() throws Exception {
        start("Gus", 0, "Hana", 1);
        Activity searching = search(2);
        Screens.waitFor(() -> searching.findViewById(R.id.llMatching).getVisibility() == View.VISIBLE);
        JSONObject room = peerSearches(-1);
        assertEquals(app.userManager.uid, room.getJSONObject("create_user").getInt("uid"));

        peer.send(app.userManager, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Request, room.getString("id"));
        assertEquals(PacketSubType.PacketSubType_RandomVideo_Accept, peer.receive().subType);
        Activity chat = Screens.next();
        assertTrue(chat instanceof VideoRandomActivity);
        Calls.linkUp(chat);
        // The connection's inRandomChat flag is set once the call screen has its link up.
        assertTrue(app.xmppConnection.inRandomChat);

        Calls.giftThenHangUp(chat, peer);
    }

    /**
     * Roles reversed: the peer searches before the app does, so the app's search finds the peer's
     * room and sends the Request itself, with that room's id as content and the peer's name
     * ("Jay") in tvDesc.
     */
    @Test
    public void joinerRequestsTheRoomOpensOnReadyAndTheGiftAddsToItsIncome() throws Exception {
        start("Ivy", 1, "Jay", 0);
        JSONObject room = peerSearches(1);
        Activity searching = search(1);
        XmppPacket request = peer.receive();
        assertEquals(PacketSubType.PacketSubType_RandomVideo_Request, request.subType);
        assertEquals(room.getString("id"), request.content);
        assertTrue(((TextView) searching.findViewById(R.id.tvDesc)).getText().toString().contains("Jay"));

        peer.send(app.userManager, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Accept, request.content);
        Activity chat = Screens.next();
        Calls.linkUp(chat);
        // A received gift "1#25" adds 25 to cash, e.g. 100 becomes 125; the wait polls for that
        // sum.
        int cash = app.userManager.cash;
        peer.send(app.userManager, PacketType.PacketType_Gift, PacketSubType.PacketSubType_Gift, "1#25");
        Screens.waitFor(() -> app.userManager.cash == cash + 25);

        // A Request for another room ("12345") arriving during the call is answered with Reject.
        peer.send(app.userManager, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Request, "12345");
        assertEquals(PacketSubType.PacketSubType_RandomVideo_Reject, peer.receive().subType);
    }

    /**
     * Both users have sex 0; after the link is up, tapping the gift icon shows the same-gender
     * toast.
     */
    @Test
    public void sameSexGiftsShowTheirMessage() throws Exception {
        start("Kai", 0, "Leo", 0);
        Activity searching = search(0);
        Screens.waitFor(() -> searching.findViewById(R.id.llMatching).getVisibility() == View.VISIBLE);
        JSONObject room = peerSearches(0);
        peer.send(app.userManager, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Request, room.getString("id"));
        Activity chat = Screens.next();
        Calls.linkUp(chat);

        chat.findViewById(R.id.ivGiftIcon).performClick();

        assertEquals(app.getString(R.string.send_gift_impossible_between_same_gender), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three ends of a search: a Request for a room the app didn't open ("99999") gets Reject;
     * idling the main looper for rejectTime + 7 seconds finishes the waiting screen with the
     * random_video_06 toast; and a started search cancelled with btCancelSearch finishes its
     * screen.
     */
    @Test
    public void otherRoomsAreBusyAndTimeoutOrCancelCloseTheSearch() throws Exception {
        start("Mia", 1, "Ned", 0);
        Activity waiting = search(1);
        Screens.waitFor(() -> waiting.findViewById(R.id.llMatching).getVisibility() == View.VISIBLE);
        peer.send(app.userManager, PacketType.PacketType_RandomVideo, PacketSubType.PacketSubType_RandomVideo_Request, "99999");
        XmppPacket busy = peer.receive();
        assertEquals(PacketSubType.PacketSubType_RandomVideo_Reject, busy.subType);

        ShadowLooper.idleMainLooper(app.userManager.rejectTime + 7, TimeUnit.SECONDS);
        assertTrue(waiting.isFinishing());
        assertEquals(app.getString(R.string.random_video_06), ShadowToast.getTextOfLatestToast());

        Activity cancelled = search(-1);
        cancelled.findViewById(R.id.btStartSearch).performClick();
        Screens.waitFor(() -> cancelled.findViewById(R.id.llMatching).getVisibility() == View.VISIBLE);
        cancelled.findViewById(R.id.btCancelSearch).performClick();
        assertTrue(cancelled.isFinishing());
        // One second of settling lets the cancel reach the server before the peer searches again.
        Screens.settle(1000);
        JSONObject room = peerSearches(1);
        // Passes if the peer's search finds no room or a room whose creator is not the app's user.
        assertTrue(!room.has("create_user") || room.getJSONObject("create_user").getInt("uid") != app.userManager.uid);
    }

    /**
     * With points and cash set to 0, opening the search shows a dialog whose btOk starts
     * MainActivity with the ShowChargeTabAction action.
     */
    @Test
    public void withoutPointsTheSearchOffersTheChargeTab() throws Exception {
        start("Oz", 0, "Pam", 1);
        TestServers.api().setBalance(app.userManager.uid, 0, 0);
        search(0);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btOk) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("ShowChargeTabAction", charge.getAction());
    }
}
