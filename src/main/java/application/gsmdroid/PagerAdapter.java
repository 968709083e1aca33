/*
 * Holds the fragments and their titles in two lists that addItem fills together, so one position
 * indexes both; getItem, getCount and getPageTitle read them for the pager.
 */
package application.gsmdroid;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fragments, each with the title shown in the pager's title strip.
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();

	public PagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addItem(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
		// Tells the pager the page count changed so that it shows the added page.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
