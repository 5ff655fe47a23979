/*
 * Shows the user's point balance and lets them buy one of six items with Alipay or WeChat Pay.
 * Each button maps to an item index from 0 to 5, a dialog picks the method, and the data manager
 * fetches an order from the server. That order goes either to the Alipay SDK on a worker thread or
 * to the host activity's WeChat Pay call. The Alipay outcome returns through payHandler as a
 * toast. A payment-success broadcast, caught by the receiver registered with the view, shows a
 * toast and redraws the cached balance, which the user manager holds and the server refreshes once
 * per view creation.
 */
package com.valmetra.fragment;

import android.support.v4.app.Fragment;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.api.ApiClient;
import com.valmetra.dialog.PayMethodDialog;
import com.valmetra.model.PaymentUtils;
import com.valmetra.pay.PayResult;

import java.text.NumberFormat;
import java.util.Map;

public class ChargeFragment extends Fragment implements View.OnClickListener {

	private MyApplication application;

	private TextView pointView;

	/**
	 * Cast in onCreateView, so this fragment works only inside MainActivity.
	 */
	MainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_charge2, container, false);

		activity = (MainActivity) getActivity();

		application = (MyApplication) getActivity().getApplicationContext();

		initViews(v);

		// onResume shows the cached balance at once; this server call replaces it when the
		// response arrives.
		refreshPoints();

		// register payment receiver
		getActivity().registerReceiver(paymentReceiver, new IntentFilter("com.valmetra.baidu.payment_success"));

		return v;

	}

	@Override
	public void onResume() {
		super.onResume();

		showPoints();

	}


	@Override
	public void onDestroyView() {

		// Matches the registration made in onCreateView, so registrations and unregistrations stay
		// one to one when the view is recreated; unregistering a receiver that is not registered
		// throws.
		getActivity().unregisterReceiver(paymentReceiver);

		super.onDestroyView();

	}


	// payment receiver
	private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {


			if (intent.getAction().equals("com.valmetra.baidu.payment_success")) {

				// A missing type reads as 1 and a missing amount as 0. A zero or negative amount,
				// or a type that PaymentUtils rejects, gives no toast and no redraw.
				int paymentType = intent.getIntExtra("payment_type", 1);

				int charge = intent.getIntExtra("purchased_point", 0);

				if (charge > 0 && PaymentUtils.isPaymentMethod(paymentType)) {

					getString(PaymentUtils.getPaymentNameResId(paymentType));
					Toast.makeText(getActivity(), "支付成功!", Toast.LENGTH_SHORT).show();

					// refresh points
					showPoints();

				}
			}

		}
	};


	private void refreshPoints() {

		application.dataManager.getChargeInfo(getActivity(), application.userManager.uid, new ApiClient.ApiCallback() {
			@Override
			public void onFailure(int errorCode, String message) {

			}

			@Override
			public void onSuccess(ApiClient.ApiResult result) {

				ApiClient.ChargeInfoResult chargeInfoResult = (ApiClient.ChargeInfoResult) result;

				// The balance is stored even after the fragment has detached; only the redraw is
				// skipped, because showPoints needs the view.
				application.userManager.point = chargeInfoResult.point;

				// refresh points
				if (getActivity() != null) {
					showPoints();
				}

			}

		});

	}


	private void showPoints() {
		// Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
		pointView.setText(NumberFormat.getNumberInstance().format(application.userManager.point));
	}


	private void initViews(View view) {

		pointView = (TextView) view.findViewById(R.id.tvPoint);

		view.findViewById(R.id.btn_item1_purchase).setOnClickListener(this);

		view.findViewById(R.id.btn_item2_purchase).setOnClickListener(this);

		view.findViewById(R.id.btn_item3_purchase).setOnClickListener(this);

		view.findViewById(R.id.btn_item4_purchase).setOnClickListener(this);

		view.findViewById(R.id.btn_item5_purchase).setOnClickListener(this);

		view.findViewById(R.id.btn_item6_purchase).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// The six buttons map in order to item indexes 0 to 5, which the order requests send to
		// the server.
		switch (v.getId()) {
			case R.id.btn_item1_purchase:
				confirmPurchase(0);
				break;
			case R.id.btn_item2_purchase:
				confirmPurchase(1);
				break;
			case R.id.btn_item3_purchase:
				confirmPurchase(2);
				break;
			case R.id.btn_item4_purchase:
				confirmPurchase(3);
				break;
			case R.id.btn_item5_purchase:
				confirmPurchase(4);
				break;
			case R.id.btn_item6_purchase:
				confirmPurchase(5);
				break;
		}
	}

	private void submitOrder(String mchId, String nonceStr, String prepayid, String sign, String timeStamp) {

		activity.startWeChatPay(mchId, nonceStr, prepayid, sign, timeStamp);

	}


	/**
	 * The chosen method sets the route: Alipay fetches one signed order string, while WeChat Pay
	 * fetches the separate fields of a prepay order.
	 */
	private void confirmPurchase(final int itemIndex) {

		PayMethodDialog.show(getActivity(), new PayMethodDialog.OnPayMethodListener() {

			@Override
			public void onAlipaySelected() {
				createAlipayOrder(itemIndex);
			}

			@Override
			public void onWechatPaySelected() {
				purchaseItem(itemIndex);
			}
		});

	}

	private void payWithAlipay(final String orderInfo) {

		// payV2 waits for the payment outcome, so it runs on its own thread. The result map goes
		// to payHandler so the toast is shown on the thread that created the handler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(getActivity());
				// 调用支付接口，获取支付结果
				Map<String, String> result = alipay.payV2(orderInfo, true);

				Log.i("msp", result.toString());

				Message msg = new Message();
				// Code 1 is the only one payHandler acts on; any other code is ignored.
				msg.what = 1;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};

		Thread alipayThread = new Thread(payRunnable);
		alipayThread.start();

	}

	private void createAlipayOrder(final int itemIndex) {

		application.dataManager.getAliPayOrderInfo(getActivity(), application.userManager.uid, itemIndex, new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int errorCode, String message) {
				// Both failure paths show the server's message as is.
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiClient.ApiResult result) {

				ApiClient.AliPayOrderResult aliPayOrderResult = (ApiClient.AliPayOrderResult) result;

				payWithAlipay(aliPayOrderResult.signedOrderInfo);

			}

		});

		}

	private void purchaseItem(final int itemIndex) {

		application.dataManager.getWeChatPayOrderInfo(getActivity(), application.userManager.uid, itemIndex, new ApiClient.ApiCallback() {

			@Override
			public void onFailure(int errorCode, String message) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ApiClient.ApiResult result) {

				ApiClient.WeChatPayOrderResult weChatPayOrderResult = (ApiClient.WeChatPayOrderResult) result;

				// submit order
				submitOrder(weChatPayOrderResult.mchId,
						weChatPayOrderResult.nonceStr,
						weChatPayOrderResult.prepayId,
						weChatPayOrderResult.sign,
						weChatPayOrderResult.timestamp);

			}

		});

	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the fragment.
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PayResult payResult;
			switch (msg.what) {
				case 1:


					// This unchecked cast holds because payWithAlipay is the only sender of code
					// 1, and it always sends the SDK's result map.
					payResult = new PayResult((Map<String, String>) msg.obj);
					payResult.parseResult();
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						// Only a toast; the points shown are not refreshed on this path.
						Toast.makeText(getActivity(), "支付成功! 交易验签后，马上给您暖豆!", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "支付失败", Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
			}
		}
	};

}
