/*
 * Shows and edits the signed-in user's profile, which is cached in app.userManager. onCreateView
 * binds the views and draws the cached values, then asks the server for fresh data and redraws.
 * The avatar path runs from a photo-source dialog to a camera or gallery intent, then to a square
 * crop; the crop result sets avatarPath. Submitting checks the form, uploads that file first if
 * one is set, and then sends the form with updateMyInfo, storing the server's reply. The point and
 * cash rows open other screens.
 */
package com.valmetra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.activity.RefundActivity;
import com.valmetra.api.ApiClient;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.UploadResult;
import com.valmetra.api.ApiClient.UserProfileResult;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment implements View.OnClickListener {

	MainActivity activity;
	private MyApplication app;

	private ImageView userIcon;
	private EditText nicknameInput;
	private TextView ageText;
	private EditText mottoInput;

	private RadioButton maleButton;
	private RadioButton femaleButton;
	private CheckBox alarmNoteCheck;
	private CheckBox alarmVideoCheck;
	private CheckBox waitingRoomCheck;

	private TextView pointText;
	private TextView cashText;

	/**
	 * Sent unchanged by saveProfile, so it stays empty unless an avatar upload succeeded while
	 * this fragment instance was alive.
	 */
	private String uploadedAvatarUrl = "";
	/**
	 * Filled by bindViews and read by index in the year picker, so its order must match the
	 * dialog's item order.
	 */
	ArrayList<String> yearOptions = new ArrayList<String>();

	// camera capture intent variables
	private Uri imageUri;
	/**
	 * Output file of the most recent crop request; it becomes avatarPath only when the crop result
	 * arrives.
	 */
	private String tempImagePath;
	/**
	 * Last finished crop, which submitProfile uploads; the file is deleted when a newer crop
	 * replaces it or when the view is destroyed.
	 */
	private String avatarPath;

	/**
	 * Copies cached userManager fields into the views without any network call. With no profile
	 * image, a drawable is chosen by sex: 0 gives the male icon, anything else the female one. A
	 * sex value other than 0 or 1 leaves both radio buttons unchecked.
	 */
	private void showProfile() {
		if (!StringUtils.isEmpty(app.userManager.profileImage))
			ImageLoader.getInstance().displayImage(app.userManager.profileImage, userIcon);
		else
			userIcon.setImageResource(app.userManager.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
		nicknameInput.setText(app.userManager.nickname);
		mottoInput.setText(app.userManager.motto);
		// The year suffix is appended here and stripped again in saveProfile before parsing, so a
		// birth of 1990 is shown as 1990 plus the suffix and sent back as 1990.
		ageText.setText(app.userManager.birth + getString(R.string.common_year));
		maleButton.setChecked(app.userManager.sex == 0);
		femaleButton.setChecked(app.userManager.sex == 1);
		alarmNoteCheck.setChecked(app.userManager.alarmNote);
		alarmVideoCheck.setChecked(app.userManager.alarmVideo);
		waitingRoomCheck.setChecked(app.userManager.waiting);
		pointText.setText(NumberFormat.getNumberInstance().format(app.userManager.point));
		cashText.setText(NumberFormat.getNumberInstance().format(app.userManager.cash));
	}

	/**
	 * Fetches the profile by uid and device serial. On success it overwrites every cached field.
	 * On failure nothing happens, and the cached values drawn earlier stay on screen.
	 */
	private void loadProfile() {
		app.dataManager.getMyInfo(
				getActivity(), 
				app.userManager.uid, 
				CommonUtils.getDeviceSerial(getActivity()), 
				new ApiClient.ApiCallback() {

					@Override
					public void onFailure(int statusCode, String errorString) {

					}

					@Override
					public void onSuccess(ApiResult result) {
						// The cast assumes the data manager hands this callback a
						// UserProfileResult.
						UserProfileResult rs = (UserProfileResult) result;

						app.userManager.profileImage = rs.profile.profileImage;
						app.userManager.nickname = rs.profile.nickname;
						app.userManager.level = rs.profile.level;
						app.userManager.motto = rs.profile.motto;
						app.userManager.sex = rs.profile.sex;
						app.userManager.birth = rs.profile.birth;
						app.userManager.flag = rs.profile.flag;
						app.userManager.country = rs.profile.country;
						app.userManager.alarmNote = rs.profile.alarmNote;
						app.userManager.alarmVideo = rs.profile.alarmVideo;
						app.userManager.waiting = rs.profile.waiting;
						app.userManager.point = rs.profile.point;
						app.userManager.cash = rs.profile.cash;
						app.userManager.score = rs.profile.score;

						// Storing and redrawing need getActivity(). When it is null the in-memory fields are
						// still updated but are not saved or shown.
						if (getActivity() != null) {
							app.userManager.save(getActivity());
							showProfile();
						}
					}

				}
		);
	}

	/**
	 * The tapped index selects from yearOptions: 0 gives 2000 and 50 gives 1950. Only ageText
	 * changes; userManager.birth is not touched until a save succeeds.
	 */
	private void showYearPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_select_year);
		builder.setItems(yearOptions.toArray(new String[yearOptions.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ageText.setText(yearOptions.get(which));
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();

		// Tapping outside or pressing back closes the dialog and leaves ageText as it was.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();
	}

	/**
	 * Item 0 starts the camera and any other index opens the gallery, so this depends on the order
	 * of the photo_select array.
	 */
	private void showPhotoPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_select_photo);
		builder.setItems(R.array.photo_select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					captureImage();
				else 
					pickImageFromGallery();
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();
	}

	/**
	 * Checks nickname, age text and motto in that order; the first empty one shows a toast and
	 * stops. When a cropped avatar exists, it is uploaded first and saveProfile runs only in the
	 * upload's success callback, so uploadedAvatarUrl holds the new URL. If the upload fails, a
	 * toast is shown and nothing is saved.
	 */
	private void submitProfile() {
		if (StringUtils.isEmpty(nicknameInput.getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_nickname_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(ageText.getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_birth_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(mottoInput.getText().toString())) {
			Toast.makeText(getActivity(), R.string.profile_motto_empty, Toast.LENGTH_SHORT).show();
		} else if (!StringUtils.isEmpty(avatarPath)) {
			List<String> paths = new ArrayList<String>();
			paths.add(avatarPath);
			app.dataManager.uploadFiles(
					getActivity(),
					0, 
					paths.toArray(new String[paths.size()]),
					new ApiCallback() {

						@Override
						public void onFailure(int statusCode, String errorString) {
							Toast.makeText(app, errorString, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ApiResult result) {
							UploadResult rs = (UploadResult) result;
							// Only one path was uploaded, so the first returned URL is the avatar.
							uploadedAvatarUrl = rs.fileUrls.get(0);
							saveProfile();
						}

					}
			);
		} else saveProfile();
	}

	/**
	 * Sends the form as it stands. Sex is 0 when the male button is checked and 1 otherwise, the
	 * birth year is parsed from ageText after the suffix is removed, and the empty string and "cn"
	 * are fixed arguments. On success the reply replaces the cached fields and a completion toast
	 * is shown.
	 */
	private void saveProfile() {
		app.dataManager.updateMyInfo(
				getActivity(), 
				app.userManager.uid, 
				uploadedAvatarUrl, 
				"", 
				nicknameInput.getText().toString(), 
				(maleButton.isChecked() ? 0 : 1), 
				Integer.parseInt(ageText.getText().toString().replace(getString(R.string.common_year), "")), 
				mottoInput.getText().toString(), 
				alarmNoteCheck.isChecked(), 
				alarmVideoCheck.isChecked(), 
				waitingRoomCheck.isChecked(), 
				"cn", 
				new ApiClient.ApiCallback() {

					@Override
					public void onFailure(int statusCode, String errorString) {
						Toast.makeText(app, errorString, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ApiResult result) {
						UserProfileResult rs = (UserProfileResult) result;

						app.userManager.profileImage = rs.profile.profileImage;
						app.userManager.nickname = rs.profile.nickname;
						app.userManager.level = rs.profile.level;
						app.userManager.motto = rs.profile.motto;
						app.userManager.sex = rs.profile.sex;
						app.userManager.birth = rs.profile.birth;
						app.userManager.flag = rs.profile.flag;
						app.userManager.country = rs.profile.country;
						app.userManager.alarmNote = rs.profile.alarmNote;
						app.userManager.alarmVideo = rs.profile.alarmVideo;
						app.userManager.waiting = rs.profile.waiting;
						app.userManager.point = rs.profile.point;
						app.userManager.cash = rs.profile.cash;
						app.userManager.score = rs.profile.score;

						// The form is not redrawn from the response; the fields keep what was
						// typed. The app context still serves once the user has left this tab.
						app.userManager.save(app);

						// The application context is used because the user may have left this tab
						// by the time the reply arrives.
						Toast.makeText(app, R.string.profile_update_completed, Toast.LENGTH_LONG).show();
					}

				}
		);
	}

	/* Bind layout views to fields */
	private void bindViews(View fragmentView) {
		// Profile info
		userIcon = (ImageView) fragmentView.findViewById(R.id.ivUserIcon);
		nicknameInput = (EditText) fragmentView.findViewById(R.id.etNickname);
		mottoInput = (EditText) fragmentView.findViewById(R.id.tvMotto);

		ageText = (TextView) fragmentView.findViewById(R.id.tvAge);
		// The age is chosen rather than typed: a tap reaches onClick, which opens the year picker.
		ageText.setOnClickListener(this);

		maleButton = (RadioButton) fragmentView.findViewById(R.id.btSexMale);
		femaleButton = (RadioButton) fragmentView.findViewById(R.id.btSexFemale);
		alarmNoteCheck = (CheckBox) fragmentView.findViewById(R.id.swAlarmNote);
		alarmVideoCheck = (CheckBox) fragmentView.findViewById(R.id.swAlarmVideo);
		waitingRoomCheck = (CheckBox) fragmentView.findViewById(R.id.swWaitingRoom);

		// Point/Refund section
		pointText = (TextView) fragmentView.findViewById(R.id.tvPoint);
		cashText = (TextView) fragmentView.findViewById(R.id.tvCash);

		// Buttons
		fragmentView.findViewById(R.id.btn_select_image).setOnClickListener(this);
		// These rows and buttons all dispatch through this fragment's onClick by view id.
		fragmentView.findViewById(R.id.ll_point).setOnClickListener(this);
		fragmentView.findViewById(R.id.ll_cash).setOnClickListener(this);
		fragmentView.findViewById(R.id.btRegister).setOnClickListener(this);

		// Newest first, 2000 down to 1950 inclusive, 51 entries, once per view.
		yearOptions.clear();
		for (int i = 2000; i >= 1950; i --) {
			yearOptions.add(String.format("%d%s", i, getString(R.string.common_year)));
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState
	) {
		View fragmentView = inflater.inflate(R.layout.fragment_profile2, container, false);

		// The cast requires MainActivity as the host; app gives access to the shared userManager
		// and dataManager.
		activity = (MainActivity) getActivity();
		app = (MyApplication) getActivity().getApplicationContext();

		bindViews(fragmentView);
		// Cached values are drawn first so the form is filled while loadProfile's request is still
		// running.
		showProfile();
		loadProfile();

		return fragmentView;
	}

	/**
	 * capturing Camera image will lauch camera app requrest image capture
	 */
	public void captureImage() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo lands in tmp_ followed by the current milliseconds, in the app's external
		// files directory. imageUri is kept in a field because request 100 reads it from there,
		// not from the result intent.
		String filename = String.format("tmp_%s.jpg", System.currentTimeMillis());
		imageUri = Uri.fromFile(new File(getActivity().getExternalFilesDir(null).getPath(), filename));

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		// Request codes 100 (camera) and 101 (gallery) are handled in onActivityResult.
		startActivityForResult(intent, 100);
	}

	/**
	 * Pick image from Gallery
	 */
	public void pickImageFromGallery() {
		// The chosen image's URI comes back in the result intent for request 101.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");

		startActivityForResult(intent, 101);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so avatarPath keeps its previous value.
		if (resultCode == MainActivity.RESULT_OK) {
			switch (requestCode) {
			// Case 100 falls through to 101 on purpose. Only the gallery path replaces imageUri
			// from the intent; the camera path keeps the URI set in captureImage.
			case 100:

			case 101:        
				if (requestCode == 101) {
					imageUri = data.getData();
				}

				// Each crop gets a new temp file. The crop is fixed to a 1:1 aspect ratio and
				// started on the host activity.
				tempImagePath = getActivity().getExternalFilesDir(null).getPath()
						+ String.format("/tmp_%s.jpg", System.currentTimeMillis());
				Uri destUri = Uri.fromFile(new File(tempImagePath));

				CropImage.activity(imageUri)
				.setOutputUri(destUri)
				.setAspectRatio(1, 1)
				.setFixAspectRatio(true)
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(getActivity());

				break;
			// Request 203 is treated as the finished crop: the new file is shown, the previous
			// avatar file is deleted, and the new path is adopted. If the user crops twice, the
			// first file is removed when the second one arrives.
			case 203:
				ImageLoader.getInstance().displayImage("file://" + tempImagePath, userIcon);
				FileUtils.deleteRecursively(avatarPath);
				avatarPath = tempImagePath;
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Removes the last cropped avatar file when the view goes away, whether or not it was
		// uploaded.
		FileUtils.deleteRecursively(avatarPath);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is dispatched, including those that open
		// dialogs.
		KeyboardUtils.hideKeyboard(getActivity(), nicknameInput);
		switch (v.getId()) {
		case R.id.ll_point:
			// Starts MainActivity with the custom action ShowChargeTabAction instead of opening a
			// screen from here.
			Intent pointIntent = new Intent(getActivity(), MainActivity.class);
			pointIntent.setAction("ShowChargeTabAction");
			startActivity(pointIntent);
			break;
		case R.id.ll_cash:
			startActivity(new Intent(getActivity(), RefundActivity.class));
			break;
		case R.id.btn_select_image:
			showPhotoPicker();
			break;
		case R.id.tvAge:
			showYearPicker();
			break;
		case R.id.btRegister:
			submitProfile();
			break;
		default:
			break;
		}
	}
}
