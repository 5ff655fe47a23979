/*
 * Checks that profile edits reach the server from both ProfileActivity and MainActivity's profile
 * tab, including a new avatar picked from the gallery. editAndSave drives the same field ids under
 * either host, and results are read back through user/getProfile and compared with userManager.
 * Validation and the point and cash shortcuts are checked on ProfileActivity. The last test starts
 * a save and leaves the tab before it completes, then checks that the nickname still reached the
 * stored CurrentUser.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.XmppPeer;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MyApplication app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = (MainActivity) Screens.register("Sam", 0);
    }

    private JSONObject serverProfile() throws Exception {
        // Reads the profile from the server rather than the app's cached copy.
        return XmppPeer.post("user/getProfile", "uid=" + app.userManager.uid).getJSONObject("result_data");
    }

    /** Fills the profile form in root and saves it, with a new avatar picked from the gallery. */
    private void editAndSave(Activity screen, View root, String nickname) throws Exception {
        ((EditText) root.findViewById(R.id.etNickname)).setText(nickname);
        ((EditText) root.findViewById(R.id.tvMotto)).setText("New motto");
        // The female button gives user_sex 1, and toggling the waiting-room switch from its
        // starting state gives user_waiting "Y", as the first test checks.
        root.findViewById(R.id.btSexFemale).performClick();
        root.findViewById(R.id.swWaitingRoom).performClick();
        root.findViewById(R.id.btn_select_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The 150 by 100 pick ends up stored as a 100 by 100 avatar, which assertSquareAvatar
        // checks.
        Screens.pickImage(screen, 150, 100);
        root.findViewById(R.id.btRegister).performClick();
        // Waits for the success toast, because the upload and update finish asynchronously.
        Screens.waitFor(() -> app.getString(R.string.profile_update_completed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void assertSquareAvatar(JSONObject profile) throws Exception {
        try (InputStream in = new URL(profile.getString("user_profile_image")).openStream()) {
            Bitmap avatar = BitmapFactory.decodeStream(in);
            assertEquals(100, avatar.getWidth());
            assertEquals(100, avatar.getHeight());
        }
    }

    @Test
    public void profileScreenRefreshesThenSavesEditsAndANewAvatar() throws Exception {
        // The nickname is changed on the server first, so seeing it on the screen shows that the
        // screen loaded the server's profile.
        XmppPeer.post("user/updateProfile", "uid=" + app.userManager.uid + "&nickname=Samuel&sex=0&birth=1990&motto=Hi");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText nickname = profile.findViewById(R.id.etNickname);
        Screens.waitFor(() -> nickname.getText().toString().equals("Samuel"));

        // The decor view is the root that holds the activity's form.
        editAndSave(profile, profile.getWindow().getDecorView(), "Sammy");

        JSONObject saved = serverProfile();
        assertEquals("Sammy", saved.getString("user_nickname"));
        assertEquals("New motto", saved.getString("user_motto"));
        assertEquals(1, saved.getInt("user_sex"));
        assertEquals("Y", saved.getString("user_waiting"));
        assertSquareAvatar(saved);
        // A successful save also updates the nickname in userManager.
        assertEquals("Sammy", app.userManager.nickname);
    }

    @Test
    public void profileScreenReportsEmptyFieldsAndOpensChargeAndRefund() throws Exception {
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.etNickname)).setText("");
        profile.findViewById(R.id.btRegister).performClick();
        // The nickname is checked before the motto, and each empty field gives its own toast.
        assertEquals(app.getString(R.string.profile_nickname_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) profile.findViewById(R.id.etNickname)).setText("Sam");
        ((EditText) profile.findViewById(R.id.tvMotto)).setText("");
        profile.findViewById(R.id.btRegister).performClick();
        assertEquals(app.getString(R.string.profile_motto_empty), ShadowToast.getTextOfLatestToast());

        // The point row starts MainActivity with ShowChargeTabAction, and the cash row starts
        // RefundActivity.
        profile.findViewById(R.id.ll_point).performClick();
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("ShowChargeTabAction", charge.getAction());
        profile.findViewById(R.id.ll_cash).performClick();
        assertEquals(RefundActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens Main's profile tab and lets its own refresh come back; returns the tab's view. */
    private View openProfileTab() throws Exception {
        main.findViewById(R.id.navigation_profile).performClick();
        Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("Profile") != null
                && main.getSupportFragmentManager().findFragmentByTag("Profile").getView() != null);
        // settle lets the tab's own profile refresh arrive before the form is edited, so that
        // reply is not applied on top of the edits.
        Screens.settle(1000);
        return main.getSupportFragmentManager().findFragmentByTag("Profile").getView();
    }

    @Test
    public void profileTabSavesEditsAndANewAvatar() throws Exception {
        editAndSave(main, openProfileTab(), "Sonny");

        JSONObject saved = serverProfile();
        assertEquals("Sonny", saved.getString("user_nickname"));
        assertSquareAvatar(saved);
    }

    @Test
    public void profileTabSaveFinishesAfterTheUserLeftTheTab() throws Exception {
        View tab = openProfileTab();
        ((EditText) tab.findViewById(R.id.etNickname)).setText("Gone");
        tab.findViewById(R.id.btRegister).performClick();
        // Switching tabs removes the profile fragment while its save is in flight;
        // executePendingTransactions applies the switch at once.
        main.findViewById(R.id.navigation_liveclub).performClick();
        main.getSupportFragmentManager().executePendingTransactions();

        Screens.waitFor(() -> app.getString(R.string.profile_update_completed).equals(ShadowToast.getTextOfLatestToast()));
        // CurrentUser.load reads the stored user, showing the save was applied even though its tab
        // was gone.
        assertEquals("Gone", com.valmetra.model.CurrentUser.load(app).nickname);
    }
}
