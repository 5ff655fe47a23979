/*
 * Receives callbacks from the Baidu push service and turns push payloads into app state. onBind
 * keeps the push id on the application and registers it with the server through dataManager, while
 * the unbind and tag callbacks only log. onNotificationArrived and onMessage copy five keys of
 * their custom JSON into a Bundle and pass it to handleMessage. handleMessage dispatches on the
 * numeric type: it saves and locally broadcasts chat messages, updates and saves balances, and
 * broadcasts payment results. Each call to handleMessage that gets past parsing the type ends by
 * starting the XMPP service if a connection exists but is down.
 */
package com.valmetra.baidu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.ChatMessage;
import com.valmetra.model.ChatMessage.MessageStatus;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;

import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends PushMessageReceiver {
	public static final String TAG = MyPushMessageReceiver.class
			.getSimpleName();

	public MyPushMessageReceiver() {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String content) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + content;
		Log.d(TAG, responseString);
	}

	@Override
	public void onBind(Context context, int errorCode, String content,
			String channelid, String userId, String requestId) {

		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ content + " userId=" + channelid + " channelId=" + userId
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);

		// Zero means the bind succeeded; on any other code nothing is stored or sent.
		if (0 == errorCode) {
			String pushid = userId;
			MyApplication app = (MyApplication) context.getApplicationContext();
			// The push id is kept on the application even when empty, but only a non-empty id is
			// sent to the server, together with the device serial.
			app.pushToken = userId;
			if (pushid != null && !pushid.isEmpty()) {
				app.dataManager.updateGcmToken(context, CommonUtils.getDeviceSerial(app),
						pushid, null);
			}
		}
	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> content,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ content;
		Log.d(TAG, responseString);
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {

		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
	}

	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		Log.d(TAG, responseString);
	}

	/**
	 * Extras must hold type as a decimal string; a missing or non-numeric type throws
	 * NumberFormatException, which no catch here handles. Types 1, 5 and 6 carry a chat message
	 * and type 4 a payment; other types store nothing and reach only the service check at the end.
	 */
	public void handleMessage(Context context, String from, Bundle extras) {
		String jsonString = "";
		int type = Integer.parseInt(extras.getString("type"));
		String ticker = extras.getString("ticker");
		String title = extras.getString("title");
		String message = extras.getString("message");
		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Message: " + extras.toString());
		MyApplication app = (MyApplication) context.getApplicationContext();
		
		if(type == 3) {
			String [] autoMessages = context.getResources().getStringArray(R.array.push_auto);
			Random gen = new Random();
			String autoMessage = autoMessages[gen.nextInt(autoMessages.length)];
		}

		if (type == 1 || type == 5 || type == 6) {
			jsonString = extras.getString("data");
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				User from_user = new User();
				from_user.updateFromJson(jsonObject.getJSONObject("user_info"));
				String content = jsonObject.getString("message");
				int msg_type = jsonObject.getInt("type");
				MessageStatus msg_status = MessageStatus.MessageStatus_Unread;
				// A sender with a positive uid equal to app.retryCount has the message stored as
				// read; every other incoming message starts unread.
				if (from_user.uid > 0 && from_user.uid == app.retryCount) {
					msg_status = MessageStatus.MessageStatus_Read;
				}
				ChatMessage message_info = new ChatMessage(from_user, msg_type, false,
						content, CommonUtils.formatNow(), msg_status);
				// Message types below 10 save the sender and the message and keep the database id
				// on the message; type 10 removes the sender instead; types above 10 store
				// nothing, yet all of them are broadcast.
				if (msg_type < 10) {
					app.databaseHelper.saveUser(from_user);
					message_info.id = app.databaseHelper
							.saveMessage(message_info);

				} else if (msg_type == 10) {
					app.databaseHelper.removeUser(from_user);
				}

				// LocalBroadcastManager delivers only inside this process, carrying the whole
				// ChatMessage serialized together with its User.
				Intent local_intent = new Intent(
						"com.valmetra.baidu.message");
				local_intent.putExtra("message_info", message_info);
				LocalBroadcastManager.getInstance(context).sendBroadcast(local_intent);

				// The balance update runs after the broadcast, so a missing current_point or
				// current_cash leaves the message saved and broadcast but the balance unchanged.
				if (type == 5) {
					app.userManager.point = jsonObject.getInt("current_point");
					app.userManager.save(context);
				} else if (type == 6) {
					app.userManager.cash = jsonObject.getInt("current_cash");
					app.userManager.save(context);
				}

			} catch (JSONException e) {
				// A malformed data string or missing key ends this branch with only a stack trace;
				// the service check below still runs.
				e.printStackTrace();
			}

		} else if (type == 4) {
			jsonString = extras.getString("data");
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				// The point total is saved before the broadcast, so a missing payment_type or
				// purchased_point keeps the new balance but sends no payment_success broadcast.
				app.userManager.point = jsonObject.getInt("current_point");
				app.userManager.save(app);

				Intent local_intent = new Intent(
						"com.valmetra.baidu.payment_success");
				local_intent.putExtra("payment_type",
						jsonObject.getInt("payment_type"));
				local_intent.putExtra("purchased_point",
						jsonObject.getInt("purchased_point"));
				// This goes through the system-wide sendBroadcast, unlike the local chat broadcast
				// above.
				context.sendBroadcast(local_intent);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// When xmppConnection is null no service is started; only an existing connection that is
		// down starts one.
		if (app.xmppConnection != null && !app.xmppConnection.isConnected()) {
			app.startService(new Intent(app,
					com.valmetra.xmpp.XmppEndPointService.class));
		}
	}

	@Override
	public void onNotificationArrived(Context context, String title, String description,
			String customContentString) {
		String notifyString = "onNotificationArrived  title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;
		Log.d(TAG, notifyString);

		// All five keys must exist, or getString throws and handleMessage is skipped; a numeric
		// JSON type such as 1 comes back from getString as "1", which parseInt accepts.
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				Bundle extras = new Bundle();
				extras.putString("type", customJson.getString("type"));
				extras.putString("ticker", customJson.getString("ticker"));
				extras.putString("title", customJson.getString("title"));
				extras.putString("message", customJson.getString("message"));
				extras.putString("data", customJson.getString("data"));
				// The empty sender string is only logged by handleMessage.
				handleMessage(context, "", extras);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		Log.d(TAG, messageString);

		// Builds the same five-key Bundle as onNotificationArrived, so the same missing-key rule
		// applies.
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				String myvalue = null;
				if (!customJson.isNull("mykey")) {
					myvalue = customJson.getString("mykey");
				}
				Bundle extras = new Bundle();
				extras.putString("type", customJson.getString("type"));
				extras.putString("ticker", customJson.getString("ticker"));
				extras.putString("title", customJson.getString("title"));
				extras.putString("message", customJson.getString("message"));
				extras.putString("data", customJson.getString("data"));
				handleMessage(context, "", extras);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A tap only logs and parses the custom content; it does not pass the payload to
	 * handleMessage.
	 */
	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		Log.d(TAG, notifyString);

		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				String myvalue = null;
				if (!customJson.isNull("mykey")) {
					myvalue = customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
