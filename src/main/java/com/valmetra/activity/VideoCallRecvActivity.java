/*
 * Shows the incoming video call screen for the caller passed in the intent. It lights the screen
 * over the lock screen and vibrates until the user accepts, refuses, is cancelled by the caller or
 * times out. onCreate marks the local line busy and sets the shared xmppConnection.inVideoChat
 * flag, then initViews arms a timeout of rejectTime seconds on timeoutHandler. Accepting answers
 * over XMPP, then calls the server's acceptVideoChat and, on success, stores the returned room in
 * roomInfo and hands it to VideoChatActivity. onDestroy checks whether roomInfo is set to decide
 * whether to release the busy line and the inVideoChat flag.
 */
package com.valmetra.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.VideoChatResult;
import com.valmetra.model.Report;
import com.valmetra.model.User;
import com.valmetra.utils.StringUtils;

public class VideoCallRecvActivity extends Activity {

	private MyApplication app = null;
	/**
	 * Caller read from the "user" extra; onCreate finishes before building any views when it is
	 * missing.
	 */
	User peerUser = null;
	/**
	 * Room id kept as text from the "room_id" extra; acceptCall parses it with Integer.parseInt
	 * for the server request and passes the text unchanged to XMPP.
	 */
	String roomId = "";
	/**
	 * Stays null until the server accepts the call; onDestroy treats a non-null value as the sign
	 * that VideoChatActivity now owns the busy line and the inVideoChat flag.
	 */
	Report roomInfo;
	private Vibrator vibrator;
	
