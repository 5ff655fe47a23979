/*
 * Lets the user write a description, optionally pick one gallery image and crop it, then post both
 * as a new talk. Picking an image starts the crop screen with an output file in the app's external
 * files directory. When the crop completes, that file becomes tempImagePath and is shown as a
 * preview. Sending from the menu checks the description, uploads the cropped image first if there
 * is one, then passes the returned URLs to createTalk, which closes the screen on success. The
 * cropped file is deleted when a new crop replaces it and when the activity is destroyed.
 */
package com.valmetra.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.UploadResult;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateTalkActivity extends BaseActivity {
	private MyApplication app;
	
	private EditText descriptionEdit;
	private ImageView uploadImage;
	
	private Uri pickedUri;
	/**
	 * Path of the cropped image currently previewed and uploaded on send; it stays null until a
	 * crop completes.
	 */
	private String tempImagePath = null;
	// Where the crop screen writes; it becomes tempImagePath only when the crop completes.
	private String cropImagePath = null;
	
	/**
	 * Builds the image string, so ["a", "b"] gives "a#b" and an empty or null list gives "", then
	 * sends it with the uid and description. On success it shows a toast and finishes; on failure
	 * only the message is shown, so the user can send again.
	 */
	private void createTalk(List<String> images) {
		// image urls are joined with '#'
		String imageStr = "";
		if(images != null)
		for(int i=0; i<images.size(); i++)
		{
			if(imageStr.isEmpty())
				imageStr = images.get(i);
			else
				imageStr += "#" + images.get(i);
		}
		app.dataManager.createTalk(this, app.userManager.uid, "", imageStr, descriptionEdit.getText().toString(), new ApiCallback() {
			@Override
			public void onSuccess(ApiResult result) {
				Toast.makeText(CreateTalkActivity.this, R.string.talk_create_completed, Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onFailure(int errorCode, String message) {
				Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void initViews() {
		
		descriptionEdit = (EditText) findViewById(R.id.etDesc);
		uploadImage = (ImageView)findViewById(R.id.ivUpload);
		
		findViewById(R.id.btFromGallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery();
			}
		});
	}

	/**
	 * Refuses to send without a description. At most one path goes into pathList, so either
	 * createTalk runs at once with an empty list, or the upload runs first and createTalk runs in
	 * its success callback with the returned URLs. uploadedUrls is final so the anonymous callback
	 * can fill it.
	 */
	private void validateAndSubmit() {
		
		if(StringUtils.isEmpty(descriptionEdit.getText().toString()))
		{
			Toast.makeText(this, R.string.talk_empty_desc, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final ArrayList<String> uploadedUrls = new ArrayList<String>();
		ArrayList<String> pathList = new ArrayList<String>();
		
		if(!StringUtils.isEmpty(tempImagePath)) {
			pathList.add(tempImagePath);
		}
		
		if(pathList.isEmpty()) {
			createTalk(uploadedUrls);
		} else {
			String[] pathArray = pathList.toArray(new String[pathList.size()]);
			app.dataManager.uploadFiles(this, 1, pathArray, new ApiCallback() {
				@Override
				public void onSuccess(ApiResult result) {
					UploadResult uploadResult = (UploadResult) result;
					uploadedUrls.addAll(uploadResult.fileUrls);
					createTalk(uploadedUrls);
				}
				
				@Override
				public void onFailure(int errorCode, String message) {
					Toast.makeText(CreateTalkActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Request code 101 is matched in onActivityResult, which stores the picked Uri and then starts
	 * the crop.
	 */
	public void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, 101);
	}
	
	// hides the keyboard when the user touches outside the focused EditText
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    View v = getCurrentFocus();
	    // Acts only on up or move events while a focused EditText that is not a WebView-internal
	    // view has focus.
	    if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&!v.getClass().getName().startsWith("android.webkit.")) {
	        int scrcoords[] = new int[2];
	        v.getLocationOnScreen(scrcoords);
	        // Moves the raw screen point into the focused view's parent coordinates so it can be
	        // tested against getLeft/getRight/getTop/getBottom. For example, with getLeft 16 and
	        // the view at screen x 40, a touch at raw x 30 gives 30 + 16 - 40 = 6, which is less
	        // than 16, so the keyboard hides.
	        float x = event.getRawX() + v.getLeft() - scrcoords[0];
	        float y = event.getRawY() + v.getTop() - scrcoords[1];
	        if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) 
	        	KeyboardUtils.hideKeyboard(this);
	    }
	    // The event is always passed on, so hiding the keyboard never swallows the touch.
	    return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);
		// A cancelled pick or crop leaves everything unchanged.
		if(res == RESULT_OK) 
		{
			switch (req) {
			case 100:
				break;
			case 101:
				// The break leads to the crop setup after the switch, which crops this Uri.
				pickedUri = data.getData();
				break;
			case 203:
				// the cropped image has been written to cropImagePath; it replaces an earlier one
				FileUtils.deleteRecursively(tempImagePath);
				tempImagePath = cropImagePath;
				ImageLoader.getInstance().displayImage("file://" + tempImagePath, uploadImage);
				// Returning here skips the crop setup below, so a finished crop does not start
				// another one.
				return;
			default:
				return;
			}
			// Each crop gets a new timestamped output path. tempImagePath keeps the earlier image
			// until this crop completes, so the earlier image stays in place until then.
			cropImagePath = getExternalFilesDir(null).getPath() + "/tmp_" +  String.valueOf(System.currentTimeMillis()) + ".jpg";		
			Uri savedUri = Uri.fromFile(new File(cropImagePath));
			CropImage.activity(pickedUri)
	            .setOutputUri(savedUri)
	            .setGuidelines(CropImageView.Guidelines.ON)
	            .start(CreateTalkActivity.this);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaves at once only when both the description and the image are empty; otherwise the
		// dialog's confirm button finishes the activity.
		if(StringUtils.isEmpty(descriptionEdit.getText().toString()) && StringUtils.isEmpty(tempImagePath))
		{
			super.onBackPressed();
			return;
		}
		
		MessageDialog.showWithResources(this, R.string.common_confirm_title, R.string.talk_delete_confirm, R.string.common_confirm_yes, R.string.common_confirm_no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateTalkActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_talk);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        app = (MyApplication) getApplicationContext();
        initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.activity_support, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Deletes the cropped file whether or not it was uploaded.
		FileUtils.deleteRecursively(tempImagePath);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_send) {
			validateAndSubmit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// Routes the up arrow through onBackPressed so it gets the same discard confirmation.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}
