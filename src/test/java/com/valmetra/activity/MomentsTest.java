/*
 * Tests moments and talks end to end. The create screens check fields in a fixed order, take
 * gallery images through a crop step, upload them and then finish. The view screen lists the
 * moment with its comments and offers like, report, friend, edit and delete actions. Results are
 * read back from the test API's stored records and rebuilt into Moment objects, which are passed
 * to the edit and view screens through the moment_info extra. One test registers a second user,
 * because actions on someone else's moment differ from those on one's own.
 */
package com.valmetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.XmppPeer;
import com.valmetra.dialog.NoteDialog;
import com.valmetra.dialog.UserProfileDialog;
import com.valmetra.model.Moment;
import com.valmetra.model.User;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The user registered here writes every moment the tests create.
        Screens.register("Uma", 1);
    }

    /**
     * Check failures are reported synchronously on send, so the toast is already there when this
     * returns.
     */
    private String toastAfterSend(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_send);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Scrolls first so the position's holder is bound; an off-screen position has no holder, and
     * the lookup would throw a NullPointerException.
     */
    private static View imageSlot(RecyclerView list, int position, int view) throws Exception {
        list.scrollToPosition(position);
        Screens.idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(view);
    }

    /** The moment last written on the server, as a moment list would hand it to the screens. */
    private static Moment lastMoment() throws Exception {
        // Takes the newest record, so the action under test must be the last one that wrote a
        // moment.
        JSONArray records = TestServers.api().records("moment");
        JSONObject record = records.getJSONObject(records.length() - 1);
        Moment moment = new Moment();
        moment.user = new User();
        // The record holds only the author's uid, so the profile is fetched from the server to
        // fill the User.
        moment.user.updateFromJson(XmppPeer.post("user/getProfile", "uid=" + record.getInt("uid")).getJSONObject("result_data"));
        moment.id = record.getInt("moment_id");
        moment.category = record.getInt("category");
        moment.title = record.getString("title");
        moment.description = record.getString("desc");
        // image_urls is stored as one string joined by "#"; note that an empty string splits into
        // one empty element, not an empty array.
        moment.imageUrls = record.getString("image_urls").split("#");
        moment.createDate = record.getString("create_date");
        return moment;
    }

    @Test
    public void newMomentChecksEachFieldTakesUpToSixCroppedImagesAndIsCreated() throws Exception {
        Activity create = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        // Missing fields are reported in a fixed order (category, title, description, image); each
        // step fills one field and expects the next field's toast.
        assertEquals(app.getString(R.string.moment_empty_category), toastAfterSend(create));
        create.findViewById(R.id.tvCategory).performClick();
        // Picking item 2 here gives category 2, as the final assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(app.getString(R.string.moment_empty_title), toastAfterSend(create));
        ((EditText) create.findViewById(R.id.etTitle)).setText("Dumplings");
        assertEquals(app.getString(R.string.moment_empty_desc), toastAfterSend(create));
        ((EditText) create.findViewById(R.id.etDesc)).setText("Made them myself");
        assertEquals(app.getString(R.string.moment_empty_image), toastAfterSend(create));

        RecyclerView images = create.findViewById(R.id.list);
        // Each slot's add button opens a source dialog; item 1 is then answered by pickImage with
        // a 210 by 300 image.
        for (int i = 0; i < 6; i++) {
            imageSlot(images, i, R.id.ivAdd).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Screens.pickImage(create, 210, 300);
        }
        // A seventh add is refused with the limit toast, so six images is the most a moment takes.
        imageSlot(images, 6, R.id.ivAdd).performClick();
        assertEquals(app.getString(R.string.moment_upload_image_limit), ShadowToast.getTextOfLatestToast());
        imageSlot(images, 0, R.id.ivDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        // Before the delete, slot 6 still existed after six images, so the list keeps a trailing
        // add slot; after deleting one image, 6 rows are five images plus that slot, which matches
        // the five URLs sent.
        assertEquals(6, images.getAdapter().getItemCount());

        shadowOf(create).clickMenuItem(R.id.action_send);

        Screens.waitFor(create::isFinishing);
        Moment moment = lastMoment();
        assertEquals(app.userManager.uid, moment.user.uid);
        assertEquals("Dumplings", moment.title);
        assertEquals("Made them myself", moment.description);
        assertEquals(2, moment.category);
        assertEquals(5, moment.imageUrls.length);
        // 7 × height = 5 × width means the upload is cropped to a width-to-height ratio of 7:5;
        // for example, 210 by 150 passes, since 7 × 150 = 5 × 210 = 1050.
        try (InputStream in = new URL(moment.imageUrls[0]).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(7 * image.getHeight(), 5 * image.getWidth());
        }
    }

    @Test
    public void aCropThatEndsAfterTheScreenWasRecreatedStillAddsItsImage() throws Exception {
        // Keeps the controller so the screen can be recreated while the crop is still pending.
        ActivityController<CreateMomentActivity> controller = Robolectric.buildActivity(CreateMomentActivity.class).setup();
        imageSlot(controller.get().findViewById(R.id.list), 0, R.id.ivAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Answers the gallery pick and keeps the crop intent the screen starts, instead of
        // finishing the crop at once.
        Intent crop = Screens.answerGalleryPick(controller.get(), 140, 100).intent;

        // Recreation replaces the activity instance, so the image is added only if the
        // pending-crop state survives into the new instance.
        controller.recreate();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        Activity create = controller.get();
        // Delivers the cropper's result code and data to the recreated screen as an activity
        // result with request code 203.
        shadowOf(create).callOnActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        create.findViewById(R.id.tvCategory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) create.findViewById(R.id.etTitle)).setText("Rotated");
        ((EditText) create.findViewById(R.id.etDesc)).setText("Turned the phone");
        shadowOf(create).clickMenuItem(R.id.action_send);
        Screens.waitFor(create::isFinishing);
        // A single URL shows that the crop result reached the new instance.
        assertEquals(1, lastMoment().imageUrls.length);
    }

    /** Creates a moment through the app's own create screen, with one image. */
    private Moment createMoment(String title) throws Exception {
        Activity create = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        create.findViewById(R.id.tvCategory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) create.findViewById(R.id.etTitle)).setText(title);
        ((EditText) create.findViewById(R.id.etDesc)).setText("A trip");
        // Adds one 140 by 100 image through the same pick-and-crop path; the returned Moment is
        // rebuilt from server records, so it has the server id and URLs.
        imageSlot(create.findViewById(R.id.list), 0, R.id.ivAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Screens.pickImage(create, 140, 100);
        shadowOf(create).clickMenuItem(R.id.action_send);
        Screens.waitFor(create::isFinishing);
        return lastMoment();
    }

    private static Activity view(Moment moment) {
        // The Moment travels as the moment_info extra, so it must be storable in an Intent.
        return Robolectric.buildActivity(MomentViewActivity.class, new Intent().putExtra("moment_info", moment)).setup().get();
    }

    /** Row 0 is the moment, the comments follow; the list scrolls to the row, as a user does. */
    private static View row(ListView list, int index) throws Exception {
        // Selection and idle are repeated inside the wait until the row is in the visible range,
        // because layout can lag behind setSelection.
        Screens.waitFor(() -> {
            list.setSelection(index);
            Screens.idle();
            return list.getFirstVisiblePosition() <= index && list.getLastVisiblePosition() >= index;
        });
        // getChildAt counts from the first visible row; for example, with rows 3 to 8 visible,
        // index 5 is child 2.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    private static void confirm() {
        // Presses OK on the confirmation dialog raised by the preceding click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
    }

    @Test
    public void editingAMomentSavesTheChange() throws Exception {
        Moment moment = createMoment("Lake");
        // Passing moment_info to the create screen opens it with the saved fields filled in.
        Activity edit = Robolectric.buildActivity(CreateMomentActivity.class, new Intent().putExtra("moment_info", moment)).setup().get();
        assertEquals("Lake", ((EditText) edit.findViewById(R.id.etTitle)).getText().toString());
        ImageView thumbnail = (ImageView) imageSlot(edit.findViewById(R.id.list), 0, R.id.image);
        // Waits until slot 0 has loaded the saved image before editing and sending.
        Screens.waitFor(() -> thumbnail.getDrawable() != null);

        ((EditText) edit.findViewById(R.id.etTitle)).setText("Lake at dawn");
        shadowOf(edit).clickMenuItem(R.id.action_send);

        Screens.waitFor(edit::isFinishing);
        Moment saved = lastMoment();
        // The same id shows the save updated the moment instead of creating a new one, and its
        // first image URL is unchanged.
        assertEquals(moment.id, saved.id);
        assertEquals("Lake at dawn", saved.title);
        assertEquals(moment.imageUrls[0], saved.imageUrls[0]);
    }

    @Test
    public void ownMomentTakesCommentsAndCanBeEditedOrDeleted() throws Exception {
        Moment moment = createMoment("Hills");
        Activity screen = view(moment);
        ListView list = screen.findViewById(R.id.lvCommentList);
        assertTrue(((TextView) row(list, 0).findViewById(R.id.tvTitle)).getText().toString().contains("Hills"));

        screen.findViewById(R.id.btSend).performClick();
        // An empty comment is refused with a toast.
        assertEquals(app.getString(R.string.moment_empty_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.etComment)).setText("Lovely");
        screen.findViewById(R.id.btSend).performClick();
        // Count 2 is the moment row plus the one comment.
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        // Reopening loads the comments again, so the count checks what the server kept.
        Activity reopened = view(moment);
        ListView comments = reopened.findViewById(R.id.lvCommentList);
        Screens.waitFor(() -> comments.getAdapter().getCount() == 2);
        // On one's own moment, tapping a comment's note and confirming removes the comment,
        // bringing the count back to 1.
        row(comments, 1).findViewById(R.id.tvNote).performClick();
        confirm();
        Screens.waitFor(() -> comments.getAdapter().getCount() == 1);

        // For the author, the report button opens CreateMomentActivity to edit and finishes the
        // view.
        row(comments, 0).findViewById(R.id.btReport).performClick();
        assertEquals(CreateMomentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reopened.isFinishing());

        Activity again = view(moment);
        // For the author, the like button deletes the moment after confirmation, and the view
        // finishes with the delete toast.
        row(again.findViewById(R.id.lvCommentList), 0).findViewById(R.id.btLike).performClick();
        confirm();
        Screens.waitFor(again::isFinishing);
        assertEquals(app.getString(R.string.moment_delete_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void othersMomentCanBeLikedReportedBefriendedAndOpensTheirDialogsAndPhotos() throws Exception {
        Moment moment = createMoment("Sea");
        Activity own = view(moment);
        ((EditText) own.findViewById(R.id.etComment)).setText("Come visit");
        own.findViewById(R.id.btSend).performClick();
        Screens.waitFor(() -> ((ListView) own.findViewById(R.id.lvCommentList)).getAdapter().getCount() == 2);
        // A second user is registered, so the view below treats the moment as someone else's.
        Screens.register("Vee", 0);
        Activity screen = view(moment);
        ListView list = screen.findViewById(R.id.lvCommentList);
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);
        // For a non-author, the note on a comment opens a NoteDialog instead of deleting.
        row(list, 1).findViewById(R.id.tvNote).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoteDialog);
        ShadowDialog.getLatestDialog().dismiss();
        View header = row(list, 0);

        // Like toggles: the first confirmed press sets the label to the cancel text and the second
        // sets it back; row is looked up again each time because list rows can be rebound to new
        // views.
        header.findViewById(R.id.btLike).performClick();
        confirm();
        Screens.waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.btLike)).getText().toString()
                .equals(app.getString(R.string.moment_item_like_cancel)));
        row(list, 0).findViewById(R.id.btLike).performClick();
        confirm();
        Screens.waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.btLike)).getText().toString()
                .equals(app.getString(R.string.moment_item_like)));

        row(list, 0).findViewById(R.id.btReport).performClick();
        confirm();
        // The report is confirmed and then found in the server's moment_report records.
        Screens.waitFor(() -> TestServers.api().records("moment_report").toString().contains("\"moment_id\":" + moment.id));

        row(list, 0).findViewById(R.id.btFriend).performClick();
        // The friend button toggles the author in the local database, and no wait is used, so each
        // toggle takes effect during the click.
        assertTrue(app.databaseHelper.isFriend(moment.user));
        row(list, 0).findViewById(R.id.btFriend).performClick();
        assertFalse(app.databaseHelper.isFriend(moment.user));

        row(list, 0).findViewById(R.id.llUserProfile).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserProfileDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // The first image cell starts ImageViewActivity with the moment's URLs in image_list.
        row(list, 0).findViewById(R.id.rlMoment00).performClick();
        Intent photos = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(moment.imageUrls[0], photos.getStringArrayListExtra("image_list").get(0));
    }

    @Test
    public void talkIsCreatedWithACroppedImageAndNeedsADescription() throws Exception {
        Activity talk = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        // A talk needs a description; the next test shows that the image can be left out.
        assertEquals(app.getString(R.string.talk_empty_desc), toastAfterSend(talk));
        ((EditText) talk.findViewById(R.id.etDesc)).setText("Anyone up for tea?");
        talk.findViewById(R.id.btFromGallery).performClick();
        Screens.pickImage(talk, 100, 100);

        shadowOf(talk).clickMenuItem(R.id.action_send);

        Screens.waitFor(talk::isFinishing);
        JSONArray talks = TestServers.api().records("talk");
        JSONObject created = talks.getJSONObject(talks.length() - 1);
        assertEquals("Anyone up for tea?", created.getString("desc"));
        // The uploaded image URL lies under the upload path of ApiClient's admin URL.
        assertTrue(created.getString("image_urls").startsWith(com.valmetra.api.ApiClient.adminUrl + "upload/"));
    }

    @Test
    public void aTalkWhoseCropWasCancelledIsSentWithoutAnImage() throws Exception {
        Activity talk = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        talk.findViewById(R.id.btFromGallery).performClick();
        // Cancelling the crop leaves no image, and back still finishes the screen.
        Screens.pickImageAndCancelTheCrop(talk);
        talk.onBackPressed();
        assertTrue(talk.isFinishing());

        talk = Robolectric.buildActivity(CreateTalkActivity.class).setup().get();
        ((EditText) talk.findViewById(R.id.etDesc)).setText("No picture today");
        talk.findViewById(R.id.btFromGallery).performClick();
        Screens.pickImageAndCancelTheCrop(talk);
        shadowOf(talk).clickMenuItem(R.id.action_send);

        Screens.waitFor(talk::isFinishing);
        JSONArray talks = TestServers.api().records("talk");
        // After a cancelled crop, the talk record's image_urls is empty.
        assertEquals("", talks.getJSONObject(talks.length() - 1).getString("image_urls"));
    }
}
