package dalravan.mycalend.app.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import dalravan.mycalend.app.MenuItem;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    private MenuItem[] tabs;

    public SectionsPagerAdapter(Context context, FragmentManager fm, MenuItem[] tabs) {
        super(fm);
        mContext = context;
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if (position == 0) {
            // Position 0 is the "today" tab and uses TodayFragment. The section number is position
            // + 1, so position 2 gives 3, matching the MenuItem id.
            return TodayFragment.newInstance(position + 1, this.tabs[position]);
        } else {
            return PlaceholderFragment.newInstance(position + 1, this.tabs[position]);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position].getText();
    }

    @Override
    public int getCount() {
        // The tab count comes from the array, so getItem and getPageTitle receive only valid
        // indexes.
        return tabs.length;
    }
}
