/*
 * Extends the apprtc video chat activity with the app's call billing, gifts and reporting.
 * onCreate reads the Report room from the "room_info" extra and sets the room URL before the base
 * class starts. It then sets inVideoChat, takes as peer whichever room user is not the local uid
 * and registers a gift listener. Once ICE connects, setupGiftUi asks the server to start billing,
 * starts the call timer from chatMaxTime and shows the gift controls. disconnect sends the
 * end-of-call record once, and that record's callback finishes the activity; reports capture a
 * screenshot, upload it and report the peer.
 */
package com.valmetra.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.GiftResult;
import com.valmetra.api.ApiClient.PointResult;
import com.valmetra.api.ApiClient.UploadResult;
import com.valmetra.api.ApiClient.VideoChatResult;
import com.valmetra.dialog.GiftDialog;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.model.Report;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.FileUtils;
import com.valmetra.utils.StringUtils;
import com.valmetra.xmpp.GiftListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class VideoChatActivity extends org.appspot.apprtc.VideoChatActivity {
	
	MyApplication app;
	private User peerUser;
	private Report roomInfo;
	/**
	 * Set on the first disconnect so a later disconnect call does not send the end record again.
	 */
	private boolean callEnded;
	
	/**
	 * Gifts from the peer arrive over XMPP: their point value is added to the local cash before
	 * the display refreshes, and the gift is logged as an incoming chat message.
	 */
	GiftListener giftListener = new GiftListener() {
		
		@Override
		public void onGiftReceived(User peer, int count, int point) {

			// ポイントを増加する
			app.userManager.cash += point;

			showGiftCoins(tvGiftInfo);
			showGiftReceivedAni();
			Toast.makeText(VideoChatActivity.this, R.string.gift_08, Toast.LENGTH_LONG).show();
			
			// チャットメッセージを更新する
    		app.databaseHelper.saveUser(peerUser);
    		app.databaseHelper.insertMessage(peerUser, 0, false, getString(R.string.gift_09), 0);
		}
	};
	
	/**
	 * Runs on the UI thread after ICE connects. On success the timer starts with the server's
	 * chatMaxTime; if the start request fails, it starts with the chatMaxTime from the intent, so
	 * the call is timed either way.
	 */
	private void setupGiftUi() {
		
		// 料金の計算を開始する
		app.dataManager.startVideoChat(VideoChatActivity.this, 
				app.userManager.uid, roomInfo.roomId, new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResult result) {
				VideoChatResult clResult = (VideoChatResult)result;
				roomInfo.chatMaxTime = clResult.room.chatMaxTime;
				startVideoTimer(roomInfo.chatMaxTime);
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				startVideoTimer(roomInfo.chatMaxTime);
			}
		});

		// Only sex 0 users get the gift count and a clickable gift icon; other users go to
		// showGiftCoins, which writes text only for sex 1.
		llGift.setVisibility(View.VISIBLE);
		if (app.userManager.sex == 0) {
			setGiftMaxCount(tvGiftInfo);
			ivGiftIcon.setVisibility(View.VISIBLE);
			ivGiftIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// 確認ダイアログを表示する
					GiftDialog.showWithResources(VideoChatActivity.this,
							R.string.gift_01,
							R.string.gift_02,
							R.string.gift_03,
							R.string.gift_04,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									// プレゼントを送る
									sendGift();
								}
							});
				}
			});
			
			
		} else {
			showGiftCoins(tvGiftInfo);
		}
	}
	
	/**
	 * Measures the call from the inherited startTime. If startTime is not positive, -1 seconds and
	 * an end time of 0 are sent.
	 */
	private void finishCallRecord() {
		
		int requestedSeconds = -1;
		long endTime = 0; 
		
		if (startTime > 0) {
			endTime = System.currentTimeMillis();
			requestedSeconds = (int) ((endTime - startTime) / 1000);
		}
		
		// 通話完了を記録する
		if (roomInfo.chatMaxTime > 0 && requestedSeconds > roomInfo.chatMaxTime) {
			requestedSeconds = roomInfo.chatMaxTime;
		}
		
		// Copied into a final variable for the callback, which compares it with chatMaxTime to
		// detect a call that ran to its limit.
		final int secs = requestedSeconds;
		app.dataManager.endVideoChat(this, app.userManager.uid, 
				roomInfo.roomId, requestedSeconds, startTime, endTime, new ApiCallback() {
					
					@Override
					public void onSuccess(ApiResult result) {
						
						// ポイント情報を更新する
						PointResult pResult = (PointResult)result;
						
						// A capped call whose point total differs from the server's shows a
						// notice; a cash change shows the server value minus the local one before
						// both local values are replaced.
						if (secs == roomInfo.chatMaxTime) {
    						if (app.userManager.point !=  pResult.point) {
        						Toast.makeText(VideoChatActivity.this, 
        								R.string.video_13, Toast.LENGTH_LONG).show();
    						}
						}
						
						if (app.userManager.cash != pResult.cash) {
							Toast.makeText(VideoChatActivity.this, 
									String.format(getString(R.string.video_12), 
											pResult.cash - app.userManager.cash), Toast.LENGTH_LONG).show();
						}
						
						app.userManager.point =  pResult.point;
						app.userManager.cash =  pResult.cash;
						
						// The activity finishes only from this callback, on success or failure, so
						// it waits for the server's answer.
						finish();
					}
					
					@Override
					public void onFailure(int errorCode, String errorMessage) {
						finish();
					}
				});
	}
	
	/**
	 * Counts the gifts the points allow after reserving the cost of the minutes used, rounded up,
	 * plus one more. At 2 minutes 10 seconds the minutes round up to 3; with 1000 points, 50 per
	 * minute and 100 per gift, (1000 - 50 * 4) / 100 gives 8.
	 */
	private int getMaxGiftCount() {
		
		// 利用可能なポイント数を計算する
		int minutes = (int) Math.ceil((System.currentTimeMillis() - startTime) / 1000L / 60.0F);
		return (int) Math.floor((app.userManager.point
				- Math.abs(app.userManager.chatPointPerMinute) * 1 * (minutes + 1)) / app.userManager.pointPerGift / 1);
	}
	
	// プレゼントを送る
	public void sendGift() {

		// Sex 1 users cannot send gifts. Other users must be at least freeTime seconds into the
		// call, and getMaxGiftCount must not return 0.
		if (app.userManager.sex == 1) {
			Toast.makeText(this, R.string.gift_07, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int callSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		if (callSeconds < app.userManager.freeTime) {
			Toast.makeText(this, String.format(getString(R.string.gift_06), app.userManager.freeTime), 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 利用可能なギフトの数を計算する
		if (getMaxGiftCount() == 0) {
			Toast.makeText(this, R.string.gift_05, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// プレゼント送信ロジックを実行する
		app.dataManager.sendGift(VideoChatActivity.this, app.userManager.uid, 
				app.userManager.uid, peerUser.uid, roomInfo.roomId, 1, new ApiCallback() {

			@Override
			public void onSuccess(ApiResult result) {

				// ポイント情報を更新する
				GiftResult gr = (GiftResult)result;

				app.userManager.point = gr.point;
				app.userManager.cash = gr.cash;
				
				// XMPP経由でプレゼントメッセージを送信する
				if (app.xmppConnection.sendGift(peerUser, String.valueOf(1) + "#" + String.valueOf(gr.giftCash))) {
				}

				Toast.makeText(VideoChatActivity.this, R.string.gift_09, Toast.LENGTH_LONG).show();
				
		    	// チャットメッセージを更新する
	    		app.databaseHelper.saveUser(peerUser);
	    		app.databaseHelper.insertMessage(peerUser, 0, true, getString(R.string.gift_09), 0);
	    		
	    		// プレゼント個数を更新する
	    		setGiftMaxCount(tvGiftInfo);

	    		// 残り時間のタイマーを更新する
	    		int remainTs = (int) Math.floor((float) app.userManager.point / Math.abs(app.userManager.chatPointPerMinute));
	    		remainTs = remainTs * 60;
	    		roomInfo.chatMaxTime = remainTs;
	    		stopVideoTimer();
	    		startVideoTimer(remainTs);

	    		// アニメーションを表示する
	    		showGiftSentAni();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				Toast.makeText(VideoChatActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});

	}
	
	// プレゼントで受け取ったキャッシュを表示する
	protected void showGiftCoins(TextView tvGiftInfo) {
		// Uses the default locale's digit grouping, so 12345 shows as "12,345C" in an English
		// locale.
		if (app.userManager.sex == 1) {
			String cash =  NumberFormat.getNumberInstance().format(app.userManager.cash);
			tvGiftInfo.setText(cash + "C");
		}
	}

	// 通報座キャプチャーイメージをアップロードする
	public void uploadScreenshotReport(final String path) {
		
		// uploaded stays empty if the upload fails, so the report is still sent with no files; an
		// empty path leaves paths empty.
		final List<String> uploaded = new ArrayList<>();
		final List<String> paths = new ArrayList<>();
		if (!StringUtils.isEmpty(path)) paths.add(path);

		app.dataManager.uploadFiles(this, 4,  
				paths.toArray(new String[paths.size()]), new ApiCallback() {
			
			@Override
			public void onSuccess(ApiResult result) {
				
				// アップロードされた画像を追加する
				UploadResult uRet = (UploadResult) result;
				uploaded.addAll(uRet.fileUrls);
				
				// 通報を送信する
				submitReport(uploaded);
				
				// メッセージを表示する
				Toast.makeText(VideoChatActivity.this, R.string.user_report_completed, Toast.LENGTH_SHORT).show();
				
				// Only a successful upload finishes the call screen; after a failure the report is
				// still sent and the call goes on.
				finish();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				
				// 報告を送信する
				submitReport(uploaded);
				
			}
		});
	}
	
	public void submitReport(List<String> files) {

		// 通報を送信する
		String str = "";
		// Joins the file URLs with "#", so a and b become "a#b"; a null or empty list gives an
		// empty string.
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				if (str.isEmpty()) {
					str = files.get(i);
				} else {
					str += "#" + files.get(i);
				}
			}
		}
		
		// Both callbacks are empty, so the report's outcome is not read.
		app.dataManager.reportUser(VideoChatActivity.this, false,
				app.userManager.uid,
				peerUser.uid, "video chat report", str, new ApiCallback() {
					
			@Override
			public void onSuccess(ApiResult result) { }

			@Override
			public void onFailure(int errorCode, String errorMessage) { }
		});
	}
	

	@Override
	protected void disconnect() {
		super.disconnect();
		
		// 通話履歴の最終記録を送信する
		if (!callEnded) {
			callEnded = true;
			finishCallRecord();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// サーバーのURLを取得する
		roomInfo = (Report) getIntent().getSerializableExtra("room_info");
		// Called before super.onCreate, so the room base and name are in place before the base
		// class's own onCreate code runs.
		setRoomUrl(roomInfo.roomBase, roomInfo.roomName);
		
        super.onCreate(savedInstanceState);
		app = (MyApplication)getApplicationContext();
        app.xmppConnection.inVideoChat = true;
		callEnded = false;
		
		// コンタクトネーム
		TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
		// Both call screens fill createUser and joinUser, so the caller sees the joiner as peer
		// and the callee sees the creator.
		peerUser = roomInfo.createUser.uid == app.userManager.uid ? roomInfo.joinUser : roomInfo.createUser;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		Spannable span1 = null;
		span1 = new SpannableString(" " + peerUser.nickname);
		// The nickname is coloured by the peer's sex and followed by age and distance in white,
		// each part with a leading space.
		if (peerUser.sex == 0) {
			span1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.male_color)), 
					0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			span1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.female_color)), 
					0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		// 年齢
		String age = peerUser.getSexAgeText(this);
		Spannable span2 = new SpannableString(" " + age);
		span2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.White)), 
				0, span2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// 距離
		String dist = app.userManager.getDistanceText(peerUser);
		Spannable span3 = new SpannableString(" " + dist);
		span3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.White)), 
				0, span3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		sb.append(span1).append(span2).append(span3);
		tvDesc.setText(sb);
		
        // 進捗情報を取得する
        app.xmppConnection.setGiftListener(giftListener);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the gift listener here keeps later gifts from reaching this activity.
		app.xmppConnection.inVideoChat = false;
        app.xmppConnection.setGiftListener(null);
        
		super.onDestroy();
	}

	/**
	 * The gift setup touches views, so it is posted with runOnUiThread.
	 */
	@Override
	public void onIceConnected() {
		super.onIceConnected();
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// ギフトボタンの設定
				setupGiftUi();
			}
		});
	}

	/**
	 * Home ends the call: the flag is cleared and disconnect sends the end record, whose callback
	 * finishes the activity.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Home キーを押した時の処理
		app = (MyApplication)getApplicationContext();
		app.xmppConnection.inVideoChat = false;
		disconnect();
		
		super.onUserLeaveHint();
	}

	@Override
	public void reportUser() {
		super.reportUser();
		
		// スクリーンショットを取得する
		final String path = CommonUtils.createImageFilePath(this);
		// If the screenshot cannot be saved, no dialog appears and nothing is reported; Yes
		// uploads and reports, No deletes the screenshot file.
		if (!takeScreenShot(path)) return;

		// 確認ダイアログを表示する
		MessageDialog.show(this, getString(R.string.user_report_title),
				String.format(getString(R.string.user_report_msg),  peerUser.nickname), 
                getString(R.string.user_report_yes), getString(R.string.user_report_no), 
                new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						uploadScreenshotReport(path);
					}
				}, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FileUtils.deleteRecursively(path);
					}
				});
	}

	@Override
	protected void setGiftMaxCount(TextView tvGiftInfo) {
		// The count is shown only to sex 0 users and is refreshed after each gift sent.
		if (app.userManager.sex == 0) {
			tvGiftInfo.setText(String.format("MAX: %d个", getMaxGiftCount()));
		}
	}

}
