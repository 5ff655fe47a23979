/*
 * Lets the signed-in user view and edit their profile, kept in the shared app.userManager.
 * onCreate binds the views, shows the cached profile at once, then loadProfile fetches it from the
 * server, copies every field into userManager, saves it and redraws. Tapping mail, birth year or
 * country opens a picker dialog that writes straight into the view; the country code rides in the
 * view's tag. A new photo goes from camera (request 100) or gallery (101) into a square crop that
 * writes tempImagePath, which then becomes avatarPath. On save, validateAndSave checks the fields,
 * uploads the avatar file first if one was cropped, and saveProfile sends the form, stores the
 * server's reply and closes the screen.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	private MyApplication app;

	private ImageView userIcon;
	private EditText nicknameEdit;
	private TextView mailView, ageView, countryView, pointView, cashView;
	private EditText mottoEdit;
	private RadioButton maleRadio, femaleRadio;
	private CheckBox alarmNoteCheck, alarmVideoCheck, waitingRoomCheck;

	/**
	 * Birth-year labels filled in initViews, newest first: 2000 down to 1950, 51 entries, each
	 * followed by the common_year suffix; the year dialog's index maps straight into this list.
	 */
	ArrayList<String> yearList = new ArrayList<String>();

	/**
	 * avatarPath is the local file of the latest finished crop, uploaded on save and deleted in
	 * onDestroy or when a newer crop replaces it; tempImagePath is where the next crop writes;
	 * uploadedAvatarUrl stays empty unless an upload succeeds, so a save without a new photo sends
	 * an empty URL.
	 */
	private String avatarPath, tempImagePath, uploadedAvatarUrl = "";

	private void initViews() {
		userIcon = (ImageView) findViewById(R.id.ivUserIcon);
		nicknameEdit = (EditText) findViewById(R.id.etNickname);
		mottoEdit = (EditText) findViewById(R.id.tvMotto);
		ageView = (TextView) findViewById(R.id.tvAge);
		ageView.setOnClickListener(this);
		mailView = (TextView) findViewById(R.id.tvMail);
		mailView.setOnClickListener(this);
		countryView = (TextView) findViewById(R.id.tvCountry);
		countryView.setOnClickListener(this);
		maleRadio = (RadioButton) findViewById(R.id.btSexMale);
		femaleRadio = (RadioButton) findViewById(R.id.btSexFemale);
		alarmNoteCheck = (CheckBox) findViewById(R.id.swAlarmNote);
		alarmVideoCheck = (CheckBox) findViewById(R.id.swAlarmVideo);
		waitingRoomCheck = (CheckBox) findViewById(R.id.swWaitingRoom);
		pointView = (TextView) findViewById(R.id.tvPoint);
		cashView = (TextView) findViewById(R.id.tvCash);
		findViewById(R.id.btn_select_image).setOnClickListener(this);
		findViewById(R.id.ll_point).setOnClickListener(this);
		findViewById(R.id.ll_cash).setOnClickListener(this);
		findViewById(R.id.btRegister).setOnClickListener(this);

		// Each label is the year plus the suffix, e.g. 1985 becomes "1985" followed by
		// common_year; saveProfile strips that suffix again to get the number back.
		for (int year = 2000; year >= 1950; year--) {
			yearList.add(String.format("%d%s", year, getString(R.string.common_year)));
		}
	}

	private void showProfile() {
		// Without an image URL a default drawable is picked by sex: 0 gives the male icon, any
		// other value the female one.
		if (!StringUtils.isEmpty(app.userManager.profileImage)) {
			ImageLoader.getInstance().displayImage(app.userManager.profileImage, userIcon);
		} else {
			userIcon.setImageResource(app.userManager.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
		}

		nicknameEdit.setText(app.userManager.nickname);
		mottoEdit.setText(app.userManager.motto);
		// Same "year + suffix" form as the yearList labels, so saveProfile can parse an unchanged
		// birth year the same way as a picked one.
		ageView.setText(app.userManager.birth + getString(R.string.common_year));

		// Only sex values 0 and 1 check a radio button; any other value leaves both unchecked.
		maleRadio.setChecked(app.userManager.sex == 0);
		femaleRadio.setChecked(app.userManager.sex == 1);
		alarmNoteCheck.setChecked(app.userManager.alarmNote);
		alarmVideoCheck.setChecked(app.userManager.alarmVideo);
		waitingRoomCheck.setChecked(app.userManager.waiting);

		// Formatted with the default locale's grouping, e.g. 12345 shows as "12,345" in an English
		// locale.
		pointView.setText(NumberFormat.getNumberInstance().format(app.userManager.point));
		cashView.setText(NumberFormat.getNumberInstance().format(app.userManager.cash));
	}

	private void loadProfile() {
		// The failure callback does nothing, so the cached values shown earlier in onCreate stay
		// on screen.
		app.dataManager.getMyInfo(this, app.userManager.uid, CommonUtils.getDeviceSerial(this), new ApiClient.ApiCallback() {
			@Override
			public void onFailure(int errorCode, String errorMessage) {
			}

			@Override
			public void onSuccess(ApiClient.ApiResult result) {
				ApiClient.UserProfileResult profileResult = (ApiClient.UserProfileResult) result;

				app.userManager.profileImage = profileResult.profile.profileImage;
				app.userManager.nickname = profileResult.profile.nickname;
				app.userManager.email = profileResult.profile.email;
				app.userManager.motto = profileResult.profile.motto;
				app.userManager.sex = profileResult.profile.sex;
				app.userManager.birth = profileResult.profile.birth;
				app.userManager.flag = profileResult.profile.flag;
				app.userManager.country = profileResult.profile.country;
				app.userManager.alarmNote = profileResult.profile.alarmNote;
				app.userManager.alarmVideo = profileResult.profile.alarmVideo;
				app.userManager.waiting = profileResult.profile.waiting;
				app.userManager.point = profileResult.profile.point;
				app.userManager.cash = profileResult.profile.cash;
				app.userManager.userStatus = profileResult.profile.userStatus;

				// The fresh copy is persisted before redrawing, so the cached values shown on the
				// next visit match this reply.
				app.userManager.save(ProfileActivity.this);
				showProfile();
			}
		});
	}

	private void showAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_select_account);

		// The dialog index i points into this same list, which is why it is captured as final for
		// the click handler.
		final List<String> accountList = CommonUtils.getGoogleEmails(ProfileActivity.this);
		builder.setItems(accountList.toArray(new String[accountList.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mailView.setText(accountList.get(i));
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		alertDialog.show();
	}

	private void showYearDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_select_year);

		builder.setItems(yearList.toArray(new String[yearList.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				ageView.setText(yearList.get(i));
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		alertDialog.show();
	}

	private void showCountryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_select_country);

		// Names come from country_name and codes from country_code at the same index, so both
		// arrays must stay in the same order and length.
		builder.setItems(R.array.country_name, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String country = getResources().getStringArray(R.array.country_name)[i];
				String country_code = getResources().getStringArray(R.array.country_code)[i];
				countryView.setText(country);
				// The tag holds the code, and saveProfile sends the tag, not the displayed name,
				// as the country.
				countryView.setTag(country_code);

				// The flag drawable is named after the country code
				countryView.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(country_code, "drawable", getPackageName()), 0, 0, 0);
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		alertDialog.show();
	}

	private void showPhotoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_select_photo);

		builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Item 0 of photo_select opens the camera; any other item opens the gallery.
				if (i == 0) {
					takePhoto();
				} else {
					pickImageFromGallery();
				}
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setCancelable(true);

		alertDialog.show();
	}

	/**
	 * Checks nickname, birth text and motto in that order and shows only the first failing
	 * message. With a cropped avatar it uploads that one file and saves only after the upload
	 * succeeds; otherwise it saves at once with uploadedAvatarUrl as it stands.
	 */
	private void validateAndSave() {
		// 현재까지 도착한 자료 체크
		if (StringUtils.isEmpty(nicknameEdit.getText().toString())) {
			Toast.makeText(this, R.string.profile_nickname_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(ageView.getText().toString())) {
			Toast.makeText(this, R.string.profile_birth_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(mottoEdit.getText().toString())) {
			Toast.makeText(this, R.string.profile_motto_empty, Toast.LENGTH_SHORT).show();
		} else if (!StringUtils.isEmpty(avatarPath)) {
			List<String> paths = new ArrayList<>();
			paths.add(avatarPath);

			// A one-element array holding just the cropped avatar path.
			app.dataManager.uploadFiles(this, 0, paths.toArray(new String[paths.size()]), new ApiClient.ApiCallback() {
				@Override
				public void onFailure(int errorCode, String errorMessage) {
					// On upload failure saveProfile is never called, so nothing of the form is
					// sent.
					Toast.makeText(ProfileActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(ApiClient.ApiResult result) {
					ApiClient.UploadResult uploadResult = (ApiClient.UploadResult) result;
					// One path was sent, so the first returned URL belongs to it.
					uploadedAvatarUrl = uploadResult.fileUrls.get(0);

					saveProfile();
				}
			});
		} else {
			saveProfile();
		}
	}

	private void saveProfile() {
		// Sex is sent as 0 when male is checked and 1 otherwise; the birth year is the age label
		// with the suffix removed, e.g. "1985"+suffix gives 1985; the country is the code from
		// countryView's tag.
		app.dataManager.updateMyInfo(this, app.userManager.uid, uploadedAvatarUrl, mailView.getText().toString(), nicknameEdit.getText().toString(), maleRadio.isChecked() ? 0 : 1,
				Integer.parseInt(ageView.getText().toString().replace(getString(R.string.common_year), "")),
				mottoEdit.getText().toString(), alarmNoteCheck.isChecked(), alarmVideoCheck.isChecked(), waitingRoomCheck.isChecked(), (String) countryView.getTag(), new ApiClient.ApiCallback() {
					@Override
					public void onFailure(int errorCode, String errorMessage) {
						Toast.makeText(ProfileActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ApiClient.ApiResult result) {
						ApiClient.UserProfileResult profileResult = (ApiClient.UserProfileResult) result;

						app.userManager.profileImage = profileResult.profile.profileImage;
						app.userManager.nickname = profileResult.profile.nickname;
						app.userManager.email = profileResult.profile.email;
						app.userManager.motto = profileResult.profile.motto;
						app.userManager.sex = profileResult.profile.sex;
						app.userManager.birth = profileResult.profile.birth;
						app.userManager.flag = profileResult.profile.flag;
						app.userManager.country = profileResult.profile.country;
						app.userManager.alarmNote = profileResult.profile.alarmNote;
						app.userManager.alarmVideo = profileResult.profile.alarmVideo;
						app.userManager.waiting = profileResult.profile.waiting;
						app.userManager.point = profileResult.profile.point;
						app.userManager.cash = profileResult.profile.cash;
						app.userManager.userStatus = profileResult.profile.userStatus;

						// The server's copy of the profile is stored, not the form values, before
						// the screen closes.
						app.userManager.save(ProfileActivity.this);

						Toast.makeText(ProfileActivity.this, R.string.profile_update_completed, Toast.LENGTH_LONG).show();
						finish();
					}
				});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up is handled exactly like the back key.
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_profile2);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// app must be set before showProfile, which reads app.userManager; the cached profile is
		// drawn first and the network load follows.
		app = (MyApplication) getApplicationContext();
		initViews();
		showProfile();

		loadProfile();
	}

	@Override
	protected void onDestroy() {
		// The cropped avatar file is removed when the screen goes away, whether or not it was
		// saved.
		FileUtils.deleteRecursively(avatarPath);
		super.onDestroy();
	}

	public void pickImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		// Request code 101 routes the picked image to the gallery branch of onActivityResult.
		startActivityForResult(intent, 101);
	}

	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A timestamped file in the app's external files folder, e.g. tmp_<millis>.jpg; the camera
		// writes the full photo there through EXTRA_OUTPUT, and imageUri keeps that location for
		// the crop step.
		String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		imageUri = Uri.fromFile(new File(getExternalFilesDir(null).getPath(), fileName));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 100);
	}

	/**
	 * Source image for the crop: set by takePhoto for the camera, or from the returned intent for
	 * the gallery.
	 */
	private Uri imageUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and leave the current avatar in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 203:
					// Cropped image is ready
					ImageLoader.getInstance().displayImage("file://" + tempImagePath, userIcon);
					FileUtils.deleteRecursively(avatarPath);

					avatarPath = tempImagePath;
					break;
				case 100:
				case 101:
					// Only the gallery returns the image in the intent; the camera's image is
					// already at imageUri.
					if (requestCode == 101) {
						imageUri = data.getData();
					}

					// A new timestamped output path per crop, so each crop writes its own file.
					tempImagePath = getExternalFilesDir(null).getPath() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					Uri outputUri = Uri.fromFile(new File(tempImagePath));

					// The crop is locked to a 1:1 square with guidelines shown; its result comes
					// back to this method.
					CropImage.activity(imageUri).setOutputUri(outputUri).setAspectRatio(1, 1)
							.setFixAspectRatio(true)
							.setGuidelines(CropImageView.Guidelines.ON)
							.start(ProfileActivity.this);
					break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before any click is handled, so dialogs and new screens open
		// without it.
		KeyboardUtils.hideKeyboard(this, nicknameEdit);
		switch (view.getId()) {
			case R.id.tvMail:
				showAccountDialog();
				break;
			case R.id.tvAge:
				showYearDialog();
				break;
			case R.id.tvCountry:
				showCountryDialog();
				break;
			case R.id.btn_select_image:
				showPhotoDialog();
				break;
			case R.id.ll_point: {
				// Open the charge tab of the main screen
				Intent intent = new Intent(this, MainActivity.class);
				intent.setAction("ShowChargeTabAction");
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
				// this one included, are closed and the intent goes to that instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
			case R.id.ll_cash:
				startActivity(new Intent(ProfileActivity.this, RefundActivity.class));
				break;
			case R.id.btRegister:
				// The form is saved only through validateAndSave, never by calling saveProfile
				// directly.
				validateAndSave();
				break;
		}
	}
}
