/*
 * Shows the user's cash balance in the action bar and hosts the refund pages in a tabbed
 * ViewPager. onCreate sets the layout, takes the shared application object, then setupViews wires
 * the toolbar, the pager adapter and the tabs. The balance item is found when the options menu is
 * built and refreshed through updatePointTitle.
 */
package com.valmetra.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.fragment.RefundBankFragment;

import java.text.NumberFormat;

public class RefundActivity extends BaseActivity {
	private RefundPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	private MyApplication app;

	private void setupViews() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Create the adapter that will return a fragment for each tab.
		pagerAdapter = new RefundPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		// The tabs take their labels from the adapter's getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund);

		app = (MyApplication) getApplicationContext();

		setupViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_refund, menu);

		// pointMenuItem is set only here, so updatePointTitle does nothing until the menu exists.
		pointMenuItem = menu.findItem(R.id.action_point);
		updatePointTitle();

		return true;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return super.onSupportNavigateUp();
	}

	MenuItem pointMenuItem;

	public void updatePointTitle() {
		if (pointMenuItem != null) {
			// The cash amount uses locale grouping plus " c", e.g. 1500 shows as "1,500 c" in an
			// English locale.
			pointMenuItem.setTitle(NumberFormat.getNumberInstance().format(app.userManager.cash) + " c");
		}
	}

	public class RefundPagerAdapter extends FragmentStatePagerAdapter {
		public RefundPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// getCount returns 1, so the pager asks only for position 0, which gets a new
			// RefundBankFragment.
			RefundBankFragment fragment = null;
			switch (position) {
				case 0:
					fragment = RefundBankFragment.newInstance();
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 to 3 map to reward_tab_1 to reward_tab_4; any other position gives a null
			// title.
			String title = null;
			switch (position) {
				case 0:
					title = getString(R.string.reward_tab_1);
					break;
				case 1:
					title = getString(R.string.reward_tab_2);
					break;
				case 2:
					title = getString(R.string.reward_tab_3);
					break;
				case 3:
					title = getString(R.string.reward_tab_4);
					break;
			}

			return title;
		}
	}

}
