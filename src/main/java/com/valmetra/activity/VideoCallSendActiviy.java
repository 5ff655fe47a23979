/*
 * Places an outgoing video call to the user in the "user_info" extra and waits for the answer.
 * onCreate registers this activity as the XMPP video call listener, then requestCall asks the
 * server for a room. The room decides what happens next: the user is sent to charge points, an
 * invite is sent and the screen closes, an AI room opens VideoChatActivity at once, or an XMPP
 * invite is sent and a one-second timerHandler loop starts. The wait ends through onVideoAccepted,
 * onVideoRejected, the timerHandler cutoff or onCancel. The rejection, cutoff and cancel paths
 * cancel the server room through cancelRoom.
 */
package com.valmetra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.VideoChatResult;
import com.valmetra.model.Report;
import com.valmetra.model.User;
import com.valmetra.xmpp.VideoCallListener;

public class VideoCallSendActiviy extends BaseActivity implements VideoCallListener {

	private TextView timeText;
	private Button callButton;
	private ProgressBar loadingBar;
	
	MyApplication app;
	/**
	 * Seconds since the invite was sent, counted by timerHandler and shown as two digits.
	 */
	private int elapsedSeconds = 0;

	User targetUser;
	/**
	 * Set only when requestCall gets a room with a nonzero chatMaxTime; while it is null,
	 * cancelRoom does nothing and onVideoAccepted ignores every acceptance.
	 */
	Report roomInfo;
	
