/*
 * Robolectric tests of the announcement popup that appears after registration and of the notices
 * list, both fed from announcements added to the shared API server. Each test adds its
 * announcements before registering, and popup waits, up to the 15 s of Screens.waitFor, until the
 * latest dialog is an AnnouncePopupDialog. tearDown empties the server's list because the server
 * outlives each test.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.AnnouncePopupDialog;
import com.valmetra.stub.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    @After
    public void tearDown() throws Exception {
        TestServers.api().clearAnnouncements();
    }

    private static Dialog popup() throws Exception {
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AnnouncePopupDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Two announcements give two popup pages. After "not today" is checked and the popup is
     * closed, a second MainActivity must not show it again, and the notices screen still lists
     * both.
     */
    @Test
    public void popupShowsOneAnnouncementPerPageAndNotTodayHidesItUntilTomorrow() throws Exception {
        ApiServer server = TestServers.api();
        server.addAnnouncement("Welcome", "Glad you are here", "");
        server.addAnnouncement("Gifts", "Gifts are half price", "");
        Activity main = Screens.register("Max", 0);

        Dialog dialog = popup();
        assertEquals("Welcome", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        // The page count shows the number of announcements, here "2".
        assertEquals("2", ((TextView) dialog.findViewById(R.id.tvPageCount)).getText().toString());
        dialog.findViewById(R.id.tvNext).performClick();
        assertEquals("Gifts are half price", ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.cbDay)).setChecked(true);
        dialog.findViewById(R.id.btBack).performClick();
        assertFalse(dialog.isShowing());

        // A new popup would be a new Dialog instance, so finding the old one as the latest dialog
        // after 1.5 s shows that none opened.
        Robolectric.buildActivity(MainActivity.class).setup();
        Screens.settle(1500);
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        Screens.tapDrawerItem(main, R.id.nav_notice);
        Activity notices = Screens.next();
        RecyclerView list = notices.findViewById(R.id.rv_announces);
        // Two rows, one per announcement; tapping the first inserts its content as a third row at
        // index 1, directly below it.
        Screens.waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        Screens.waitFor(() -> list.getChildCount() == 3);
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.txt_content)).getText().toString().startsWith("Glad"));
    }

    @Test
    public void aPageWithoutAnImageShowsNoneWhileAnotherPagesImageLoads() throws Exception {
        ApiServer server = TestServers.api();
        XmppPeer.post("message/getEmoticonList", "");
        server.addAnnouncement("Words", "No picture", "");
        // The nanoTime query makes the URL new on every run, so the image has to be fetched rather
        // than served from a cache.
        server.addAnnouncement("Photo", "A picture", ApiClient.adminUrl + "upload/emoticon1.png?" + System.nanoTime());
        Screens.register("Liz", 1);

        Dialog dialog = popup();
        // Going forward then back leaves page 1 on screen while page 2's image may still be
        // loading.
        dialog.findViewById(R.id.tvNext).performClick();
        dialog.findViewById(R.id.tvPrev).performClick();

        // 1.5 s lets that late image arrive; page 1 must still show its own text and no image
        // view.
        Screens.settle(1500);
        assertEquals("No picture", ((TextView) dialog.findViewById(R.id.tvDesc)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ivImage).getVisibility());
    }
}
