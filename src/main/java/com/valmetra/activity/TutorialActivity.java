/*
 * Shows five guide images in a looping, auto-scrolling pager with a circle indicator, and the
 * start button closes the screen. GuidePagerAdapter builds one page view per image on demand. On
 * destroy the activity stores a time one day ahead under "day_after" in the "tutorial"
 * preferences.
 */
package com.valmetra.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valmetra.R;
import com.valmetra.utils.looppager.LoopViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;

public class TutorialActivity extends BaseActivity {

    /**
     * The array length sets the page count, and its order is the display order.
     */
    private static final int[] guideImages = {
            R.drawable.guide_0,
            R.drawable.guide_1,
            R.drawable.guide_2,
            R.drawable.guide_3,
            R.drawable.guide_4
    };
    private LoopViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private CirclePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pagerAdapter = new GuidePagerAdapter(getApplicationContext());

        viewPager = (LoopViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Bound after the pager has its adapter, so the indicator can read the page count.
        indicator.setViewPager(viewPager);

        viewPager.startAutoScroll(5000);

        findViewById(R.id.btStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        SharedPreferences pref = getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before being widened to long.
        long oneDay = 1000 * 60 * 60 * 24;
        // Written on every destroy, whether the screen is closed with the start button or with
        // back: the current time plus one day.
        long oneDayAfter = Calendar.getInstance().getTimeInMillis() + oneDay;

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("day_after", oneDayAfter);
        // commit writes synchronously, before the activity finishes tearing down.
        editor.commit();

        super.onDestroy();
    }

    // ----------------------- pager adapter ------------------------
    private class GuidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public GuidePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so no pager state is saved; restoreState ignores whatever it receives.
            return null;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Inflated without a parent, then added at index 0; the returned view is the key that
            // isViewFromObject compares by identity and that destroyItem removes.
            View _view = inflater.inflate(R.layout.fragment_tutorial, null);
            ((ImageView) _view.findViewById(R.id.section_label)).setImageResource(guideImages[position]);
            ((ViewPager) container).addView(_view, 0);
            return _view;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // One page per guide image, five in all.
            return guideImages.length;
        }

        @Override
        public void finishUpdate(View container) {

        }
    }
}
