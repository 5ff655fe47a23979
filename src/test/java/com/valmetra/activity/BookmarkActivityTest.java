/*
 * Robolectric tests of the friends screen reached from Main's drawer. The first test makes a live
 * XmppPeer a friend through the profile dialog and tries the note, video and delete actions of its
 * row. The second writes 120 friends straight into the app's database and scrolls until the list
 * has loaded them all. Each test registers a fresh user through Screens.register.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

    @Test
    public void friendsAreListedAndARowOffersNoteVideoAndDelete() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) Screens.register("Hal", 0);
        // Closing the peer at the end of the block drops its XMPP connection, even when an
        // assertion fails.
        try (XmppPeer peer = new XmppPeer("Ida", 1)) {
            main.showProfileDialog(peer.user);
            // The friend button in the peer's profile dialog makes the peer a friend; dismissing
            // the dialog afterwards lets the later getLatestDialog checks see only newly opened
            // dialogs.
            ShadowDialog.getLatestDialog().findViewById(R.id.btFriend).performClick();
            ShadowDialog.getLatestDialog().dismiss();

            Screens.tapDrawerItem(main, R.id.nav_bookmark);
            Activity bookmarks = Screens.next();
            assertTrue(bookmarks instanceof BookmarkActivity);
            RecyclerView list = bookmarks.findViewById(R.id.list);
            // The new user's only friend is the peer, so exactly one row is expected.
            Screens.waitFor(() -> list.getChildCount() == 1);
            View row = list.getChildAt(0);
            assertTrue(((TextView) row.findViewById(R.id.tvNickname)).getText().toString().startsWith("Ida"));

            row.findViewById(R.id.tvNote).performClick();
            Dialog note = ShadowDialog.getLatestDialog();
            assertTrue(note instanceof NoteDialog);
            note.dismiss();
            // The video action opens the peer's profile dialog, not a call.
            row.findViewById(R.id.tvVideo).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof UserProfileDialog);
            ShadowDialog.getLatestDialog().dismiss();

            // Deleting must empty the list, remove the friend from the database and show the
            // dialog_profile_03 toast.
            row.findViewById(R.id.delete).performClick();
            Screens.waitFor(() -> list.getChildCount() == 0);
            assertFalse(app.databaseHelper.isFriend(peer.user));
            assertEquals(app.getString(R.string.dialog_profile_03), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void moreThanTwoPagesOfFriendsAllAppearAsTheListScrolls() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) Screens.register("Ray", 0);
        // The uids run from 900001 to 900120; each friend is saved as a user before it is added as
        // a friend.
        for (int i = 1; i <= 120; i++) {
            com.valmetra.model.User friend = new com.valmetra.model.User();
            friend.uid = 900000 + i;
            friend.nickname = "F" + i;
            friend.profileImage = "";
            friend.flag = "cn";
            friend.country = "China";
            app.databaseHelper.saveUser(friend);
            app.databaseHelper.addFriend(friend);
        }
        Screens.tapDrawerItem(main, R.id.nav_bookmark);
        RecyclerView list = Screens.next().findViewById(R.id.list);
        // The condition scrolls on every check, so each looper pass can load the next page; the
        // loop ends only when the adapter holds exactly 120 items, and fails after 15 s.
        Screens.waitFor(() -> {
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 120;
        });
    }
}
