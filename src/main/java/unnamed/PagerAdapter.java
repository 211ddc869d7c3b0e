package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages under a player: the given fragments in order, titled Info, Related, Comments, Playing
 * (the order both players use).
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = { "Info", "Related", "Comments", "Playing" };

	private List<BaseFragment> fragments;

	public PagerAdapter(FragmentManager fragmentManager, List<BaseFragment> fragments) {
		super(fragmentManager);
		this.fragments = fragments;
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
		return position < TITLES.length ? TITLES[position] : "";
	}
}
