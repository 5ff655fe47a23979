/*
 * Covers several small screens, one test each: the tutorial's timed paging and next due date, the
 * terms document picker, the history filter, the support form with and without an image, the image
 * viewer arrows, and location upload from main. Each test drives its activity through Robolectric
 * against the test servers and registers a user first where the screen needs one. The application
 * instance serves as the source for preferences, the user manager and the record of started
 * activities.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;
import com.valmetra.api.ApiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    /**
     * JUnit creates a new instance per test, so each test reads the Robolectric application afresh
     * through this field.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void tutorialShowsWhenDueLoopsItsPagesAndWritesItsNextDate() throws Exception {
        Screens.register("Ned", 0);
        // A due date of zero makes the tutorial due, so launching main starts it as the next
        // activity.
        app.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putLong("day_after", 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Activity tutorial = Screens.next();
        assertTrue(tutorial instanceof TutorialActivity);
        ViewPager pages = tutorial.findViewById(R.id.container);
        // Each five-second idle advances the pager by one page, and five pages wrap. Passes 1 to 4
        // land on items 1 to 4, and pass 5 lands on item 0 (5 % 5).
        for (int page = 1; page <= 5; page++) {
            ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(page % 5, pages.getCurrentItem());
        }

        tutorial.findViewById(R.id.btStart).performClick();
        Screens.close(tutorial);
        long next = app.getSharedPreferences("tutorial", Context.MODE_PRIVATE).getLong("day_after", 0);
        // Closing the tutorial stores a next date more than 23 hours ahead. A second launch of
        // main then starts no activity, so the tutorial is not shown again that day.
        assertTrue(next > Calendar.getInstance().getTimeInMillis() + 23 * 3600 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void termsScreenLoadsEachOfItsFourDocuments() throws Exception {
        TestServers.api();
        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        Spinner types = terms.findViewById(R.id.spTermsType);
        // Spinner positions 0 to 3 map in order to these four URLs. Each is checked as the
        // WebView's last loaded URL once the selection settles.
        String[] urls = {ApiClient.usageAgreementUrl, ApiClient.privacyPolicyUrl, ApiClient.locationAgreementUrl, ApiClient.guideUrl};
        for (int i = 0; i < urls.length; i++) {
            types.setSelection(i);
            Screens.idle();
            WebView page = terms.findViewById(R.id.webview);
            assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void historyListsTheChosenTypeAndRefreshes() throws Exception {
        Activity main = Screens.register("Ola", 0);
        Screens.tapDrawerItem(main, R.id.nav_chulcheck);
        // Waiting for points above 300 shows the drawer action has completed, leaving one history
        // entry under the default type. Selecting type 3 empties the list and type 0 brings the
        // entry back, so the list reloads on each selection.
        Screens.waitFor(() -> app.userManager.point > 300);
        Activity history = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 1);

        ((Spinner) history.findViewById(R.id.spHistoryType)).setSelection(3);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 0);

        ((Spinner) history.findViewById(R.id.spHistoryType)).setSelection(0);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void supportSendsARequestWithACroppedImageAndRefusesAnEmptyOne() throws Exception {
        Screens.register("Pia", 1);
        Activity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.btFromGallery).performClick();
        Screens.pickImage(support, 90, 60);
        support.findViewById(R.id.btSend).performClick();
        // A picked image alone is not enough: an empty description is refused with a toast, and
        // the activity stays open.
        assertEquals(app.getString(R.string.support_empty_content), ShadowToast.getTextOfLatestToast());

        ((EditText) support.findViewById(R.id.etMsg)).setText("My gift did not arrive");
        support.findViewById(R.id.btSend).performClick();

        Screens.waitFor(support::isFinishing);
        // The newest support request is the last element of the server's support records, read
        // only after the activity finishes.
        JSONObject request = TestServers.api().records("support").getJSONObject(TestServers.api().records("support").length() - 1);
        assertEquals("My gift did not arrive", request.getString("desc"));
        assertTrue(request.getString("image_url").startsWith(ApiClient.adminUrl + "upload/"));

        support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.btFromGallery).performClick();
        // When the crop is cancelled the request is still sent, carrying an empty image_url.
        Screens.pickImageAndCancelTheCrop(support);
        ((EditText) support.findViewById(R.id.etMsg)).setText("No screenshot");
        support.findViewById(R.id.btSend).performClick();
        Screens.waitFor(support::isFinishing);
        request = TestServers.api().records("support").getJSONObject(TestServers.api().records("support").length() - 1);
        assertEquals("No screenshot", request.getString("desc"));
        assertEquals("", request.getString("image_url"));
    }

    @Test
    public void imageViewerPagesWithItsArrows() throws Exception {
        ArrayList<String> images = new ArrayList<>(Arrays.asList("http://127.0.0.1/a.jpg", "http://127.0.0.1/b.gif"));
        Activity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent().putStringArrayListExtra("image_list", images).putExtra("selected_id", 1)).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // selected_id chooses the starting page, so the viewer opens on the second of the two
        // images.
        assertEquals(1, pager.getCurrentItem());

        // The right arrow moves from index 1 to 0, and the left arrow moves from 0 back to 1.
        viewer.findViewById(R.id.ivImageRight).performClick();
        assertEquals(0, pager.getCurrentItem());
        viewer.findViewById(R.id.ivImageLeft).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void mainUploadsTheLocation() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given a location before registration opens main, so
        // a position is available when main starts.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf(locations).simulateLocation(here);

        Screens.register("Quy", 0);

        try (XmppPeer near = new XmppPeer("Rae", 1)) {
            // Polls the neighbour list, queried on behalf of the other user, until the uploaded
            // latitude 39.9 appears in it.
            Screens.waitFor(() -> {
                JSONObject list = XmppPeer.post("neighbour/getUserList", "uid=" + near.user.uid + "&sex=-1&offset=0&limit=50");
                return list.toString().contains("\"user_latitude\":39.9");
            });
        }
    }
}
