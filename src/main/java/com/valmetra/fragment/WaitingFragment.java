package com.valmetra.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.x;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;

public class WaitingFragment extends m {


    MyApplication app;

    private ViewPager viewPager;
    private WaitingPagerAdapter pagerAdapter;


    MainActivity mainActivity;


    public WaitingFragment() {
    }


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_waiting, container, false);

        app = (MyApplication) c().getApplicationContext();
        mainActivity = (MainActivity) d();

        pagerAdapter = new WaitingPagerAdapter(mainActivity.getSupportFragmentManager());
        viewPager = (ViewPager) root.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        ((FloatingActionButton) root.findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openVideoSearch(-1);
            }
        });

        viewPager.setCurrentItem(app.userManager.sex == 0 ? 2 : 1);

        return root;
    }

    @Override
    public void n() {
        super.n();
    }

    public class WaitingPagerAdapter extends x {

        String[] tabTitles;

        public WaitingPagerAdapter(r fm) {
            super(fm);
            tabTitles = mainActivity.getResources().getStringArray(R.array.neighbour_tab);
        }

        @Override
        public int b() {
            return tabTitles.length;
        }

        @Override
        public m a(int position) {
            return WaitingContentFragment.newInstance(position - 1);
        }

        @Override
        public CharSequence c(int position) {
            if (position < tabTitles.length) {
                return tabTitles[position];
            } else {
                return null;
            }
        }
    }

}
