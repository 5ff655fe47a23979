/*
 * A random video call screen built on VideoChatActivity, adding paid gifts and a server-side
 * settlement of the call. onCreate reads the matched room from the intent, sets the room URL
 * before the superclass starts, picks the partner and registers the gift listener. Once ICE
 * connects, initGiftPanel asks the server to start the chat and starts the call timer with its
 * chatMaxTime. It then enables the gift button, which leads through GiftDialog to sendGift. The
 * first disconnect runs settleCall, which reports the duration, updates the local point and cash,
 * and closes the screen.
 */
package com.valmetra.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.dialog.GiftDialog;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.GiftResult;
import com.valmetra.api.ApiClient.VideoChatResult;
import com.valmetra.api.ApiClient.PointResult;
import com.valmetra.model.Report;
import com.valmetra.model.User;
import com.valmetra.xmpp.GiftListener;

import org.appspot.apprtc.VideoChatActivity;

public class VideoRandomActivity extends VideoChatActivity {

    /**
     * Assigned after super.onCreate in onCreate and again in onUserLeaveHint, so the gift,
     * settlement and listener code all reach the same application object.
     */
    MyApplication app;
    /**
     * The room member who is not the current user, chosen in onCreate. It is used for the same-sex
     * gift check, as the gift recipient and as the owner of stored messages.
     */
    private User partner;
    /**
     * Deserialized from the "room_info" extra. Its chatMaxTime is overwritten by the server reply
     * in initGiftPanel, and settleCall later caps the duration with it.
     */
    private Report roomInfo;
    /**
     * Makes settleCall run at most once, even when disconnect is called both from onUserLeaveHint
     * and from the superclass.
     */
    private boolean ended;

