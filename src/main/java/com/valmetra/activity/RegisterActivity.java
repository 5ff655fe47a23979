/*
 * Sign-up form for a new user. initViews prefills the email, builds the birth-year list and hides
 * the progress bar; the email and year fields open picker dialogs. register checks the form, locks
 * the button and sends the fields with device, phone, push token and referrer data. On success the
 * server's profile becomes app.userManager, is saved, and the main screen opens in place of this
 * one; on failure the button is unlocked. Back presses go through ExitConfirmHelper.
 */
package com.valmetra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient;
import com.valmetra.model.CurrentUser;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.ExitConfirmHelper;
import com.valmetra.utils.KeyboardUtils;
import com.valmetra.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private MyApplication app;

	private TextView mailView;
	private TextView ageView;
	private EditText nicknameEdit, mottoEdit;
	private RadioButton maleRadio;
	private CheckBox alarmNoteCheck, alarmVideoCheck;
	private Button registerButton;
	private ProgressBar loadingBar;
	private ExitConfirmHelper exitHelper;

	/**
	 * Same 51 labels as the profile screen, 2000 down to 1950, each with the common_year suffix.
	 */
	ArrayList<String> yearList = new ArrayList<String>();

	private void initViews() {
		mailView = (TextView) findViewById(R.id.tvMail);
		// Starts with the email from CommonUtils; the account dialog can replace it.
		mailView.setText(CommonUtils.getGoogleEmail(this));
		mailView.setOnClickListener(this);

		nicknameEdit = (EditText) findViewById(R.id.etNickname);
		mottoEdit = (EditText) findViewById(R.id.tvMotto);
		ageView = (TextView) findViewById(R.id.tvAge);
		ageView.setOnClickListener(this);
		maleRadio = (RadioButton) findViewById(R.id.btSexMale);

		alarmNoteCheck = (CheckBox) findViewById(R.id.swAlarmNote);
		alarmVideoCheck = (CheckBox) findViewById(R.id.swAlarmVideo);

		for (int year = 2000; year >= 1950; year--) {
			yearList.add(String.format("%d%s", year, getString(R.string.common_year)));
		}

		registerButton = (Button) findViewById(R.id.btRegister);
		registerButton.setOnClickListener(this);

		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		// Hidden until a registration request is in flight.
		loadingBar.setVisibility(View.GONE);
	}

	private void showAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_select_account);

		final List<String> accountList = CommonUtils.getGoogleEmails(RegisterActivity.this);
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

	private void register() {
		// 현재까지 도착한 자료 체크
		if (StringUtils.isEmpty(nicknameEdit.getText().toString())) {
			Toast.makeText(this, R.string.profile_nickname_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(ageView.getText().toString())) {
			Toast.makeText(this, R.string.profile_birth_empty, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(mottoEdit.getText().toString())) {
			Toast.makeText(this, R.string.profile_motto_empty, Toast.LENGTH_SHORT).show();
		} else {
			// Locking the button stops a second submission while the request is pending; it is
			// unlocked only on failure, since success leaves this screen.
			registerButton.setEnabled(false);
			loadingBar.setVisibility(View.VISIBLE);

			// Sex is sent as 0 for male and 1 otherwise, and the birth year is the age label with
			// the year suffix removed, as on the profile screen.
			app.dataManager.register(this,
					mailView.getText().toString(),
					CommonUtils.getPhoneNumber(this),
					"",
					nicknameEdit.getText().toString(),
					mottoEdit.getText().toString(),
					maleRadio.isChecked() ? 0 : 1,
					Integer.parseInt(ageView.getText().toString().replace(getString(R.string.common_year), "")),
					CommonUtils.getDeviceSerial(this),
					app.pushToken,
					alarmNoteCheck.isChecked(),
					alarmVideoCheck.isChecked(),
					CurrentUser.getReferrerPath(this),
					CurrentUser.getReferrerId(this),
					new ApiClient.ApiCallback() {
						@Override
						public void onFailure(int errorCode, String errorMessage) {
							Toast.makeText(RegisterActivity.this, errorMessage, Toast.LENGTH_SHORT).show();

							loadingBar.setVisibility(View.GONE);
							registerButton.setEnabled(true);
						}

						@Override
						public void onSuccess(ApiClient.ApiResult result) {
							ApiClient.UserProfileResult profileResult = (ApiClient.UserProfileResult) result;

							// The whole userManager object is replaced by the returned profile
							// rather than copied field by field.
							app.userManager = profileResult.profile;
							app.userManager.save(RegisterActivity.this);

							Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
							startActivity(intent);

							// Finishing here keeps back from the main screen from returning to the
							// sign-up form.
							finish();
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		// The screen closes only when handleBackPress returns true; otherwise the press is
		// consumed and nothing else happens.
		if (exitHelper.handleBackPress()) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before any click is dispatched.
		KeyboardUtils.hideKeyboard(this, nicknameEdit);
		switch (view.getId()) {
			case R.id.tvMail:
				showAccountDialog();
				break;
			case R.id.tvAge:
				showYearDialog();
				break;
			case R.id.btRegister:
				register();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// exitHelper must exist before the first back press, since onBackPressed uses it without a
		// null check.
		exitHelper = new ExitConfirmHelper(this);
		app = (MyApplication) getApplicationContext();
		initViews();
	}
}
