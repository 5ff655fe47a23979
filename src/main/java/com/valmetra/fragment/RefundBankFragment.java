/*
 * A form for withdrawing cash to a bank account. The bank and the amount are picked from dialogs,
 * and the amount is kept as a tag in cash units, with money equal to cash divided by 100.
 * Submitting checks the cached cash balance and each required field, then asks for confirmation
 * before calling refundBank. On success the cached point and cash values are replaced and the host
 * RefundActivity's title is refreshed.
 */
package com.valmetra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.RefundActivity;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.PointResult;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.utils.StringUtils;

import java.text.NumberFormat;

public class RefundBankFragment extends Fragment {

	MyApplication app;

	private EditText holderInput;
	private EditText phoneInput;
	private EditText citizenIdInput; 
	private EditText addressInput;
	private EditText accountInput;
	private TextView bankText;
	private TextView withdrawCashText;
	private TextView withdrawMoneyText;

	/**
	 * The bundle is empty, so onCreate finds arguments but reads nothing from them.
	 */
	public static RefundBankFragment newInstance() {
		RefundBankFragment fragment = new RefundBankFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private void showBankPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("银行 选择");
		builder.setItems(R.array.withdraw_bank, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The display text is taken from the same array that fills the list, matched by
				// index.
				bankText.setText(getResources().getStringArray(R.array.withdraw_bank)[which]);
				dialog.dismiss();
			}

		});

		AlertDialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();
	}

	private void showCashPicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("申请金币 选择");
		builder.setItems(R.array.withdraw_cash, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The amount depends on the index order of withdraw_cash; an index outside 0 to 4
				// leaves 0. Integer division gives the money value: 10000 becomes 100 and 5000
				// becomes 50.
				int cash = 0;
				if (which == 0) {
					cash = 5000;
				} else if (which == 1) {
					cash = 8000;
				} else if (which == 2) {
					cash = 10000;
				} else if (which == 3) {
					cash = 15000;
				} else if (which == 4) {
					cash = 100000;
				}

				int money = cash / 100;

				withdrawCashText.setText(NumberFormat.getNumberInstance().format(cash) + getString(R.string.common_cash));
				// The raw int goes in the tag because the text holds a formatted number with a
				// unit; submitRefund sends the tag, not the text.
				withdrawCashText.setTag(cash);

				withdrawMoneyText.setText(NumberFormat.getNumberInstance().format(money) + getString(R.string.common_yuan));
				withdrawMoneyText.setTag(money);

				dialog.dismiss();
			}

		});

		AlertDialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		dialog.show();

	}

	private void submitRefund() {
		// Compares the cached balance, not the selected amount, against 50. A lower balance stops
		// the submit before any field is checked.
		if (app.userManager.cash < 50) {
			Toast.makeText(getContext(), R.string.cash_not_enough, Toast.LENGTH_SHORT).show();
			return;
		}
		// Fields are checked in form order, and the first empty one shows its toast.
		if (StringUtils.isEmpty(holderInput.getText().toString())) {
			Toast.makeText(getContext(), "请您填写户名", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(phoneInput.getText().toString())) {
			Toast.makeText(getContext(), "请您填写手机", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(citizenIdInput.getText().toString())) {
			Toast.makeText(getContext(), "请您填写客户号码", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(addressInput.getText().toString())) {
			Toast.makeText(getContext(), "请您填写地址", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(bankText.getText().toString())) {
			Toast.makeText(getContext(), "请您填写银行", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(accountInput.getText().toString())) {
			Toast.makeText(getContext(), "请您填写账号", Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(withdrawCashText.getText().toString())) {
			Toast.makeText(getContext(), "请您填写申请金币", Toast.LENGTH_SHORT).show();
		} else {
			// The request is sent only when the confirm button's listener runs.
			MessageDialog.show(
					getContext(), 
					"退税申请", 
					"환급신청하시겠습니까?", 
					"确定", 
					"取消", 
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The amount comes from the tag set by showCashPicker, not from the
							// displayed text.
							app.dataManager.refundBank(
									getContext(),
									app.userManager.uid,
									holderInput.getText().toString(),
									phoneInput.getText().toString(),
									citizenIdInput.getText().toString(),
									addressInput.getText().toString(),
									bankText.getText().toString(),
									accountInput.getText().toString(),
									(Integer) withdrawCashText.getTag(),
									new ApiCallback() {

										@Override
										public void onFailure(int statusCode, String errorString) {
											Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onSuccess(ApiResult result) {
											PointResult rs = (PointResult) result;

											// The server's balances replace the cached ones. The
											// cast requires RefundActivity as the host.
											app.userManager.point = rs.point;
											app.userManager.cash = rs.cash;

											((RefundActivity) getActivity()).updatePointTitle();

											Toast.makeText(getContext(), R.string.refund_paypal_13, Toast.LENGTH_SHORT).show();
										}
										
									}
							);
						}
						
					});
		}
	}

	/* Bind layout views to fields */
	private void bindViews(View fragmentView) {
		Context context = fragmentView.getContext();

		holderInput = (EditText) fragmentView.findViewById(R.id.etBankHolder);
		phoneInput = (EditText) fragmentView.findViewById(R.id.etPhoneNumber);
		citizenIdInput = (EditText) fragmentView.findViewById(R.id.etCitizenId);
		addressInput = (EditText) fragmentView.findViewById(R.id.etAddress);
		accountInput = (EditText) fragmentView.findViewById(R.id.etAccountNumber);

		bankText = (TextView) fragmentView.findViewById(R.id.tvBank);
		// The bank and the amount are chosen from picker dialogs, not typed.
		bankText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBankPicker();
			}

		});

		withdrawCashText = (TextView) fragmentView.findViewById(R.id.tvWithdrawCash);
		withdrawCashText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCashPicker();
			}

		});

		withdrawMoneyText = (TextView) fragmentView.findViewById(R.id.tvWithdrawMoney);

		fragmentView.findViewById(R.id.btRefund).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitRefund();
			}

		});
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState
	) {
		View fragmentView = inflater.inflate(R.layout.fragment_refund_bank, container, false);

		// app gives access to the shared userManager and dataManager used by submitRefund.
		app = (MyApplication) getActivity().getApplicationContext();

		bindViews(fragmentView);
		return fragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		}
	}

}
