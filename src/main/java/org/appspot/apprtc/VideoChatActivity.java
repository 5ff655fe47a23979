package org.appspot.apprtc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmetra.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The call screen that the paid and the random video calls share: it joins the room's media link,
 * times the call, shows the gift panel and its animations, and takes the screenshot for a report.
 * Subclasses hand the room over with setRoomUrl before onCreate.
 */
public abstract class VideoChatActivity extends Activity {

    // When the link came up; 0 until then.
    protected long startTime;
    protected LinearLayout llGift;
    protected ImageView ivGiftIcon;
    protected TextView tvGiftInfo;

    private TextView timeText;
    private ImageView giftAnimationView;
    private String roomUrl;
    private String roomName;
    private MediaLink mediaLink;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    // 0 while the call has no time limit.
    private long deadline;

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (deadline > 0 && now >= deadline) {
                timeText.setText(formatSeconds(0));
                disconnect();
                return;
            }
            timeText.setText(formatSeconds((deadline > 0 ? deadline - now : now - startTime) / 1000));
            timerHandler.postDelayed(this, 1000);
        }
    };

    public void setRoomUrl(String roomUrl, String roomName) {
        this.roomUrl = roomUrl;
        this.roomName = roomName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        timeText = (TextView) findViewById(R.id.tvTime);
        llGift = (LinearLayout) findViewById(R.id.llGift);
        ivGiftIcon = (ImageView) findViewById(R.id.ivGiftIcon);
        tvGiftInfo = (TextView) findViewById(R.id.tvGiftInfo);
        giftAnimationView = (ImageView) findViewById(R.id.ivGiftAni);
        findViewById(R.id.btHangUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
        findViewById(R.id.btReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportUser();
            }
        });

        mediaLink = new MediaLink(roomUrl, roomName, new MediaLink.Events() {
            @Override
            public void onConnected() {
                onIceConnected();
            }
        });
        mediaLink.connect();
    }

    /**
     * The media link is up: the call starts now.
     */
    public void onIceConnected() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Hangs up: the timer stops and the media link closes. Subclasses settle the call and close
     * the screen.
     */
    protected void disconnect() {
        stopVideoTimer();
        if (mediaLink != null) {
            mediaLink.disconnect();
            mediaLink = null;
        }
    }

    /**
     * Called by the report button; subclasses take the screenshot and send the report.
     */
    public void reportUser() {
    }

    protected abstract void setGiftMaxCount(TextView tvGiftInfo);

    /**
     * Shows the time left, and hangs up when it runs out. A limit of 0 or less shows the time
     * since the call started and never hangs up.
     */
    public void startVideoTimer(int maxSeconds) {
        deadline = maxSeconds > 0 ? System.currentTimeMillis() + maxSeconds * 1000L : 0;
        timerHandler.removeCallbacks(timerTick);
        timerHandler.post(timerTick);
    }

    public void stopVideoTimer() {
        timerHandler.removeCallbacks(timerTick);
    }

    public void showGiftSentAni() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -3));
        set.addAnimation(new AlphaAnimation(1, 0));
        playGiftAnimation(set);
    }

    public void showGiftReceivedAni() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0.5f, 2, 0.5f, 2, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(1, 0));
        playGiftAnimation(set);
    }

    private void playGiftAnimation(AnimationSet set) {
        set.setDuration(1500);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                giftAnimationView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        giftAnimationView.setVisibility(View.VISIBLE);
        giftAnimationView.startAnimation(set);
    }

    /**
     * Writes what the screen shows to path as JPEG. Returns false when it could not.
     */
    public boolean takeScreenShot(String path) {
        View root = getWindow().getDecorView().getRootView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        disconnect();
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    private static String formatSeconds(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
