package com.valmelia.booking.lib.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that keeps the fragments of its live pages. They are recorded in instantiateItem,
 * which also returns the fragments the fragment manager restored, so the list is right after a
 * recreation too.
 */
public abstract class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public SimpleFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * @return the fragments of the pages currently instantiated, in page order
     */
    public List<Fragment> getFragments() {
        List<Fragment> result = new ArrayList<Fragment>(fragments.size());
        for (int i = 0; i < fragments.size(); i++) {
            result.add(fragments.valueAt(i));
        }
        return result;
    }
}
