/*
 * A matchmaking screen that finds a random video partner and then hands the room to
 * VideoRandomActivity. The user picks a preferred sex on a three-page ViewPager, and
 * searchRandomRoom returns a room in which the user is either creator or joiner. The creator waits
 * with a one-second timer, while the joiner sends the room id over XMPP. The RandomVideoListener
 * callbacks then accept, start the call or cancel, and each one checks the incoming room id
 * against matchedRoom. The listener is registered in onCreate and cleared in onDestroy.
 */
package com.valmetra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.dialog.MessageDialog;
import com.valmetra.api.ApiClient.ApiCallback;
import com.valmetra.api.ApiClient.ApiResult;
import com.valmetra.api.ApiClient.VideoChatResult;
import com.valmetra.model.Report;
import com.valmetra.model.User;
import com.valmetra.xmpp.RandomVideoListener;

public class VideoRandomSearchActivity extends BaseActivity implements
        RandomVideoListener {

    /**
     * Stays null until a search succeeds. While null, cancelMatching does nothing and incoming
     * room requests and ready messages are rejected.
     */
    Report matchedRoom;
    MyApplication app;
    private LinearLayout configLayout;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private LinearLayout matchingLayout;
    private TextView timeText, descText;
    /**
     * Taken from the "fav_sex" extra, with -1 as default. A value of 0 or more preselects that
     * page and starts the search without a button press.
     */
    private int favSex;
    /**
     * Seconds counted by timerHandler. It is reset to 0 whenever the creator starts waiting.
     */
    private int duration = 0;

    /**
     * Page order matters: startMatching sends the page index minus 1, so page 0 (all) sends -1,
     * page 1 sends 0 and page 2 sends 1.
     */
    final int[] favImages = new int[]{R.drawable.random_fave_sex_all,
            R.drawable.random_fave_sex_male, R.drawable.random_fave_sex_female};

    /**
     * Ticks once a second by re-posting message 0 to itself. With rejectTime 30, a tick shows 35
     * and advances to 36, and the next tick times out because 36 > 35. A rejectTime of 0 or less
     * never times out locally.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 如果是有次数限制期，本地如果超过服务器允许时间，5s后还没有得到服务器超时的响应，则进行本地超时事件的处理
            if (app.userManager.rejectTime > 0
                    && duration > app.userManager.rejectTime + 5) {
                Toast.makeText(VideoRandomSearchActivity.this,
                        R.string.random_video_06, Toast.LENGTH_LONG).show();
                cancelMatching();
                finish();
            } else {
                timeText.setText(String.format("%02d", duration));
                duration++;
                timerHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Must run before initViews, which reads app.userManager for the description text.
     */
    private void bindAppListener() {
        app = (MyApplication) getApplicationContext();
        app.xmppConnection.setRandomVideoListener(this);
    }

    private void initViews() {
        configLayout = (LinearLayout) findViewById(R.id.llConfig);

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new FavPagerAdapter(getApplicationContext());
        pager.setAdapter(pagerAdapter);
        if (favSex >= 0) {
            pager.setCurrentItem(favSex, false);
        }

        matchingLayout = (LinearLayout) findViewById(R.id.llMatching);
        matchingLayout.setVisibility(View.GONE);

        timeText = (TextView) findViewById(R.id.tvTime);
        timeText.setText(String.format("%02d", duration));
        descText = (TextView) findViewById(R.id.tvDesc);
        // The waiting time shown is rejectTime + 5, the same limit at which timerHandler gives up.
        descText.setText(String.format(getString(R.string.random_video_02), app.userManager.rejectTime + 5));
    }

    private void startMatching() {
        // The preference argument comes from the page shown at the time of the call, not from
        // favSex, so a swipe made after onCreate is honoured.
        app.dataManager.searchRandomRoom(
                VideoRandomSearchActivity.this,
                app.userManager.uid,
                pager.getCurrentItem() - 1,
                new ApiCallback() {

                    @Override
                    public void onFailure(int responseCode, String errorMessage) {
                        // 提示前往充值页面
                        if (responseCode == -4) {
                            // Only responseCode -4 opens the confirm dialog, which shows the
                            // per-minute cost as an absolute value. Either button ends this
                            // screen.
                            MessageDialog.show(VideoRandomSearchActivity.this,
                                    getString(R.string.common_confirm_title),
                                    String.format(getString(R.string.video_06), Math.abs(app.userManager.chatPointPerMinute)),
                                    getString(R.string.common_confirm_yes),
                                    getString(R.string.common_confirm_no),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(
                                                    VideoRandomSearchActivity.this,
                                                    MainActivity.class);
                                            intent.setAction("ShowChargeTabAction");
                                            // CLEAR_TOP together with the ShowChargeTabAction
                                            // action brings MainActivity forward with its charge
                                            // tab requested.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    });
                        } else {
                            Toast.makeText(VideoRandomSearchActivity.this,
                                    errorMessage, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onSuccess(ApiResult result) {
                        VideoChatResult videoChatResult = (VideoChatResult) result;
                        matchedRoom = videoChatResult.room;
                        // As creator, the room's creator is replaced with the local user object,
                        // and the timer starts. As joiner, the creator is told the room id and no
                        // local timer runs, so only the creator side can time out here.
                        if (videoChatResult.room.createUser.uid == app.userManager.uid) {
                            matchedRoom.createUser = app.userManager;
                            // 等待对方时开始计时
                            {
                                duration = 0;
                                timerHandler.sendEmptyMessage(0);
                            }
                        } else if (videoChatResult.room.joinUser.uid == app.userManager.uid) {
                            matchedRoom.joinUser = app.userManager;
                            // 发送IM数据通知对方房间号,让其进入房间
                            app.xmppConnection.requestRandomVideo(
                                    matchedRoom.createUser,
                                    String.valueOf(matchedRoom.roomId));

                            descText.setText(String.format(getString(R.string.random_video_07), matchedRoom.createUser.nickname));
                        }

                        // The configuration view is swapped for the matching view in both roles.
                        configLayout.setVisibility(View.GONE);
                        matchingLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Ends the server room with zero duration and zero timestamps. Both callbacks ignore the
     * reply, so the screen closes whether or not the request succeeds.
     */
    private void cancelMatching() {
        if (matchedRoom != null) {
            app.dataManager.endRandomVideoChat(VideoRandomSearchActivity.this,
                    app.userManager.uid, matchedRoom.roomId, 0, 0L, 0L,
                    new ApiCallback() {

                        @Override
                        public void onFailure(int responseCode, String errorMessage) {
                        }

                        @Override
                        public void onSuccess(ApiResult result) {
                        }
                    });
        }
    }

    @Override
    public void onRoomRequest(User chatPartner, String xmppMessage) {
        // The incoming text must match the room id ignoring case. A mismatch, or having no room
        // yet, is answered with a reject.
        if (matchedRoom != null
                && xmppMessage
                .compareToIgnoreCase(String.valueOf(matchedRoom.roomId)) == 0) {
            matchedRoom.joinUser = chatPartner;
            // The wait timer is stopped before leaving, so no timeout toast fires after the call
            // screen opens.
            timerHandler.removeMessages(0);
            // 主叫方允许通话,发送ready,回复
            app.xmppConnection.acceptRandomVideo(chatPartner, xmppMessage);
            // 启动通话
            Intent intent = new Intent(VideoRandomSearchActivity.this,
                    VideoRandomActivity.class);
            // VideoRandomActivity reads this extra and treats whichever side is not the current
            // uid as the partner, so both createUser and joinUser must be set by now.
            intent.putExtra("room_info", matchedRoom);

            startActivity(intent);
            finish();
        } else {
            // 回复busy,不予通话
            app.xmppConnection.rejectRandomVideo(chatPartner, xmppMessage);
        }
    }

    @Override
    public void onRoomReady(User chatPartner, String xmppMessage) {
        if (matchedRoom != null
                && xmppMessage
                .compareToIgnoreCase(String.valueOf(matchedRoom.roomId)) == 0) {
            // Reached on the joiner side once the creator has accepted. It fills in the creator
            // and starts the call in the same way as onRoomRequest.
            matchedRoom.createUser = chatPartner;

            timerHandler.removeMessages(0);

            Intent intent = new Intent(VideoRandomSearchActivity.this,
                    VideoRandomActivity.class);
            intent.putExtra("room_info", matchedRoom);

            startActivity(intent);
            finish();
        } else {
            // 回复busy,不予通话
            app.xmppConnection.rejectRandomVideo(chatPartner, xmppMessage);
        }
    }

    @Override
    public void onRoomCancel(User chatPartner, String xmppMessage) {
        // Unlike the other two callbacks, a cancel for a different or unknown room is ignored
        // without any reply.
        if (matchedRoom != null
                && xmppMessage
                .compareToIgnoreCase(String.valueOf(matchedRoom.roomId)) == 0) {
            cancelMatching();

            Toast.makeText(VideoRandomSearchActivity.this,
                    R.string.random_video_06, Toast.LENGTH_LONG).show();

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Releases any matched room on the server before the screen closes.
        cancelMatching();

        // 退出前隐藏body，避免残留白色区域
        findViewById(R.id.llBody).setVisibility(View.INVISIBLE);

        finish();
    }

    /**
     * Layout click handler that behaves like the back button.
     */
    public void onCancel(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_random_search);

        // 获取相关意图中的参数
        favSex = getIntent().getIntExtra("fav_sex", -1);

        // The listener and app come first, then the views that depend on app, and the search
        // starts last, because it reads the pager and the views.
        bindAppListener();
        initViews();
        initBase();
        if (favSex >= 0) {
            startMatching();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending tick, which otherwise would keep re-posting itself after the screen
        // is gone.
        timerHandler.removeMessages(0);
        app.xmppConnection.setRandomVideoListener(null);
        super.onDestroy();
    }

    public void onStartSearch(View v) {
        startMatching();
    }

    /**
     * Provides one page per entry of favImages, each inflated from the image layout with its
     * loading spinner hidden. Views are added at index 0 and identified by reference in
     * isViewFromObject.
     */
    private class FavPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public FavPagerAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public void destroyItem(View container, int position, Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return favImages.length;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // A fresh layout is inflated for each page and removed again in destroyItem, so no
            // views are reused.
            View imageLayout = inflater.inflate(R.layout.item_image_view, null);
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.imageView);
            imageView.setImageResource(favImages[position]);

            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.pbLoading);
            spinner.setVisibility(View.GONE);

            ((ViewPager) container).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }
}
