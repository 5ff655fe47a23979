/*
 * Checks how the app handles push service traffic. Starting work must bind a channel and report it
 * to the server, and pass-through messages must be stored, rebroadcast locally and update points
 * or cash. A refresh broadcast must also reach the app-registration receiver. setUp registers a
 * user and collects every local broadcast on the message action into a list the tests count. push
 * builds the JSON payload the receiver parses and broadcasts it to this package.
 */
package com.valmetra.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valmetra.MyApplication;
import com.valmetra.Screens;
import com.valmetra.TestServers;
import com.valmetra.model.ChatMessage;
import com.valmetra.model.User;
import com.valmetra.wechat.AppRegister;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MyApplication app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        Screens.register("Rex", 0);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.valmetra.baidu.message"));
    }

    /** Delivers a pass-through push message, as the push service does. */
    private void push(int type, JSONObject data) throws Exception {
        // The type is sent as a string, and the data object is nested as its serialized text
        // rather than as a JSON object.
        JSONObject content = new JSONObject().put("type", String.valueOf(type)).put("ticker", "").put("title", "")
                .put("message", "").put("data", data.toString());
        app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
                .putExtra("custom_content", content.toString()));
        // Settling for 200 ms gives the receiver time to store and rebroadcast the message before
        // the test checks.
        Screens.settle(200);
    }

    private static JSONObject chat(int msgType, String message) throws Exception {
        // The fixed sender uid 9001 lets the test look up stored messages with a User that carries
        // only that uid.
        JSONObject user = new JSONObject().put("uid", 9001).put("user_profile_image", "").put("user_nickname", "Sol")
                .put("user_birth", 1990).put("user_sex", 1).put("user_motto", "").put("user_flag", "cn")
                .put("user_country", "cn").put("user_latitude", 0).put("user_longitude", 0).put("user_busy", 0)
                .put("user_online", "Y");
        return new JSONObject().put("user_info", user).put("message", message).put("type", msgType);
    }

    @Test
    public void startingWorkBindsAndRegistersTheChannel() throws Exception {
        // The channel id saved in preferences must equal the app's push token and the gcm_token of
        // the newest push_channel record.
        String channel = app.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("channel_id", null);
        assertEquals(channel, app.pushToken);
        JSONArray channels = TestServers.api().records("push_channel");
        assertEquals(channel, channels.getJSONObject(channels.length() - 1).getString("gcm_token"));
    }

    @Test
    public void messagesAreStoredAndBroadcastAndSetPointsOrCash() throws Exception {
        User sol = new User();
        sol.uid = 9001;
        push(1, chat(0, "hello"));
        // Type 5 carries current_point and type 6 carries current_cash. The user manager is
        // expected to take 777 points and 55 cash from them.
        push(5, chat(0, "points!").put("current_point", 777));
        push(6, chat(1, "http://host/a.jpg").put("current_cash", 55));

        List<ChatMessage> stored = app.databaseHelper.getMessagesByUser(sol);
        assertEquals(3, stored.size());
        assertEquals("hello", stored.get(0).content);
        // Stored messages come back oldest first, so index 2 is the third push, whose msgType of 1
        // marks an image URL.
        assertEquals(1, stored.get(2).type);
        assertEquals(3, broadcasts.size());
        assertEquals(777, app.userManager.point);
        assertEquals(55, app.userManager.cash);

        // A message with msgType 10 clears everything stored for this sender but is still
        // rebroadcast, bringing the broadcast count to four.
        push(1, chat(10, ""));
        assertTrue(app.databaseHelper.getMessagesByUser(sol).isEmpty());
        assertEquals(4, broadcasts.size());
    }

    @Test
    public void weChatRefreshRegistersTheApp() {
        Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        boolean found = false;
        // The refresh action must have a receiver of the registration class declared for this app.
        // The broadcast is then sent so that handling it runs without throwing.
        for (BroadcastReceiver receiver : Shadows.shadowOf(app).getReceiversForIntent(refresh)) {
            found |= receiver instanceof AppRegister;
        }
        assertTrue(found);
        app.sendBroadcast(refresh.setPackage(app.getPackageName()));
        Screens.idle();
    }
}
