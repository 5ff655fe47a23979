/*
 * Runs a sticky background service that keeps the user's XMPP chat connection open and turns
 * incoming messages into stored chat rows and notifications. On start it connects at once if the
 * user is logged in; otherwise it logs in through the data manager, saves the returned profile,
 * then connects. Connecting runs on a worker thread and, on success, registers this service as
 * message, delete and status listener, which onDestroy later undoes. Each message callback saves
 * the sender, stores the message read or unread depending on random mode, and notifies only for
 * unread messages.
 */
package com.valmetra.xmpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;
import com.valmetra.api.ApiClient;
import com.valmetra.database.ChatDatabase;
import com.valmetra.model.ChatMessage.MessageStatus;
import com.valmetra.model.User;
import com.valmetra.utils.CommonUtils;

public class XmppEndPointService extends Service implements MessageDeliveryListener, MessageListener, StatusListener {

    private MyApplication app;
    /**
     * Created in onStartCommand on the thread running it, so the worker thread can post UI work
     * such as toasts back through it.
     */
    private Handler handler;
    /**
     * Stays null until a connect attempt succeeds, which lets onDestroy skip cleanup when nothing
     * was registered.
     */
    private XmppChatClient connection;

    private int getNotificationIcon() {

        // Lollipop and later get the white launcher icon, older releases the full-colour mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        return useWhiteIcon ? R.drawable.ic_launcher_white : R.mipmap.ic_launcher;

    }

    /**
     * The connect call runs on a new thread so it does not block the caller; connection is only
     * assigned after it reports success.
     */
    private void connectXmpp(final int userId) {

        Thread thread = new Thread() {

            public void run() {

                // The user ID as a string and the device serial are passed to the connection as
                // its login values.
                boolean connected = app.xmppConnection.connect(String.valueOf(userId), CommonUtils.getDeviceSerial(app));
                if (!connected) {
                    // A toast has to be shown on the handler's thread, so the failure message is
                    // posted rather than shown from the worker.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(XmppEndPointService.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_LONG).show();
                        }
                    });

                    return;
                }

