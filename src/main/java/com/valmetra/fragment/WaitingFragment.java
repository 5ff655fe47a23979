/*
 * Hosts a tabbed ViewPager whose pages are WaitingContentFragment lists, one for each entry in the
 * neighbour_tab string array. Each page position, minus one, becomes that page's list type. The
 * pager opens on a tab chosen from the user's sex value. A floating button hands off to
 * MainActivity's video search with -1.
 */
package com.valmetra.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;

public class WaitingFragment extends Fragment {


    MyApplication app;

    private ViewPager viewPager;
    private WaitingPagerAdapter pagerAdapter;


    MainActivity mainActivity;


    public WaitingFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_waiting, container, false);

        app = (MyApplication) getContext().getApplicationContext();
        // Must be set before the pager adapter is built, because its constructor reads resources
        // through mainActivity.
        mainActivity = (MainActivity) getActivity();

        // Uses the child fragment manager so the page fragments are managed by this fragment and
        // not by the activity.
        pagerAdapter = new WaitingPagerAdapter(getChildFragmentManager());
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

        // A sex value of 0 opens page 2, whose list type is 1; any other value opens page 1, whose
        // list type is 0.
        viewPager.setCurrentItem(app.userManager.sex == 0 ? 2 : 1);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public class WaitingPagerAdapter extends FragmentPagerAdapter {

        String[] tabTitles;

        public WaitingPagerAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = mainActivity.getResources().getStringArray(R.array.neighbour_tab);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives list type -1, position 1 gives 0 and position 2 gives 1.
            return WaitingContentFragment.newInstance(position - 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions beyond the title array get no title.
            if (position < tabTitles.length) {
                return tabTitles[position];
            } else {
                return null;
            }
        }
    }

}
