package com.valmetra.video;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;
import com.valmetra.xmpp.XmppPacket;
import com.valmetra.xmpp.XmppPacket.PacketSubType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the paid and the random call screens share, as a user goes through them. */
final class Calls {

    private Calls() {
    }

    /** Waits until the media link is up and the call's timer runs. */
    static void linkUp(Activity chat) throws Exception {
        Screens.waitFor(() -> chat.findViewById(R.id.llGift).getVisibility() == View.VISIBLE
                && !((TextView) chat.findViewById(R.id.tvTime)).getText().toString().equals("00:00"));
    }

    /**
     * After the minimum call time, sends one gift, which reaches the peer and costs its points,
     * then hangs up twice; the call is settled once, in the one call history entry returned.
     */
    static JSONArray giftThenHangUp(Activity chat, XmppPeer peer) throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Screens.settle((app.userManager.freeTime + 1) * 1000L);
        int points = app.userManager.point;
        chat.findViewById(R.id.ivGiftIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        XmppPacket gift = peer.receive();
        assertEquals(PacketSubType.PacketSubType_Gift, gift.subType);
        assertEquals("1#25", gift.content);
        assertEquals(points - app.userManager.pointPerGift, app.userManager.point);

        chat.findViewById(R.id.btHangUp).performClick();
        chat.findViewById(R.id.btHangUp).performClick();
        Screens.waitFor(chat::isFinishing);
        JSONObject history = XmppPeer.post("history/getHistoryList", "uid=" + app.userManager.uid + "&type=1&offset=0&limit=50");
        assertEquals(1, history.getJSONArray("result_data").length());
        return history.getJSONArray("result_data");
    }
}
