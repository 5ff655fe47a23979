/*
 * Creates a new moment, or edits the one passed as "moment_info", from a category, a title, a
 * description and up to six images. Images are tracked in parallel lists: imagePaths and
 * imageFlags hold one entry per image (a remote URL or a local cropped file), while imageUrls
 * feeds MomentImageAdapter and carries one extra empty entry at its end. New images come from the
 * camera or the gallery, go through a 7:5 crop and are added as local files. On send,
 * validateAndSubmit checks the fields and uploads the local files, then submit joins all the URLs
 * and calls createMoment or updateMoment.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.adapter.MomentImageAdapter;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.UploadResult;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.model.Moment;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateMomentActivity extends BaseActivity {
	private MyApplication app;
	private EditText titleInput;
	private EditText descInput;
	private TextView categoryView;
	private RecyclerView imageList;

	/**
	 * Null for a new moment; when set, submit updates the moment with this id instead of creating
	 * one.
	 */
	private Moment momentInfo;
	private List<Integer> imageFlags = null;	// 0: Url, 1: LocalFile
	
	private ArrayList<String> imageUrls = null; 
	private ArrayList<String> imagePaths = null;
	/**
	 * Output file of the crop in progress; onActivityResult adds it as an image when the crop
	 * answers.
	 */
	private String currentImagePath = null;
	
	private MomentImageAdapter imageAdapter;
	private Uri photoUri;
    
	/**
	 * Joins the URLs with "#" in list order, so ["a.jpg", "b.jpg"] gives "a.jpg#b.jpg", and a null
	 * or empty list gives "". The category sent is the index stored in categoryView's tag. Both
	 * requests finish the screen on success and keep it open with the error on failure.
	 */
	private void submit(List<String> imagePaths) {
		String imageUrls = "";
		if (imagePaths != null) {
			for (int i = 0; i < imagePaths.size(); i++) {
				if (imageUrls.isEmpty()) {
					imageUrls = imagePaths.get(i);
				}
				else {
					imageUrls += "#" + imagePaths.get(i);
				}
			}
		}
		
		if (momentInfo == null) {
			app.dataManager.createMoment(
					this, 
					app.userManager.uid, 
					(Integer) categoryView.getTag(),
					titleInput.getText().toString(),
					imageUrls,
					descInput.getText().toString(),
					new ApiCallback() {
						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Toast.makeText(
									CreateMomentActivity.this, 
									errorMessage, 
									Toast.LENGTH_LONG
									).show();
						}
	
						@Override
						public void onSuccess(ApiResult b) {
							Toast.makeText(
									CreateMomentActivity.this, 
									R.string.moment_create_completed, 
									Toast.LENGTH_SHORT
									).show();
							
							finish();
						}
					});
		}
		else {
			app.dataManager.updateMoment(
					this, 
					app.userManager.uid, 
					momentInfo.id,
					(Integer) categoryView.getTag(),
					titleInput.getText().toString(),
					imageUrls,
					descInput.getText().toString(),
					new ApiCallback() {
						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Toast.makeText(
									CreateMomentActivity.this, 
									errorMessage, 
									Toast.LENGTH_LONG
									).show();
						}
	
						@Override
						public void onSuccess(ApiResult b) {
							Toast.makeText(
									CreateMomentActivity.this, 
									R.string.moment_edit_completed, 
									Toast.LENGTH_SHORT
									).show();
							
							finish();
						}
					});
		}
	}
	
	private void bindViews() {
		categoryView = (TextView) findViewById(R.id.tvCategory);
		categoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategoryDialog();
			}
		});
		
		titleInput = (EditText) findViewById(R.id.etTitle);
		descInput = (EditText) findViewById(R.id.etDesc);
		imageList = (RecyclerView) findViewById(R.id.list);
		imageList.setHasFixedSize(true);
		imageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	}
	
	/**
	 * Resets all three lists. For an existing moment it fills the fields and adds each stored URL
	 * to both imageUrls and imagePaths with flag 0. momentInfo.category is used directly as an
	 * index into moment_category, so it must lie inside that array.
	 */
	private void loadData() {
		imageFlags = new ArrayList<Integer>();
		imageUrls = new ArrayList<String>();
		imagePaths = new ArrayList<String>();
		
		if (momentInfo != null) {
			String[] categories = getResources().getStringArray(R.array.moment_category);
			categoryView.setText(categories[momentInfo.category]);
			categoryView.setTag(momentInfo.category);

			titleInput.setText(momentInfo.title);
			descInput.setText(momentInfo.description);
			
			for (String url : momentInfo.imageUrls) {
				imageUrls.add(url);
				imagePaths.add(url);
				imageFlags.add(0);
			}
		}
		
		// This extra empty entry keeps imageUrls one longer than imagePaths; later local images
		// are inserted before it.
		imageUrls.add("");
		imageAdapter = new MomentImageAdapter(imageUrls, imageListener);
		imageList.setAdapter(imageAdapter);
	}
	
	private void showCategoryDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.moment_select_category);

    	final String[] items = getResources().getStringArray(R.array.moment_category);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The text and the tag are set together here and in loadData, and submit reads the
    			// category index from the tag.
    			categoryView.setText(items[which]);
    			categoryView.setTag(which);
    			
    			dialog.dismiss();
    		}
    	});

    	AlertDialog dialog = builder.create();
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.setCancelable(true);
    	dialog.show();
    }
    
    private void showPhotoDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.common_select_photo);

    	builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Item 0 of photo_select opens the camera; any other item opens the gallery.
    			if (which == 0) {
    				takePhoto();
    			}
    			else {
    				pickImage();
    			}
    			
    			dialog.dismiss();
    		}
    	});

    	AlertDialog dialog = builder.create();
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.setCancelable(true);
    	dialog.show();
    }
    
    MomentImageAdapter.ImageListener imageListener = new MomentImageAdapter.ImageListener() {
		@Override
		public void onDeleteClick(final int position) {
			MessageDialog.showWithResources(
					CreateMomentActivity.this, 
					R.string.moment_image_delete_title,
					R.string.moment_image_delete_desc, 
					R.string.moment_image_delete_yes, 
					R.string.moment_image_delete_no, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only local files (flag 1) are deleted from storage; remote URLs are
							// just dropped. The same position is then removed from the adapter,
							// imagePaths and imageFlags, which keeps the lists aligned.
							if (imageFlags.get(position) == 1) {
								FileUtils.deleteRecursively(imagePaths.get(position));
							}
							
							imageAdapter.removeItem(position);
							imagePaths.remove(position);
							imageFlags.remove(position);
						}
					});
		}

		@Override
		public void onAddClick(String url) {
			// imageFlags counts every image, remote or local, so at most six are allowed; a tap
			// with six already present shows the limit toast.
			if (imageFlags.size() >= 6) {
				Toast.makeText(CreateMomentActivity.this, R.string.moment_upload_image_limit, Toast.LENGTH_SHORT).show();
				return;
			}
			
			showPhotoDialog();
		}
	};
    
    /**
     * Checks in the order category, title, description, images, and stops at the first failing
     * check with one toast.
     */
    private void validateAndSubmit() {
    	if (StringUtils.isEmpty(categoryView.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_category, Toast.LENGTH_SHORT).show();
			return;
		}
    	
		if (StringUtils.isEmpty(titleInput.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_title, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (StringUtils.isEmpty(descInput.getText().toString())) {
			Toast.makeText(this, R.string.moment_empty_desc, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (imageFlags.size() < 1) {
			Toast.makeText(this, R.string.moment_empty_image, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 1. 기자료들을 추출한다.
		final ArrayList<String> imageUrls = new ArrayList<>();
		final ArrayList<String> imageFilePaths = new ArrayList<>();
		// The imageUrls local above shadows the field, so the adapter's list is untouched. Remote
		// URLs are collected first and uploaded URLs are appended after them: flags [1, 0] with
		// paths [f, u] are submitted as u, then the uploaded URL of f.
		for (int i = 0; i < imageFlags.size(); i++) {
			if (imageFlags.get(i) == 0) {
				imageUrls.add(imagePaths.get(i));
			}
			else {
				imageFilePaths.add(imagePaths.get(i));
			}
		}
		
		// 2. Local문건들이 있으면 해당 파일들을 업로드한다.
		if (!imageFilePaths.isEmpty()) {
			// Submission waits for the upload; if the upload fails, the message is shown and
			// nothing is submitted.
			app.dataManager.uploadFiles(
					this,
					2,
					imageFilePaths.toArray(new String[imageFilePaths.size()]),
					new ApiCallback() {
						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Toast.makeText(
									CreateMomentActivity.this, 
									errorMessage, 
									Toast.LENGTH_LONG
									).show();
						}
	
						@Override
						public void onSuccess(ApiResult b) {
							UploadResult result = (UploadResult) b;
							imageUrls.addAll(result.fileUrls);
							submit(imageUrls);
						}
					});
		}
		// 3. Local문서들이 없으면 제출한다.
		else {
			submit(imageUrls);
		}
    }
    
	public void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		startActivityForResult(intent, 101);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        if (view != null) {
            // Only taps or drags while an EditText has focus are checked; WebKit views are
            // skipped.
            if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                    && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
                int scrcoords[] = new int[2];
                view.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the focused view's parent coordinates (raw
                // position minus the view's on-screen origin, plus its left and top). A point
                // outside the view's bounds hides the keyboard, and the event is passed on in
                // every case.
                float x = ev.getRawX() + view.getLeft() - scrcoords[0];
                float y = ev.getRawY() + view.getTop() - scrcoords[1];
                if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()){
                	KeyboardUtils.hideKeyboard(CreateMomentActivity.this);
                }
                    
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }
	
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to a timestamped file in the app's external files directory. photoUri
		// is assigned inline so onActivityResult can hand it to the cropper.
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT, 
				photoUri = Uri.fromFile(new File(getExternalFilesDir(null).getPath(), "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg")));
		
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK goes straight to super and changes nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 101:
					// A gallery pick only supplies photoUri, then falls into the camera branch
					// below to start the crop.
					photoUri = data.getData();
					// Unforunately fall-through

				case 100:
					// Each crop writes to a new timestamped file, and its path stays in
					// currentImagePath until the crop answers.
					currentImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					Uri outputPath = Uri.fromFile(new File(currentImagePath));
					CropImage.activity(photoUri)
							.setOutputUri(outputPath)
							.setAspectRatio(7, 5)
							.setGuidelines(CropImageView.Guidelines.ON)
							.start(this);
					break;

				case 203:
					// Put onload Image
					int localIndex = imagePaths.size();
					// The new image gets index imagePaths.size(), which places its URL just before
					// the trailing empty entry in imageUrls. Returning here skips super for this
					// request code.
					imageFlags.add(1);
					imagePaths.add(localIndex, currentImagePath);
					imageUrls.add(localIndex, "file://" + currentImagePath);
					
					imageAdapter.notifyDataSetChanged();
					return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Only a new moment with a title, a description or an image asks before leaving; editing
		// an existing moment leaves at once. Confirming the dialog finishes the screen.
		if (momentInfo == null && (!StringUtils.isEmpty(titleInput.getText().toString())
				|| !StringUtils.isEmpty(descInput.getText().toString())
				|| imagePaths.size() > 0)) {
			MessageDialog.show(
					this, 
					getString(R.string.common_confirm_title),
					getString(R.string.moment_delete_confirm), 
					getString(R.string.common_confirm_yes),
					getString(R.string.common_confirm_no), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_moment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        app = (MyApplication) getApplicationContext();
        // The camera and crop screens answer a recreated screen, which needs their file names.
        if (savedInstanceState != null) {
        	photoUri = savedInstanceState.getParcelable("photo_uri");
        	currentImagePath = savedInstanceState.getString("current_image_path");
        }
        
        if (getIntent() != null) {
        	// A missing extra leaves momentInfo null, which selects create mode.
        	momentInfo = (Moment) getIntent().getSerializableExtra("moment_info");
        }
		
        // bindViews must come before loadData, because loadData writes into the views and sets the
        // adapter on imageList.
        bindViews();
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_support, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// These keys match the ones read back in onCreate.
    	outState.putParcelable("photo_uri", photoUri);
    	outState.putString("current_image_path", currentImagePath);
    }

    @Override
    protected void onDestroy() {
    	// Removes the file named by currentImagePath, the latest crop output.
    	FileUtils.deleteRecursively(currentImagePath);
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	
		// Send validates and submits, and the item counts as handled whatever the validation
		// result.
		if (item.getItemId() == R.id.action_send) {
			validateAndSubmit();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
    }

    @Override
	public boolean onSupportNavigateUp() {
		// Up navigation goes through onBackPressed, so it gets the same confirmation for unsaved
		// input.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}
