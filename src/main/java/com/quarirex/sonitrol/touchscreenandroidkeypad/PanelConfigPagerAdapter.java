/*
 * Supplies a fixed set of three panel configuration fragments to a pager, in the order they are
 * added in the constructor, with the tab count given by the caller.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ViewPager that allows developers to manage a fragment-driven
 * tab layout display inside a ViewPager
 */
public class PanelConfigPagerAdapter extends FragmentStatePagerAdapter
{
    int numberOfTabs;
    /**
     * Built once in the constructor, so getItem hands back the same instance for a given position
     * each time it is asked.
     */
    List<Fragment> fragmentlist = new ArrayList<>();

    public PanelConfigPagerAdapter(FragmentManager fm, int numberOfTabs) {
        super(fm);
        this.numberOfTabs = numberOfTabs;
        // Fragments in tab order
        fragmentlist.add(new SysMenuPanelConfigFragmentAccountSettings());
        fragmentlist.add(new SysMenuPanelConfigFragment_IP_Settings());
        fragmentlist.add(new SysMenuPanelConfigFragmentDialSettings());
    }

    @NonNull
    @Override
    public Fragment getItem(int position)
    {
        return fragmentlist.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Delegates to the default, which reports every item as unchanged, so the pager keeps its
        // existing pages.
        return super.getItemPosition(object);
    }

    @Override
    public int getCount() {
        // The count comes from the caller rather than the list, so numberOfTabs must be at most
        // three or getItem would index past the end of the list.
        return numberOfTabs;
    }
}
