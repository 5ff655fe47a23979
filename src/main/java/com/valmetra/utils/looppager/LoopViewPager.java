/*
 * Advances its pages on a timer through a main-thread Handler. startAutoScroll sets the interval
 * and posts nextPage, which moves one page and posts itself again. Detaching from the window
 * cancels the pending post and ends the loop.
 */
package com.valmetra.utils.looppager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can turn its pages by itself; after the last page it starts again at the first.
 */
public class LoopViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int interval;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                // With 4 pages, page 3 moves to (3 + 1) % 4 = 0, the first page.
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            }
            // Reposted even with no adapter or no pages, so scrolling resumes once pages appear.
            handler.postDelayed(this, interval);
        }
    };

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll(int intervalMillis) {
        interval = intervalMillis;
        // Removing any pending post first keeps a second call from running two loops at once.
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
