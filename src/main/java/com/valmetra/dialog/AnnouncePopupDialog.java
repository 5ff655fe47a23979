/*
 * Shows a list of announcements one page at a time, each with a date, title, description and an
 * optional image that Universal Image Loader fetches in the background. The constructor inflates
 * the layout and calls initViews, which wires the buttons and calls showPage(0); after that, every
 * page change goes through showPage, which sets currentIndex and refills the shared views. The
 * back button moves forward and closes the dialog only from the last page. When the dialog leaves
 * the window with the day box ticked, a time one day ahead is stored in the "notice" preferences.
 */
package com.valmetra.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.model.Announcement;
import com.valmetra.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class AnnouncePopupDialog extends BaseDialog implements View.OnClickListener {
    MyApplication app;
    ArrayList<Announcement> announcements;
    TextView dateText;
    TextView titleText;
    TextView descText;
    ImageView imageView;
    CheckBox dayCheckBox;
    ProgressBar progressBar;
    TextView pageNoText;
    TextView pageCountText;
    /**
     * Zero-based page on screen; only showPage writes it, and onClick checks it against 0 and
     * size-1 before each move.
     */
    int currentIndex = 0;


    public AnnouncePopupDialog(Context context, ArrayList<Announcement> announcements) {
        super(context);
        setContentView(R.layout.dialog_announce_popup);

        app = (MyApplication) getContext().getApplicationContext();

        this.announcements = announcements;

        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initViews() {
        findViewById(R.id.btBack).setOnClickListener(this);
        findViewById(R.id.tvPrev).setOnClickListener(this);
        findViewById(R.id.tvNext).setOnClickListener(this);

        dateText = (TextView) findViewById(R.id.tvDate);
        titleText = (TextView) findViewById(R.id.tvTitle);
        descText = (TextView) findViewById(R.id.tvDesc);
        imageView = (ImageView) findViewById(R.id.ivImage);
        pageNoText = (TextView) findViewById(R.id.tvPageNo);
        pageCountText = (TextView) findViewById(R.id.tvPageCount);
        // Written once here from the list size; showPage updates only the current page number.
        pageCountText.setText(String.valueOf(announcements.size()));
        dayCheckBox = (CheckBox) findViewById(R.id.cbDay);

        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        // Stays hidden until showPage starts an image load.
        progressBar.setVisibility(View.GONE);

        showPage(0);
    }

    private void showPage(int index) {
        currentIndex = index;

        Announcement announcement = announcements.get(index);

        dateText.setText(announcement.date);
        titleText.setText(announcement.title);
        descText.setText(announcement.description);

        // Hidden on every page change so the previous page's picture does not remain. Only
        // onLoadingComplete shows it again, so a failed or cancelled load leaves the page with no
        // image and the spinner off.
        imageView.setVisibility(View.GONE);
        if (!StringUtils.isEmpty(announcement.imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);

            ImageLoader.getInstance().displayImage(announcement.imageUrl, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            // An earlier page's load still running would show its picture on this page.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }

        // Shown one-based: currentIndex 2 appears as "3", next to the total from pageCountText.
        pageNoText.setText(String.valueOf(currentIndex+1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btBack:
                // With 3 announcements, index 0 or 1 moves to the next page and the inner break
                // skips dismiss; at index 2 the check fails and the dialog closes.
                if (currentIndex < (announcements.size() - 1)) {
                    showPage(currentIndex + 1);
                    break;
                }

                dismiss();
                break;

           case R.id.tvPrev:
                if (currentIndex > 0) {
                    showPage(currentIndex - 1);
                }
                break;

            case R.id.tvNext:
                if (currentIndex < (announcements.size() - 1)) {
                    showPage(currentIndex + 1);
                }
                break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Runs on every detach, whether by this dialog's back button or any other dismissal; the
        // box is only read here.
        if (dayCheckBox.isChecked()) {
           SharedPreferences pref = getContext().getSharedPreferences("notice", Context.MODE_PRIVATE);

            // 24*60*60*1000 is 86,400,000 ms, which fits in an int; the sum is a long because
            // getTimeInMillis returns one.
            long dayAfter = Calendar.getInstance().getTimeInMillis() + (24 * 60 * 60 * 1000);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("day_after", dayAfter);
            // commit writes synchronously, so the value is on disk before the detach finishes.
            editor.commit();
        }

        super.onDetachedFromWindow();
    }
}