	/**
	 * Closes the screen only when the cancel comes from the same uid as peerUser, so a cancel from
	 * a different caller is ignored; a missing from_uid reads as 0.
	 */
	private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VideoRequestCanceled")) {
				int from_uid = intent.getIntExtra("from_uid", 0);
				if (from_uid == peerUser.uid) 
					finish();
			}
		}
	};
	
	/**
	 * Fires after rejectTime seconds if nobody answered; roomInfo is still null then, so onDestroy
	 * also releases the busy line.
	 */
	private Handler timeoutHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			app.xmppConnection.inVideoChat = false;
			finish();
		};
	};
	
	private void initViews() {
		
		// 起動アニメーション
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.video_recv_popup_ani);
		findViewById(R.id.ll_popup).startAnimation(anim);
		
		// プロフィール画像を表示する
		ImageView ivProfile = (ImageView) findViewById(R.id.iv_profile_image);
		// Without a profile image URL the placeholder is the male drawable for sex 0 and the
		// female drawable for any other value.
		if (StringUtils.isEmpty(peerUser.profileImage)) {
			ivProfile.setImageResource(peerUser.sex == 0 ? R.drawable.user_male : R.drawable.user_female);
		} else {
			ImageLoader.getInstance().displayImage(peerUser.profileImage, ivProfile);
		}
		
		// ニックネームを表示する
		TextView tvNickname = (TextView) findViewById(R.id.txt_nickname);
		tvNickname.setText(String.format(getString(R.string.video_01), peerUser.nickname));
		
		// タイムアウト時間を表示する
		TextView tvTimeLimit = (TextView) findViewById(R.id.tvTimeLimit);
		tvTimeLimit.setText(String.format(getString(R.string.video_02), app.userManager.rejectTime));
		
		TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
		
		Button btnAccept = (Button) findViewById(R.id.btn_accept);
		// For a local user with sex 0 the accept button gets another label and the description
		// line is hidden.
		if (app.userManager.sex == 0)  {
			btnAccept.setText(R.string.video_15);
			tvDesc.setVisibility(View.GONE);
		}
		
		// ビデオチャットの開始ボタンを設定する
		findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acceptCall();
			}
		});
		
		// ビデオチャットの拒否ボタンを設定する
		findViewById(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refuseCall();
			}
		});
		
		// 呼び出し応答のタイムアウトを設定する
		if (app.userManager.rejectTime > 0) {
			// A rejectTime of 0 or less arms no timeout; otherwise, for example, 30 becomes a
			// 30000 ms delay. acceptCall, refuseCall and onDestroy each remove message 0 so the
			// timeout cannot fire once the screen has moved on.
			timeoutHandler.sendEmptyMessageDelayed(0, app.userManager.rejectTime * 1000);
		}
	}
	
	private void startVibration() {
        
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
        // Android reads this as alternating off/on times: wait 50 ms, buzz 200, pause 400, buzz
        // 500, pause 3000. Repeat index 0 loops from the start until cancel is called.
        long [] pattern = {
                50, 200, 400, 500, 3000
        };
        
        vibrator.vibrate(pattern, 0);
	}
	
	private void acceptCall() {
		
		// The timeout is stopped first so it cannot finish the activity while the XMPP and server
		// steps are still running.
		timeoutHandler.removeMessages(0);
		
		// ピアとのXMPP接続を試みる
		if (!app.xmppConnection.acceptVideo(peerUser, roomId)) {
			// If answering over XMPP fails, the server is never called and the screen closes;
			// roomInfo stays null, so onDestroy frees the line.
			Toast.makeText(this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		app.dataManager.acceptVideoChat(this, 
				app.userManager.uid, Integer.parseInt(roomId), new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResult result) {
	    		VideoChatResult svcResult = (VideoChatResult)result;
	    		// Setting roomInfo here makes onDestroy leave the busy line and inVideoChat alone,
	    		// because VideoChatActivity keeps the flag set.
	    		roomInfo = svcResult.room;

	    		// The caller becomes the room's creator and the local user its joiner;
	    		// VideoChatActivity picks the peer by comparing these with the local uid.
	    		roomInfo.createUser = peerUser;
	    		roomInfo.joinUser = app.userManager;
	    		
	    		app.databaseHelper.saveUser(peerUser);
	    		// Adds the call to the local chat history under the peer, with the same text the
	    		// caller's side uses but false where the caller passes true.
	    		app.databaseHelper.insertMessage(peerUser, 0, false, getString(R.string.video_03), 0);
	    		
		        Intent intent = new Intent(VideoCallRecvActivity.this, VideoChatActivity.class);
		        intent.putExtra("room_info", roomInfo);
		        startActivity(intent);
		        
		        finish();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				// A failure leaves roomInfo null, so onDestroy also frees the busy line.
				app.xmppConnection.inVideoChat = false;
				
				// Error code -4 for a local user with sex 0 shows the per-minute point rate and
				// opens MainActivity on its charge tab; any other error shows the server's message
				// and closes.
				if (errorCode == -4 && app.userManager.sex == 0) {

					int min = Math.abs(app.userManager.chatPointPerMinute) * 1;
					Toast.makeText(VideoCallRecvActivity.this, 
							String.format(getString(R.string.video_06), min), Toast.LENGTH_LONG).show();
					
					Intent intent = new Intent(VideoCallRecvActivity.this, MainActivity.class);
					intent.setAction("ShowChargeTabAction");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
					finish();
					
				} else {
					
					Toast.makeText(VideoCallRecvActivity.this, errorMessage, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
	}
	
	private void refuseCall() {
		// Tells the caller over XMPP with the reason "refuse" before stopping the timer and
		// clearing the flag.
		app.xmppConnection.rejectVideo(peerUser, "refuse");
		timeoutHandler.removeMessages(0);
		app.xmppConnection.inVideoChat = false;
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call_recv);
		
		app = (MyApplication)getApplicationContext();
		// The line is marked busy (1) here and cleared (0) in onDestroy unless the call was
		// accepted.
		app.dataManager.setLineBusy(this, app.userManager.uid, 1, null);
		// Registered before the peerUser check, so the unregister call in onDestroy also runs when
		// the activity finishes early.
		registerReceiver(cancelReceiver, new IntentFilter("VideoRequestCanceled"));
		
		// VideoCallSendActiviy.onVideoAccepted reads this shared flag and closes itself while it
		// is set.
		app.xmppConnection.inVideoChat = true;
		
		// スクリーンオン・スクリーンロックを解除してアクティビティを前面に表示する
		Window wm = getWindow();
		// These flags let the incoming call appear over the lock screen and turn on the display.
		wm.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// 意図から情報を取得する
		Intent intent = getIntent();
		peerUser = (User) intent.getSerializableExtra("user");
		roomId = intent.getStringExtra("room_id");
		if (peerUser == null) {
			finish();
			return;
		}
		
		// 画面を表示する
		initViews();
		
		// 振動を開始する
		startVibration();
	}

	/**
	 * Back cannot dismiss the call; it ends through accept, refuse, timeout or a cancel broadcast.
	 */
	@Override
	public void onBackPressed() {
		
		// 戻るボタンの操作は無視する
	}

	@Override
	protected void onDestroy() {
		// An accepted call (roomInfo set) leaves the busy line and inVideoChat to the call screen.
		if (roomInfo == null) {
			app.dataManager.setLineBusy(this, app.userManager.uid, 0, null);
			app.xmppConnection.inVideoChat = false;
		}
		// Removing the timeout here also covers exits that skip acceptCall and refuseCall, such as
		// a cancel broadcast.
		timeoutHandler.removeMessages(0);
		unregisterReceiver(cancelReceiver);
		if (vibrator != null) {
			vibrator.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Pressing Home only stops the vibration; the screen, timeout and busy line stay in place.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Home キーを押した時の処理
		vibrator.cancel();
		super.onUserLeaveHint();
	}
}
