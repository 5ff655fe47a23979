/*
 * Checks MainActivity's navigation. The bottom radios and showTab swap the fragment in
 * fm_container. Back returns to the first tab before offering to quit, and drawer items start
 * their screens. Each test runs on a freshly registered user's MainActivity. Helpers wait for the
 * container's fragment to be resumed, because tab switches commit asynchronously. Started intents
 * are read back in order through the application shadow, and server effects such as check-in
 * points and logout are confirmed through userManager or the test API's records.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.fragment.ChargeFragment;
import com.valmetra.fragment.LiveClubFragment;
import com.valmetra.fragment.LiveRoomFragment;
import com.valmetra.fragment.NeighbourFragment;
import com.valmetra.fragment.ProfileFragment;
import com.valmetra.fragment.RankingFragment;
import com.valmetra.fragment.WaitingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MyApplication app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = (MainActivity) Screens.register("Lee", 0);
    }

    /**
     * Waits for a resumed fragment, not just a present one, so a fragment that is still attaching
     * or being replaced is not returned.
     */
    private Fragment shownTab() throws Exception {
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) != null
                && main.getSupportFragmentManager().findFragmentById(R.id.fm_container).isResumed());
        return main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
    }

    /**
     * idle runs the click's pending main-looper work before waiting for the new tab to resume.
     */
    private Fragment tap(int radio) throws Exception {
        main.findViewById(radio).performClick();
        Screens.idle();
        return shownTab();
    }

    @Test
    public void radiosAndShowTabOpenEachTab() throws Exception {
        // LiveClubFragment is the tab shown at launch.
        assertTrue(shownTab() instanceof LiveClubFragment);
        assertTrue(tap(R.id.navigation_profile) instanceof ProfileFragment);
        assertTrue(tap(R.id.navigation_charge) instanceof ChargeFragment);
        assertTrue(tap(R.id.navigation_room) instanceof LiveRoomFragment);
        // The neighbour radio shows WaitingFragment while showTab(3) shows NeighbourFragment, so
        // the two ways into that slot land on different fragments.
        assertTrue(tap(R.id.navigation_neighbour) instanceof WaitingFragment);
        main.showTab(3);
        Screens.idle();
        assertTrue(shownTab() instanceof NeighbourFragment);
    }

    @Test
    public void rankingTabShowsItsTabsAnEmptyListAndOpensTheRandomSearch() throws Exception {
        main.showTab(4);
        Screens.idle();
        Fragment ranking = shownTab();
        assertTrue(ranking instanceof RankingFragment);
        ViewPager pages = ranking.getView().findViewById(R.id.container);
        // The pager has one page for each entry of the talk_tab string array.
        assertEquals(app.getResources().getStringArray(R.array.talk_tab).length, pages.getAdapter().getCount());
        Screens.waitFor(() -> pages.findViewById(R.id.list) != null);
        // A new user's ranking list starts empty.
        assertEquals(0, ((RecyclerView) pages.findViewById(R.id.list)).getAdapter().getItemCount());

        ranking.getView().findViewById(R.id.fab).performClick();

        // The floating button starts the random search; reading fav_sex with default 0 and
        // expecting -1 shows the extra was really set.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoRandomSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(-1, search.getIntExtra("fav_sex", 0));
    }

    @Test
    public void backReturnsToTheFirstTabThenAsksBeforeQuitting() throws Exception {
        tap(R.id.navigation_charge);

        // On a tab other than the first, back returns to LiveClubFragment instead of leaving.
        main.onBackPressed();
        Screens.idle();
        assertTrue(shownTab() instanceof LiveClubFragment);

        // On the first tab, back opens a MessageDialog, and its OK button finishes the activity.
        main.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit instanceof com.valmetra.dialog.MessageDialog);
        quit.findViewById(R.id.btOk).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        // items and screens are parallel arrays, so item i must start screens[i]; the info and
        // profile items both open ProfileActivity, and the gift item opens RefundActivity.
        int[] items = {R.id.nav_myinfo, R.id.nav_profile, R.id.nav_history, R.id.nav_gift, R.id.nav_bookmark,
                R.id.nav_qna, R.id.nav_terms, R.id.nav_help, R.id.nav_notice};
        Class<?>[] screens = {ProfileActivity.class, ProfileActivity.class, HistoryListActivity.class, RefundActivity.class,
                BookmarkActivity.class, SupportActivity.class, TermsActivity.class, TutorialActivity.class, AnnounceActivity.class};
        for (int i = 0; i < items.length; i++) {
            Screens.tapDrawerItem(main, items[i]);
            // getNextStartedActivity removes each intent it returns, so every pass reads the
            // intent its own tap started.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // The charge item starts an intent with action ShowChargeTabAction; the test hands that
        // intent to onNewIntent itself, which switches to the charge tab.
        Screens.tapDrawerItem(main, R.id.nav_charge);
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals("ShowChargeTabAction", charge.getAction());
        main.onNewIntent(charge);
        Screens.idle();
        assertTrue(shownTab() instanceof ChargeFragment);

        // The about item shows a dialog instead of starting a screen.
        Screens.tapDrawerItem(main, R.id.nav_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkInAddsItsPointsOnce() throws Exception {
        int points = app.userManager.point;
        Screens.tapDrawerItem(main, R.id.nav_chulcheck);
        // The first check-in adds exactly checkinPoint to the points.
        Screens.waitFor(() -> app.userManager.point == points + app.userManager.checkinPoint);

        Screens.tapDrawerItem(main, R.id.nav_chulcheck);
        // A second check-in waits until no dialog is showing, then the points must still hold only
        // the single bonus.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(points + app.userManager.checkinPoint, app.userManager.point);
    }

    @Test
    public void closingMainLogsOut() throws Exception {
        int uid = app.userManager.uid;
        // Closing the main screen must send a logout for this uid, which the test API records.
        Screens.close(main);
        Screens.waitFor(() -> TestServers.api().records("logout").toString().contains("\"uid\":" + uid));
    }
}
