/*
 * Lets the user buy points with AliPay and shows the current point balance. Tapping one of six
 * item rows makes purchase ask the server for a signed order. pay then runs the blocking AliPay
 * call on a worker thread and hands the result map to paymentHandler on the main thread, which
 * shows a success or failure toast. loadPoints fetches the balance into the shared userManager,
 * and refreshPoints draws it; refreshPoints also runs on resume and when the payment success
 * broadcast arrives.
 */
package com.valmetra.activity;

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
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient.AliPayOrderResult;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.ChargeInfoResult;
import com.valmetra.pay.PayResult;

import java.text.NumberFormat;
import java.util.Map;

public class ChargeActivity extends BaseActivity implements View.OnClickListener {
	private MyApplication app;
	private TextView pointsView;
    
    /**
     * Requests a signed order for the given pinType (0 to 5, one per item row) for the current
     * uid. A failure shows the server's message; a success passes the signed order string straight
     * to pay.
     */
    private void purchase(int pinType) {
    	app.dataManager.getAliPayOrderInfo(
    			this, 
    			app.userManager.uid, 
    			pinType, 
    			new ApiCallback() {
					@Override
					public void onFailure(int errorCode, String errorMessage) {
						Toast.makeText(ChargeActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ApiResult b) {
						AliPayOrderResult result = (AliPayOrderResult) b;
						pay(result.signedOrderInfo);
					}
				});
    }
    
    /**
     * The handler is created as a field while the activity is built on the main thread, so its
     * messages are handled on the main thread, where toasts can be shown.
     */
    @SuppressLint("HandlerLeak")
	private Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1, the value pay sends, is handled; any other message is ignored.
            switch (msg.what) {
                case 1: {
                	PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parseResult();
                    
                    String strRet = payResult.getResultStatus();
					// Only the status "9000" shows the success toast; every other status,
					// including an empty one, shows the failure toast.
					if (TextUtils.equals(strRet, "9000")) {
						Toast.makeText(
								ChargeActivity.this, 
								"支付成功! 交易验签后，马上给您暖豆!", 
								Toast.LENGTH_SHORT
								).show();
					}
					else {
						Toast.makeText(
								ChargeActivity.this, 
								"支付失败", 
								Toast.LENGTH_SHORT
								).show();
					}
                    
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    private void pay(final String orderInfo) {
        // payV2 blocks until the AliPay flow ends, so it runs on a new thread rather than the UI
        // thread, and its result returns through paymentHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(ChargeActivity.this);
                
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Log.i("msp", result.toString());
                
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                paymentHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

	/**
	 * Rows rl_item1 to rl_item6 all route to onClick, which maps them to pin types 0 to 5 in
	 * order.
	 */
	private void bindViews() {
		pointsView = (TextView) findViewById(R.id.tvPoint);
		
		findViewById(R.id.rl_item1).setOnClickListener(this);
		findViewById(R.id.rl_item2).setOnClickListener(this);
		findViewById(R.id.rl_item3).setOnClickListener(this);
		findViewById(R.id.rl_item4).setOnClickListener(this);
		findViewById(R.id.rl_item5).setOnClickListener(this);
		findViewById(R.id.rl_item6).setOnClickListener(this);
	}
	
	private void loadPoints() {
		// A failed request is ignored and the cached balance stays on screen. A success stores
		// point and cash in userManager and then redraws.
		app.dataManager.getChargeInfo(this, app.userManager.uid, new ApiCallback() {
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				
			}

			@Override
			public void onSuccess(ApiResult b) {
				ChargeInfoResult data = (ChargeInfoResult) b;
				app.userManager.point = data.point;
				app.userManager.cash = data.cash;
				refreshPoints();
			}
		});
	}

	private void refreshPoints() {
		// Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
		pointsView.setText(NumberFormat.getNumberInstance().format(app.userManager.point));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_item1: {
				purchase(0);
				break;
			}
			case R.id.rl_item2: {
				purchase(1);
				break;
			}
			case R.id.rl_item3: {
				purchase(2);
				break;
			}
			case R.id.rl_item4: {
				purchase(3);
				break;
			}
			case R.id.rl_item5: {
				purchase(4);
				break;
			}
			case R.id.rl_item6: {
				purchase(5);
				break;
			}
		}
	}
	
	private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a positive purchased_point shows the toast and redraws; a missing extra
			// defaults to 0 and is ignored.
			if (action.equals("com.valmetra.baidu.payment_success")) {
				int point = intent.getIntExtra("purchased_point", 0);
				if (point > 0) {
					Toast.makeText(
							ChargeActivity.this, 
							String.format("AliPay를 통하여 %d포인트를 구매하였습니다.", point), 
							Toast.LENGTH_SHORT
							).show();
					
					refreshPoints();
				}
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_charge2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        app = (MyApplication) getApplicationContext();
        initBase();
        // bindViews must run before loadPoints, because the success callback calls refreshPoints,
        // which writes into pointsView.
        bindViews();
        loadPoints();
        
        // The receiver is registered here and unregistered in onDestroy, so it receives broadcasts
        // for the whole life of the screen, including while paused.
        registerReceiver(paymentReceiver, new IntentFilter("com.valmetra.baidu.payment_success"));
    }
    
    @Override
    public void onDestroy() {
    	unregisterReceiver(paymentReceiver);
    	super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Shows the cached balance every time the screen returns, whether or not a new server
    	// answer has arrived.
    	refreshPoints();
    }
    
    @Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}
}