    /**
     * Each message shows elapsedSeconds, increments it and schedules the next tick one second
     * later. With rejectTime 30 the cutoff is met once elapsedSeconds reaches 36, about 36 seconds
     * after the invite. A rejectTime of 0 never cuts off.
     */
    Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// 応答タイムアウトを判定する
			if (app.userManager.rejectTime > 0 && 
					elapsedSeconds > app.userManager.rejectTime + 5) {
				
				Toast.makeText(VideoCallSendActiviy.this, R.string.video_05, 
						Toast.LENGTH_LONG).show();
				cancelRoom();
				finish();
				
			} else  {
				
				String text = String.format("%02d", elapsedSeconds);
				timeText.setText(text);
				elapsedSeconds++;

				sendEmptyMessageDelayed(0, 1000);
			}
		};
	};
	
	private void initData() {
		app = (MyApplication)getApplicationContext();
		Intent intent = getIntent();
		targetUser = (User) intent.getSerializableExtra("user_info");
		
        // XMPP通信
        app.xmppConnection.setVideoCallListener(this);
        // Turned back off in onDestroy, so it stays on only while this screen exists.
        app.xmppConnection.receiptEnabled = true;
	}
	
	private void initViews() {
		
		timeText = (TextView) findViewById(R.id.tvTime);
		timeText.setText(String.format("%02d", elapsedSeconds));
		
		callButton = (Button) findViewById(R.id.btn_video_call);
		// The button stays disabled and the progress bar visible until the server answers;
		// onBackPressed reads the bar's visibility to tell whether the request is still pending.
		callButton.setEnabled(false);
		
		loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
		loadingBar.setVisibility(View.VISIBLE);
		
		TextView tvDesc = (TextView)findViewById(R.id.tvDesc);
		// The wait shown is rejectTime plus 5, the same limit timerHandler checks.
		tvDesc.setText(String.format(getString(R.string.video_04), app.userManager.rejectTime + 5));
	}
	
    private void requestCall() {
    	
		// The local uid is passed twice, followed by the target's uid.
		app.dataManager.requestVideoChat(this, 
				app.userManager.uid, app.userManager.uid, targetUser.uid, new ApiCallback() {

			@Override
			public void onSuccess(ApiResult result) {

					// 解析結果を確認する
		    		VideoChatResult svcResult = (VideoChatResult)result;
		    		// A chatMaxTime of 0 branches on the local user's sex: sex 0 opens the charge
		    		// tab, sex 1 sends the XMPP invite for the returned room and closes with a
		    		// notice. roomInfo stays null in both branches.
		    		if (svcResult.room.chatMaxTime == 0) {
		    			
		    			if (app.userManager.sex == 0)  {
		    				
							Toast.makeText(VideoCallSendActiviy.this, String.format(getString(R.string.video_06), Math.abs(app.userManager.chatPointPerMinute)), Toast.LENGTH_LONG).show();
							
							Intent intent = new Intent(VideoCallSendActiviy.this, MainActivity.class);
							intent.setAction("ShowChargeTabAction");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
							finish();
							
		    			} else if (app.userManager.sex == 1) {

		    				app.xmppConnection.requestVideo(targetUser, String.valueOf(svcResult.room.roomId));
		    				Toast.makeText(VideoCallSendActiviy.this, getString(R.string.video_16),  
		    						Toast.LENGTH_LONG).show();
		    				finish();
		    			}
		    			
		    		} else {
		    			
		    			// 通話ボタンを押可能にする
		    			callButton.setEnabled(true);
		    			loadingBar.setVisibility(View.GONE);
		    			
		    			// The local user becomes creator and the target joiner, so
		    			// VideoChatActivity picks the target as its peer.
		    			roomInfo = svcResult.room;

		    			roomInfo.createUser = app.userManager;
		    			roomInfo.joinUser = targetUser;
		    			
		    			// An AI room skips the XMPP invite and the wait and opens the chat screen
		    			// at once.
		    			if (roomInfo.isAi) {
		    				
		    				// ビデオチャット画面を表示する
					        Intent intent = new Intent(VideoCallSendActiviy.this, VideoChatActivity.class);
					        intent.putExtra("room_info", roomInfo);
					        startActivity(intent);
					        finish();
					        
		    			} else {

		    				// XMPPでRoomInvite を送信する
			    			app.xmppConnection.requestVideo(targetUser, String.valueOf(roomInfo.roomId));

			    			// 応答を待つ
				            elapsedSeconds = 0;
				            // Resetting the counter and sending message 0 at once starts the
				            // cutoff loop; the loop runs only for non-AI rooms.
				            timerHandler.sendEmptyMessage(0);
				            
					    	// チャットメッセージを更新する
				    		app.databaseHelper.saveUser(targetUser);
				    		// Adds the call to the local chat history under the target, passing
				    		// true where the receiving side passes false.
				    		app.databaseHelper.insertMessage(targetUser, 0, true, getString(R.string.video_03), 0);
		    			}
		    		}
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				
				callButton.setEnabled(true);
				loadingBar.setVisibility(View.GONE);
				
				Toast.makeText(VideoCallSendActiviy.this,
						errorMessage, Toast.LENGTH_LONG).show();
				finish();
		        }
		});    	
    }
    
    private void cancelRoom() {
    	// The server is told to cancel only when a room exists; the null callback means the result
    	// is not read.
    	if (roomInfo != null) {
    		app.dataManager.cancelVideoChat(this, app.userManager.uid, roomInfo.roomId, null);
    	}
    }
    
	@Override
	public void onBackPressed() {
		// Back is refused while the room request is pending; after that it cancels the same way as
		// onCancel.
		if (loadingBar.getVisibility() == View.VISIBLE) {
			Toast.makeText(this, R.string.msg_please_wait, Toast.LENGTH_SHORT).show();
		} else {
			onCancel(null);
		}
	}
	
	/**
	 * Records the cancel time in MyApplication.lastCallCancelTime, tells the target over XMPP with
	 * an empty reason and cancels the room. onBackPressed passes null, and v is not read.
	 */
	public void onCancel(View v) {
		
        // 現在時刻を記録する
        MyApplication.lastCallCancelTime = System.currentTimeMillis();
        app.xmppConnection.cancelVideoRequest(targetUser, "");
        
    	cancelRoom();
        
		View body = findViewById(R.id.llBody);
		body.setVisibility(View.INVISIBLE);
		
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_call_send);
		
		// 意図を確認する
		initData();
		
		// initData must come first because initViews reads app.userManager; requestCall comes last
		// because its callback uses the views set up here.
		initViews();
		
		// 基底アクティビティの初期化
		initBase();
		
		// ビデオとの通話をリクエストする
		requestCall();
	}

	/**
	 * Stopping the loop and clearing the listener keep a late tick or XMPP callback from reaching
	 * the finished screen; the server room is not cancelled here.
	 */
	@Override
	protected void onDestroy() {
    	
		// 時間測定を停止する
        timerHandler.removeMessages(0);
		
		// XMPPのリスナーを解除する
        app.xmppConnection.setVideoCallListener(null);
        app.xmppConnection.receiptEnabled = false;
        
		super.onDestroy();
	}
	
	/**
	 * ピアからの応答を受信する
	 */
	@Override
	public void onVideoAccepted(User peer, String roomId) {
		
        // 通話中の場合は画面を閉じる
        if (app.xmppConnection.inVideoChat)  {
        	// While another video chat screen holds the flag, this screen closes instead of
        	// opening a second chat.
        	finish();
        	return;
        }

		// Only an acceptance whose room id matches this room, compared as text and ignoring case,
		// opens the chat; any other acceptance is ignored.
		if (roomInfo != null &&
				roomId.compareToIgnoreCase(String.valueOf(roomInfo.roomId)) == 0) {

			//  時間測定を停止する
	        timerHandler.removeMessages(0);
	        
			// ビデオチャット画面を表示する
	        Intent intent = new Intent(this, VideoChatActivity.class);
	        intent.putExtra("room_info", roomInfo);
	        startActivity(intent);
	        finish();
		}
		
	}
	
	/**
	 * 通話要求を取り消して画面を閉じる
	 */
	@Override
	public void onVideoRejected(User peer, String roomId) {
		
		// A rejection closes the screen whatever roomId it carries, cancelling the room if one
		// exists.
		Toast.makeText(this, R.string.video_05, Toast.LENGTH_LONG).show();
		cancelRoom();
		finish();
	}
}