                // Listeners are attached only after success, and random mode is switched off so
                // the session starts in normal chat.
                connection = app.xmppConnection;
                connection.addMessageListener(0, XmppEndPointService.this);
                connection.setRandomMode(false, null);
                connection.addDeleteListener(XmppEndPointService.this);
                connection.setStatusListener(XmppEndPointService.this);
            }
        };

        thread.start();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service only supports being started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {

        if (app != null && connection != null) {
            connection.disconnect();
            connection.removeMessageListener(this);
            connection.setRandomMode(false, null);
            connection.removeDeleteListener(this);
            connection.setStatusListener(null);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Each start command replaces handler and app and starts another connect attempt.
        this.handler = new Handler();
        this.app = (MyApplication) getApplicationContext();

        // Logged-in users connect directly; otherwise login runs first and connecting happens in
        // its success callback.
        if (app != null && app.userManager != null && app.userManager.isLoggedIn()) {
            connectXmpp(app.userManager.uid);
        } else {
            app.dataManager.login(app, CommonUtils.getPhoneNumber(app), CommonUtils.getDeviceSerial(app),
                    app.userManager.getReferrerPath(this),
                    app.userManager.getReferrerId(this),
                    new ApiClient.ApiCallback() {

                        @Override
                        public void onSuccess(ApiClient.ApiResult result) {

                            ApiClient.UserProfileResult profileResult = (ApiClient.UserProfileResult) result;

                            // The returned profile replaces the user manager, gets video alerts
                            // switched on and is saved before its uid is used to connect.
                            app.userManager = profileResult.profile;
                            app.userManager.alarmVideo = true;
                            app.userManager.save(app);

                            connectXmpp(app.userManager.uid);

                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            Toast.makeText(XmppEndPointService.this, R.string.msg_xmpp_connect_failed, Toast.LENGTH_LONG).show();
                        }
                    });
        }

        // START_STICKY asks the system to restart the service after it is killed, which runs this
        // method again.
        return Service.START_STICKY;
    }

    private void showNotification(String content, boolean playSound) {

        // Set the content notification message
        String message = content;

        // Set the notification defaults: sound and vibration (3) or lights only (4).
        int notificationDefaults = playSound ? 3 : 4;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens MainActivity, reusing it when it is already on top;
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setTicker(message)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(notificationDefaults)
                .setSound(playSound ? defaultSoundUri : null)
                .setContentIntent(pendingIntent);

        // When silent, the pattern has a zero delay and no vibration; otherwise it waits 100 ms
        // and then vibrates for 100 ms.
        if (!playSound) {
            notificationBuilder.setVibrate(new long[] {0});
        } else {
            notificationBuilder.setVibrate(new long[] {100, 100});
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID of 0 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }

    @Override
    public void onTextMessage(User fromUser, String messageBody) {

        ChatDatabase conv = app.databaseHelper;
        // If the sender cannot be saved, the message is dropped with no stored row and no
        // notification.
        if (conv.saveUser(fromUser) == false) {
            return;
        }

        MessageStatus status = MessageStatus.MessageStatus_Unread;
        // Example: in random mode with a partner of uid 42, a text from uid 42 is stored as read
        // and raises no notification, while one from uid 7 is stored unread and notifies.
        if (app.xmppConnection.isRandomMode() == true && app.xmppConnection.getRandomPartner().uid == fromUser.uid) {
            status = MessageStatus.MessageStatus_Read;
        }

        // The second argument marks the kind: 0 text, 1 image, 2 emoticon. Status is stored as its
        // ordinal, so reordering the enum changes stored values.
        conv.insertMessage(fromUser, 0, false, messageBody, status.ordinal());

        if (status == MessageStatus.MessageStatus_Unread) {

            boolean playSound = false;
            // Sound and vibration play only when the user's alarmNote setting is on; otherwise the
            // notification uses lights only.
            if (app.userManager.alarmNote == true) {
                playSound = true;
            }

            showNotification(messageBody, playSound);
        }

    }

    @Override
    public void onImageMessage(User fromUser, String messageBody) {

        ChatDatabase conv = app.databaseHelper;
        if (conv.saveUser(fromUser) == false) {
            return;
        }

        MessageStatus status = MessageStatus.MessageStatus_Unread;
        if (app.xmppConnection.isRandomMode() == true && app.xmppConnection.getRandomPartner().uid == fromUser.uid) {
            status = MessageStatus.MessageStatus_Read;
        }

        conv.insertMessage(fromUser, 1, false, messageBody, status.ordinal());

        if (status == MessageStatus.MessageStatus_Unread) {

            boolean playSound = false;
            if (app.userManager.alarmNote == true) {
                playSound = true;
            }

            // The notification shows a fixed string resource instead of the image body, while the
            // stored row keeps the original body.
            messageBody = app.getString(R.string.xmpp_01);
            showNotification(messageBody, playSound);
        }

    }

    @Override
    public void onEmoticonMessage(User fromUser, String messageBody) {

        ChatDatabase conv = app.databaseHelper;
        if (conv.saveUser(fromUser) == false) {
            return;
        }

        MessageStatus status = MessageStatus.MessageStatus_Unread;
        if (app.xmppConnection.isRandomMode() == true && app.xmppConnection.getRandomPartner().uid == fromUser.uid) {
            status = MessageStatus.MessageStatus_Read;
        }

        conv.insertMessage(fromUser, 2, false, messageBody, status.ordinal());

        if (status == MessageStatus.MessageStatus_Unread) {

            boolean playSound = false;
            if (app.userManager.alarmNote == true) {
                playSound = true;
            }

            // As with images, the notification uses a fixed string resource, and the stored row
            // keeps the emoticon body.
            messageBody = app.getString(R.string.xmpp_06);
            showNotification(messageBody, playSound);
        }

    }

    @Override
    public void onMessageDelivered(User withUser, String messageId) {

        ChatDatabase conv = app.databaseHelper;
        // A delivery receipt is recorded by marking that user's messages as read in the chat
        // database.
        conv.markMessagesRead(withUser);
    }

}