    /**
     * Runs on the UI thread after ICE connects. The call timer starts with the server's
     * chatMaxTime, or with the one already in roomInfo if the request fails.
     */
    private void initGiftPanel() {

        app.dataManager.startRandomVideoChat(
                VideoRandomActivity.this,
                app.userManager.uid,
                roomInfo.roomId,
                new ApiCallback() {

                    @Override
                    public void onFailure(int responseCode, String errorMessage) {
                        startVideoTimer(roomInfo.chatMaxTime);
                    }

                    @Override
                    public void onSuccess(ApiResult result) {
                        VideoChatResult videoChatResult = (VideoChatResult) result;
                        roomInfo.chatMaxTime = videoChatResult.room.chatMaxTime;
                        startVideoTimer(roomInfo.chatMaxTime);
                    }
                });

        // The gift panel is shown right away, without waiting for the start request to answer.
        llGift.setVisibility(View.VISIBLE);
        setGiftMaxCount(tvGiftInfo);
        ivGiftIcon.setVisibility(View.VISIBLE);
        ivGiftIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Gifts are allowed only when the two users' sex values differ; otherwise a toast
                // is shown and no dialog opens.
                if (app.userManager.sex == partner.sex) {
                    Toast.makeText(VideoRandomActivity.this,
                            R.string.send_gift_impossible_between_same_gender,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is built from four string resources, and its confirm listener is
                    // the only path here into sendGift.
                    GiftDialog.showWithResources(VideoRandomActivity.this,
                            R.string.gift_01, R.string.gift_02, R.string.gift_03,
                            R.string.gift_04, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendGift();
                                }
                            });
                }
            }
        });
    }

    /**
     * Checks run in a fixed order: the waiting time since startTime, then the remaining gift
     * count, then one server request for one gift. For example, with freeTime 30 a gift at 12000
     * ms into the call is refused, and one at 31000 ms goes on to the count check.
     */
    public void sendGift() {
        // 通话开始后需经过指定秒数才能送礼
        if (System.currentTimeMillis() - startTime < app.userManager.freeTime * 1000) {
            Toast.makeText(
                    VideoRandomActivity.this,
                    String.format(getString(R.string.gift_06),
                            app.userManager.freeTime),
                    Toast.LENGTH_SHORT).show();
        } else if (getMaxGiftCount() == 0) {
            Toast.makeText(VideoRandomActivity.this, R.string.gift_05,
                    Toast.LENGTH_SHORT).show();
        } else {
            // The current uid is passed twice, followed by the recipient uid, the room and a fixed
            // count of 1.
            app.dataManager.sendGift(VideoRandomActivity.this,
                    app.userManager.uid, app.userManager.uid,
                    partner.uid, roomInfo.roomId,
                    1, new ApiCallback() {

                        @Override
                        public void onFailure(int responseCode, String errorMessage) {
                            Toast.makeText(VideoRandomActivity.this,
                                    errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ApiResult result) {
                            GiftResult giftResettlementResult = (GiftResult) result;
                            // The server's balances replace the local ones before setGiftMaxCount
                            // runs below, so the label reflects the points after the gift.
                            app.userManager.point = giftResettlementResult.point;
                            app.userManager.cash = giftResettlementResult.cash;

                            // Message body is "<count>#<cash>", e.g. "1#25" for one gift worth 25
                            // cash. The return value is not acted on.
                            if (app.xmppConnection.sendGift(partner, String
                                    .valueOf(1) + "#"
                                    + String.valueOf(giftResettlementResult.giftCash))) {
                            }

                            // The gift is stored as a sent message (flag true) holding the gift_09
                            // text, after the partner has been saved so that the message has an
                            // owner row.
                            String messageStr = getString(R.string.gift_09);
                            Toast.makeText(
                                    VideoRandomActivity.this, R.string.gift_09,
                                    Toast.LENGTH_LONG).show();
                            app.databaseHelper.saveUser(partner);
                            app.databaseHelper.insertMessage(partner,
                                    0, true,
                                    messageStr, 0);

                            setGiftMaxCount(tvGiftInfo);

                            // Sending a gift stops the call timer, as receiving one does in
                            // giftListener.
                            stopVideoTimer();
                            showGiftSentAni();
                        }
                    });
        }
    }

    @Override
    protected void setGiftMaxCount(TextView tvGiftInfo) {
        tvGiftInfo.setText(String
                .format("MAX: %d个", getMaxGiftCount()));
    }

    /**
     * Only point and pointPerGift change the result, because consumedPoint is 0 and duration is 1.
     * The division is integer division, so 250 points at 100 per gift gives 2, and floor changes
     * nothing.
     */
    private int getMaxGiftCount() {
        int remainingPoint = app.userManager.point;
        int consumedPoint = 0;
        int unitPoint = 1;
        int comsumePerMin = Math.abs(app.userManager.chatPointPerMinute)
                * unitPoint;
        int consumePerUnit = app.userManager.pointPerGift;
        int duration = 1;
        remainingPoint = remainingPoint - consumedPoint;
        int giftCount = (int) Math.floor(((remainingPoint / consumePerUnit)
                / duration));

        return giftCount;
    }

    /**
     * duration stays -1 and end stays 0 when the call never started. Otherwise elapsed seconds are
     * capped at chatMaxTime when that is positive, e.g. 400 s with a max of 300 reports 300.
     * finish() runs on both outcomes.
     */
    private void settleCall() {
        int duration = -1;
        long end = 0l;
        if (startTime > 0) {
            end = System.currentTimeMillis();
            duration = (int) ((end - startTime) / 1000);
        }

        if (roomInfo.chatMaxTime > 0 && duration > roomInfo.chatMaxTime)
            duration = roomInfo.chatMaxTime;

        // A final copy is made so that the anonymous callback can compare the reported duration
        // after the reply arrives.
        final int recordedDuration = duration;
        // For a call that never started, the request carries duration -1, the real startTime and
        // end 0. A started call sends elapsed seconds with both timestamps in milliseconds.
        app.dataManager.endRandomVideoChat(this,
                app.userManager.uid,
                roomInfo.roomId,
                duration,
                startTime, end, new ApiCallback() {
                    @Override
                    public void onFailure(int responseCode, String errorMessage) {
                        finish();
                    }

                    @Override
                    public void onSuccess(ApiResult result) {
                        // 通话达到时长上限且点数有变化时提示，并刷新当前用户的点数
                        PointResult settlementResult = (PointResult) result;
                        // Equality with chatMaxTime means the cap was reached, or the call ran
                        // exactly that long.
                        if (recordedDuration == roomInfo.chatMaxTime) {
                            if (app.userManager.point != settlementResult.point) {
                                Toast.makeText(VideoRandomActivity.this, R.string.video_13, Toast.LENGTH_LONG).show();
                            }
                        }

                        // The toast shows the cash gain, for example 145 - 120 = 25. It must run
                        // before the assignments below, because it compares against the old local
                        // cash.
                        if (app.userManager.cash != settlementResult.cash) {
                            Toast.makeText(VideoRandomActivity.this,
                                    String.format(getString(R.string.video_12),
                                            settlementResult.cash - app.userManager.cash),
                                    Toast.LENGTH_LONG).show();
                        }

                        // The local balances are overwritten only on success. On failure they keep
                        // their pre-settlement values and the screen simply finishes.
                        app.userManager.point = settlementResult.point;
                        app.userManager.cash = settlementResult.cash;

                        finish();
                    }
                });
    }

    @Override
    protected void disconnect() {
        // Superclass teardown runs first. The settlement then runs once, and its callback calls
        // finish().
        super.disconnect();

        if (!ended) {
            ended = true;
            settleCall();
        }
    }

    /**
     * Registered with the XMPP connection in onCreate and cleared in onDestroy. The point value
     * received is added to local cash, not to points, and the gift is stored as a received message
     * (flag false).
     */
    GiftListener giftListener = new GiftListener() {

        @Override
        public void onGiftReceived(User chatPartner, int count, int point) {
            app.userManager.cash += point;
            showGiftReceivedAni();
            String messageStr = getString(R.string.gift_08);
            Toast.makeText(VideoRandomActivity.this, messageStr,
                    Toast.LENGTH_LONG).show();
            app.databaseHelper.saveUser(partner);
            app.databaseHelper.insertMessage(partner,
                    0, false,
                    getString(R.string.gift_09), 0);

            stopVideoTimer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The room must be read and the URL set before super.onCreate, so that the URL is in place
        // when the superclass's onCreate runs.
        roomInfo = (Report) getIntent().getSerializableExtra(
                "room_info");
        setRoomUrl(roomInfo.roomBase, roomInfo.roomName);

        super.onCreate(savedInstanceState);

        app = (MyApplication) getApplicationContext();
        app.xmppConnection.inRandomChat = true;
        ended = false;

        TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
        // uid is compared with ==; the caller side is checked first.
        partner = roomInfo.createUser.uid == app.userManager.uid ? roomInfo.joinUser
                : roomInfo.createUser;

        // The description is built from the nickname in the male color when sex is 0 and in the
        // female color otherwise, then the sex/age text and the distance in white. Each part
        // starts with a space.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableString spanNickname = new SpannableString(" "
                + partner.nickname);
        spanNickname.setSpan((partner.sex == 0) ? new ForegroundColorSpan(getResources().getColor(R.color.male_color)) :
                        new ForegroundColorSpan(getResources().getColor(R.color.female_color)), 0,
                spanNickname.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanAge = new SpannableString(
                " " + partner.getSexAgeText(this));
        spanAge.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.White)), 0, spanAge.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString spanLocation = new SpannableString(" "
                + app.userManager.getDistanceText(partner));
        spanLocation.setSpan(
                new ForegroundColorSpan(getResources().getColor(
                        R.color.White)), 0, spanLocation.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sb = sb.append(spanNickname).append(spanAge)
                .append(spanLocation);

        tvDesc.setText(sb);

        // The listener is set only after partner is chosen, because its callback saves and
        // messages that partner.
        app.xmppConnection.setGiftListener(giftListener);
    }

    @Override
    public void onIceConnected() {
        super.onIceConnected();

        // initGiftPanel changes views and shows toasts, so it is posted to the UI thread rather
        // than run on the thread that delivers onIceConnected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initGiftPanel();
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
        // inRandomChat is cleared before disconnect, so leaving the app both ends the call and
        // settles it.
        app = (MyApplication) getApplicationContext();
        app.xmppConnection.inRandomChat = false;

        disconnect();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
        // Both the flag and the listener are cleared, so later XMPP gift events no longer reach
        // this finished screen.
        app.xmppConnection.inRandomChat = false;
        app.xmppConnection.setGiftListener(null);

        super.onDestroy();
    }

}
