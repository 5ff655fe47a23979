/*
 * Collects a support request made of a type from a spinner, message text and at most one cropped
 * gallery image. A picked image goes through the cropper. The crop output path is kept in
 * cropImagePath across activity recreation and becomes imagePath only when the crop succeeds,
 * which also deletes the previous file. Submitting uploads the image first, if there is one, then
 * sends the request with the returned URLs joined by "#"; success closes the screen. onDestroy
 * deletes the current image file.
 */
package com.valmetra.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends BaseActivity {
    MyApplication app;
    private EditText contentInput;
    private Spinner typeSpinner;
    private ImageView imagePreview;
    /**
     * The attached image: shown in the preview, uploaded on submit, and deleted when replaced or
     * when the activity is destroyed; null means no image.
     */
    private String imagePath = null;
    // Where the crop screen writes; it becomes imagePath only when the crop completes.
    private String cropImagePath = null;
    /**
     * Cropper source, taken from the gallery result.
     */
    private Uri imageUri;

    /**
     * Function to create support request
     */
    private void sendSupportRequest(List<String> contentUrlList) {

        // Join example: ["u1", "u2"] gives "u1#u2", one URL gives itself, and a null or empty list
        // gives "".
        String contentUrlString = "";
        if (contentUrlList != null) {
            for (int i = 0; i < contentUrlList.size(); i ++) {
                if (contentUrlString.isEmpty())
                    contentUrlString = contentUrlList.get(i);
                else
                    contentUrlString += "#" + contentUrlList.get(i);
            }
        }

        // Sends the uid, the spinner's selected text, an empty string, the joined URLs and the
        // message text.
        app.dataManager.createSupport(this,
                app.userManager.uid,
                typeSpinner.getSelectedItem().toString(),
                "",
                contentUrlString,
                contentInput.getText().toString(),
                new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // On failure the screen stays open with its input kept, so the user can
                        // submit again.
                        Toast.makeText(SupportActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        Toast.makeText(SupportActivity.this, R.string.support_sending_completed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Init views
     */
    private void initViews() {
        typeSpinner = (Spinner) findViewById(R.id.spSupportType);
        contentInput = (EditText) findViewById(R.id.etMsg);
        imagePreview = (ImageView) findViewById(R.id.ivUpload);

        findViewById(R.id.btFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
            }
        });
    }

    /**
     * Function to submit support request
     */
    private void submitRequest() {
        // Message text is required; an image alone is not enough.
        if (StringUtils.isEmpty(contentInput.getText().toString())) {
            Toast.makeText(SupportActivity.this, R.string.support_empty_content, Toast.LENGTH_SHORT).show();
        } else {
            // final so the upload callback can fill it.
            final ArrayList<String> contentUrlList = new ArrayList<>();
            ArrayList<String> imagePathList = new ArrayList<>();
            if (!StringUtils.isEmpty(imagePath))
                imagePathList.add(imagePath);

            if (!imagePathList.isEmpty()) {
                // The value 4 is passed through as is; the request is sent only after the upload
                // succeeds, and an upload failure shows the message and sends nothing.
                app.dataManager.uploadFiles(this, 4, imagePathList.toArray(new String[imagePathList.size()]), new ApiClient.ApiCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        Toast.makeText(SupportActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(ApiClient.ApiResult apiResult) {
                        ApiClient.UploadResult uploadResult = (ApiClient.UploadResult) apiResult;
                        contentUrlList.addAll(uploadResult.fileUrls);

                        sendSupportRequest(contentUrlList);
                    }
                });
            } else {
                // With no image, the list stays empty and the URL string sent is "".
                sendSupportRequest(contentUrlList);
            }
        }
    }

    public void pickImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/image");

        startActivityForResult(pickIntent, 101);
    }

    /**
     * A handler to hide keyboard when touch event
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View view = getCurrentFocus();

        // Acts only on up or move events while a non-webkit EditText has focus.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);

            // Turns raw screen coordinates into the view's parent coordinates. Example: a view at
            // screen x 100 with left 20 and a touch at raw x 50 gives x = 50 + 20 - 100 = -30,
            // which is left of 20, so the touch is outside and the keyboard is hidden.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                KeyboardUtils.hideKeyboard(this);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * A handler for cropped image view callback
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // when result finished
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100: // capture photo and need to crop
                case 101: // select one photo and need to crop
                    if (requestCode == 101)
                        imageUri = data.getData();
                    // A new path for each crop, stored only in cropImagePath, so a cancelled crop
                    // leaves the current image in place.
                    cropImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    Uri croppedImageUri = Uri.fromFile(new File(cropImagePath));

                    CropImage.activity(imageUri).setOutputUri(croppedImageUri).setGuidelines(CropImageView.Guidelines.ON).start(this);
                    break;
                case 203: // cropped image is ready
                    // The previous image file is deleted before the new one replaces it, so at
                    // most one crop file stays attached.
                    FileUtils.deleteRecursively(imagePath);
                    imagePath = cropImagePath;
                    ImageLoader.getInstance().displayImage("file://" + imagePath, imagePreview);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A handler for ask button on click event
     *
     * @param view
     */
    public void onAskBtn_Click(View view) {

        submitRequest();
    }

    @Override
    public void onBackPressed() {
        // With no text and no image the screen closes directly; otherwise the user must confirm
        // discarding.
        if (StringUtils.isEmpty(contentInput.getText().toString()) && StringUtils.isEmpty(imagePath)) {
            super.onBackPressed();
        } else {
            MessageDialog.showWithResources(this,
                    R.string.common_confirm_title,
                    R.string.support_confirm_delete,
                    R.string.common_confirm_yes,
                    R.string.common_confirm_no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SupportActivity.this.finish();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        app = (MyApplication) getApplicationContext();
        // Restored in onCreate because the crop result (203) can arrive after the activity was
        // recreated, and that case reads cropImagePath.
        if (savedInstanceState != null)
            cropImagePath = savedInstanceState.getString("crop_image_path");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initBase();

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending crop path across recreation; imagePath is not saved.
        outState.putString("crop_image_path", cropImagePath);
    }

    @Override
    protected void onDestroy() {
        // Deletes the attached image file, including one that was already uploaded.
        FileUtils.deleteRecursively(imagePath);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
