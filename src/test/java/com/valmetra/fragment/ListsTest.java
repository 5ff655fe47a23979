/*
 * Tests the list screens hosted in main's tabs. The cases are club tiles and their member list,
 * the waiting list with paging, avatar placeholders and refresh, pages shown again after a tab
 * switch, the neighbour list and its row actions, and the live-room search buttons. Tabs are found
 * by fragment tag, and a tab's pages are found by the tags the pager adapter gives them in the
 * tab's child fragment manager. shown and page wait until the fragment has a view. rowOf scrolls a
 * list to its end until a row with the nickname appears.
 */
package com.valmetra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;
import com.valmetra.activity.MainActivity;
import com.valmetra.activity.VideoRandomSearchActivity;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private MyApplication app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = (MainActivity) Screens.register("Tom", 0);
    }

    private View shown(String tag) throws Exception {
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The page at index of a tab's pager, which that tab keeps. */
    private View page(String tab, int index) throws Exception {
        Screens.waitFor(() -> pageOf(tab, index) != null && pageOf(tab, index).getView() != null);
        return pageOf(tab, index).getView();
    }

    private Fragment pageOf(String tab, int index) {
        Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tab);
        // android:switcher:<pager id>:<index> is the tag FragmentPagerAdapter gives its page
        // fragments, so the page is found without going through the adapter. A missing tab yields
        // null, which lets page keep polling.
        return shown == null ? null : shown.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + index);
    }

    /** The row of the newest user, who comes last in these lists. */
    private static View rowOf(RecyclerView list, String nickname) throws Exception {
        Screens.waitFor(() -> {
            // Scrolls to the last item on every poll because the newest user sits last and may be
            // off screen. Math.max keeps an empty list at position 0 instead of -1.
            list.scrollToPosition(Math.max(0, list.getAdapter().getItemCount() - 1));
            Screens.idle();
            return find(list, nickname) != null;
        });
        return find(list, nickname);
    }

    private static View find(RecyclerView list, String nickname) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows name the user in either tvNickname or tv_name, so both ids are tried.
            // startsWith allows text after the nickname.
            for (int id : new int[]{R.id.tvNickname, R.id.tv_name}) {
                TextView name = list.getChildAt(i).findViewById(id);
                if (name != null && name.getText().toString().startsWith(nickname)) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    @Test
    public void clubTilesCountTheirUsersAfterAPullAndOpenTheClubsUsers() throws Exception {
        View clubs = shown("LiveClub");
        // A tag on ll1 signals that the club list has loaded before the member is created.
        Screens.waitFor(() -> clubs.findViewById(R.id.ll1).getTag() != null);
        try (XmppPeer member = new XmppPeer("Una", 1)) {
            // The member's club number runs from 1 to 9 and is derived from the uid. For example,
            // uid 23 gives (22 % 9) + 1 = 5, which selects views ll5 and tv5.
            int club = (member.user.uid - 1) % 9 + 1;
            View tile = clubs.findViewById(app.getResources().getIdentifier("ll" + club, "id", app.getPackageName()));
            TextView count = clubs.findViewById(app.getResources().getIdentifier("tv" + club, "id", app.getPackageName()));
            // The expected count comes from the server's club list, where club N sits at index N -
            // 1.
            int users = XmppPeer.post("club/getClubList", "uid=" + member.user.uid).getJSONArray("result_data")
                    .getJSONObject(club - 1).getInt("club_users");
            // After a pull to refresh, the count label must end in "(n)", with n taken from the
            // server.
            Screens.pullToRefresh(clubs.findViewById(R.id.swipe_refresh_layout));
            Screens.waitFor(() -> count.getText().toString().endsWith("(" + users + ")"));

            tile.performClick();

            Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fm_container) instanceof ClubDetailFragment
                    && main.getSupportFragmentManager().findFragmentById(R.id.fm_container).getView() != null);
            Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.fm_container);
            rowOf(detail.getView().findViewById(R.id.list), "Una").performClick();
            // Tapping the member's row in the club detail list opens the profile dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof UserProfileDialog);
        }
    }

    @Test
    public void waitingUsersAreListedBySexPagedAndRefreshed() throws Exception {
        int last = 0;
        XmppPeer.post("message/getEmoticonList", "");
        String avatar = com.valmetra.api.ApiClient.adminUrl + "upload/emoticon2.png";
        // Registers 52 waiting users with sex 1 (i from 0 to 51). Even-numbered users get an
        // avatar and odd-numbered ones have none. The first page later holds 50 rows, so paging
        // has to load the last two.
        for (int i = 0; i <= 51; i++) {
            last = XmppPeer.post("user/register", "device_id=waiting-" + System.nanoTime() + "&nickname=W" + i + "&sex=1&birth=1990"
                    + "&profile_image=" + (i % 2 == 0 ? avatar : "")).getJSONObject("result_data").getInt("uid");
            XmppPeer.post("user/updateProfile", "uid=" + last + "&nickname=W" + i + "&sex=1&birth=1990&waiting=Y");
        }
        main.findViewById(R.id.navigation_neighbour).performClick();
        ViewPager pages = shown("Waiting").findViewById(R.id.container);
        // The waiting tab opens on page 2, where these sex 1 users are listed.
        assertEquals(2, pages.getCurrentItem());
        View women = page("Waiting", 2);
        RecyclerView list = women.findViewById(R.id.list);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 50);

        // A row rebound to a user without an avatar while the earlier avatar still loads keeps
        // the placeholder.
        com.valmetra.adapter.WaitingAdapter.WaitingViewHolder row =
                (com.valmetra.adapter.WaitingAdapter.WaitingViewHolder) list.findViewHolderForAdapterPosition(0);
        java.util.List<com.valmetra.model.User> users = ((WaitingContentFragment) pageOf("Waiting", 2)).items;
        // Finds the first user with an avatar and the first without. The loops rely on the
        // alternating registration above to put both kinds in the list.
        int withAvatar = 0, without = 0;
        while (users.get(withAvatar).profileImage.isEmpty()) withAvatar++;
        while (!users.get(without).profileImage.isEmpty()) without++;
        // Clearing the memory cache makes the avatar load for real, so the second bind happens
        // while that load is pending. Comparing constant states checks that the row shows the
        // user_female drawable.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        list.getAdapter().onBindViewHolder(row, withAvatar);
        list.getAdapter().onBindViewHolder(row, without);
        Screens.settle(1500);
        assertEquals(app.getDrawable(R.drawable.user_female).getConstantState(), row.avatar.getDrawable().getConstantState());

        // Scrolling far past the end triggers the next page, bringing the list to at least 52
        // rows.
        list.scrollBy(0, 100000);
        Screens.waitFor(() -> list.getAdapter().getItemCount() >= 52);

        // Taking the last user out of waiting leaves 51 waiting users. The refresh reloads only
        // the first page, so the list returns to 50.
        XmppPeer.post("user/updateProfile", "uid=" + last + "&nickname=W51&sex=1&birth=1990&waiting=N");
        Screens.pullToRefresh(women.findViewById(R.id.swipe_refresh_layout));
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 50);
    }

    @Test
    public void waitingAndRankingPagesShowAgainAfterAnotherTab() throws Exception {
        // Tab 6 holds Waiting and tab 4 holds Ranking. After switching to tab 0 and back, page 1's
        // view must sit inside the newly shown pager.
        for (int tab : new int[]{6, 4}) {
            String tag = tab == 6 ? "Waiting" : "Ranking";
            main.showTab(tab);
            page(tag, 1);
            main.showTab(0);
            shown("LiveClub");
            main.showTab(tab);
            ViewPager pages = shown(tag).findViewById(R.id.container);
            assertEquals(pages, page(tag, 1).getParent());
        }
    }

    @Test
    public void neighboursAreListedAndTheirRowsOpenThePartnerDialogs() throws Exception {
        try (XmppPeer near = new XmppPeer("Vic", 1)) {
            // Both users get nearby coordinates so that the peer appears as the first neighbour
            // row.
            XmppPeer.post("user/updateLocation", "uid=" + app.userManager.uid + "&latitude=31.2&longitude=121.5");
            XmppPeer.post("user/updateLocation", "uid=" + near.user.uid + "&latitude=31.3&longitude=121.4");
            main.showTab(3);
            RecyclerView list = shown("Neighbour").findViewById(R.id.list);
            Screens.waitFor(() -> list.getChildCount() > 0);
            View row = list.getChildAt(0);
            assertTrue(((TextView) row.findViewById(R.id.tvNickname)).getText().toString().startsWith("Vic"));

            // In a neighbour row, tvNote opens the note dialog and tvVideo opens the profile
            // dialog.
            row.findViewById(R.id.tvNote).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof NoteDialog);
            row.findViewById(R.id.tvVideo).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof UserProfileDialog);
        }
    }

    @Test
    public void liveRoomButtonsOpenTheRandomSearchWithTheirSex() throws Exception {
        main.findViewById(R.id.navigation_room).performClick();
        View room = shown("LiveRoom");
        // Each button's position in this array is the fav_sex value it must send: all 0, male 1,
        // female 2.
        int[] buttons = {R.id.ll_all, R.id.ll_male, R.id.ll_female};
        for (int i = 0; i < buttons.length; i++) {
            room.findViewById(buttons[i]).performClick();
            Intent search = shadowOf(app).getNextStartedActivity();
            assertEquals(VideoRandomSearchActivity.class.getName(), search.getComponent().getClassName());
            assertEquals(i, search.getIntExtra("fav_sex", -1));
        }
    }
}
