/*
 * Hosts the signed-in home screen: a TabHost strip kept in step with a ViewPager whose pages are
 * fragments, one for each TabInfo constant. onCreate builds the adapter and adds the tabs in enum
 * order, leaving out INFO when the theme says so. It then wires one listener to both widgets and
 * restores the selected tab. The options menu, the action bar title and broadcast updates all go
 * to the fragment that matches the active TabInfo, which getFragmentByTabInfo finds. Tab positions
 * are used as TabInfo ordinals throughout; this holds because tabs are added in declaration order
 * and only the last constant can be left out.
 */
package com.valmelia.booking.lib.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.fragments.BaseFragment;
import com.valmelia.booking.lib.fragments.BookingsFragment;
import com.valmelia.booking.lib.fragments.InfoFragment;
import com.valmelia.booking.lib.fragments.OnUpdateReceiveListener;
import com.valmelia.booking.lib.fragments.ProfilesFragment;
import com.valmelia.booking.lib.fragments.SimpleFragmentPagerAdapter;
import com.valmelia.booking.lib.fragments.favorites.FavouritesFragment;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.utils.LimitedList;
import com.valmelia.booking.lib.utils.Utilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.utils.navigation.NavigableFragment;
import com.valmelia.booking.lib.view.LabeledDrawable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * onReceiveUpdate compares against these same action strings to choose which tab's fragment
 * receives the update.
 */
@BReceiver(value = {
        "com.dalmerio.booking.android.extra.bookings_updated",
        "com.dalmerio.booking.android.extra.address_updated",
        "com.dalmerio.booking.android.extra.contact_updated"
})
@BActionBar(home = true)
@MenuToTextMapping(
        menuItemIds = {
                R.id.menu_book,
                R.id.menu_call,
                R.id.menu_confirm,
                R.id.menu_add
        },
        menuLabelAlign = {
                LabeledDrawable.RIGHT,
                LabeledDrawable.RIGHT,
                LabeledDrawable.RIGHT,
                LabeledDrawable.RIGHT,
                LabeledDrawable.RIGHT
        },
        menuLabelIds = {
                R.string.book,
                R.string.info_menu_call,
                R.string.menu_done,
                R.string.favourite_add_action
        }
)
public class HomeActivity extends BaseActivity {

    // onSaveInstanceState stores the current tab tag in the bundle under this key, and
    // postInitialize reads it back.
    private static final String CURRENT_TAB = "tab";

    // Names the tab to open when there is no saved state. The value must be a TabInfo constant
    // name such as BOOKINGS, because tabs are tagged with name().
    public static final String EXTRA_ACTIVE_TAB = "com.dalmerio.booking.android.extra.active_tab";
    public static final String EXTRA_BOOKINGS = "com.dalmerio.booking.android.extra.bookings";

    private TabHost mTabHost;
    private TabsAdapter mTabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_home);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added, because the host is found by id inside a layout
        // rather than supplied by a TabActivity.
        mTabHost.setup();

        // setShowDividers exists only from API 11, hence the version check; it removes the lines
        // drawn between tab indicators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

        mTabsAdapter = new TabsAdapter(this, mTabHost);
        mViewPager.setAdapter(mTabsAdapter);

        // Adding tabs in enum order keeps each adapter position equal to its TabInfo ordinal. INFO
        // is the last constant, so dropping it shifts no other tab. The hasInfoTab theme attribute
        // defaults to true when it is absent.
        for (TabInfo tab : TabInfo.values()) {
            if (tab != TabInfo.INFO || Utilities.getBooleanAttr(this, R.attr.hasInfoTab, true)) {
                mTabsAdapter.addTab(tab);
            }
        }

        // One object listens to both widgets, so tapping a tab moves the pager and swiping the
        // pager moves the tab host.
        HomeTabListener tabListener = new HomeTabListener(this, mTabHost, mViewPager);
        mTabHost.setOnTabChangedListener(tabListener);
        mViewPager.setOnPageChangeListener(tabListener);

        // Runs after the tabs exist, so that restoring the selection by tag has tabs to choose
        // from.
        postInitialize(savedInstanceState);
    }

    // Empty here; the base version is called from postInitialize instead, after the tab host and
    // adapter are built.
    @Override
    protected void initialize(Bundle savedInstanceState) {

    }

    protected void postInitialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // Saved state takes precedence over the intent extra. With neither, the tab host keeps its
        // first tab.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString(CURRENT_TAB));
        } else {
            String tabName = getIntent().getStringExtra(EXTRA_ACTIVE_TAB);
            if (tabName != null) {
                mTabHost.setCurrentTabByTag(tabName);
            }
        }
    }

    @Override
    protected int getOptionMenuId() {
        TabInfo tabInfo = getActiveTab();
        BaseFragment activeFragment = (BaseFragment) getFragmentByTabInfo(tabInfo);
        int menuId;
        // When no matching fragment exists yet, the code treats it like a fragment asking for the
        // tab's default menu.
        if (activeFragment == null) {
            menuId = 0;
        } else {
            menuId = activeFragment.getOptionsMenuId();
        }
        // A fragment value of -1 is kept as -1, and 0 falls back to the tab's own menu; any other
        // value is used as given. For example, a favourites fragment returning 0 yields
        // R.menu.ab_add.
        switch (menuId) {
            case -1:
                menuId = -1;
                break;
            case 0:
                menuId = tabInfo.menuResource;
                break;
            default:
                break;
        }

        return menuId;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the first chance; only items it does not handle are passed to the
        // active tab's fragment.
        boolean result = super.onOptionsItemSelected(item);
        if (!result) {
            BaseFragment resumedFragment = (BaseFragment) getFragmentByTabInfo(getActiveTab());
            if (resumedFragment != null && resumedFragment.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected int getActionBarTitleId() {
        TabInfo activeTab = getActiveTab();
        // updateTitle must run first, because for the bookings tab it overwrites titleId, which is
        // then returned. The method returns -1 when the tab host has not been created yet.
        updateTitle(activeTab);
        return activeTab == null ? -1 : activeTab.titleId;
    }

    protected void updateTitle(TabInfo activeTab) {
        // Only the bookings fragment supplies its own title and logo icon. Every other tab resets
        // the logo to the theme's actionBarLogoIcon.
        if (activeTab == TabInfo.BOOKINGS) {
            Fragment fragment = getFragmentByTabInfo(activeTab);
            if (fragment != null && fragment instanceof BookingsFragment) {
                // titleId is stored on the enum constant, so this value persists for every later
                // read of BOOKINGS.titleId in the process, not only in this activity.
                activeTab.titleId = ((BookingsFragment) fragment).getTitleId();
                ((BookingsFragment) fragment).changeTitleIcon();
            }
        } else {
            getSupportActionBar().setLogo(Utilities.getResourceIdByAttrId(this, R.attr.actionBarLogoIcon));
        }
    }

    private TabInfo getActiveTab() {
        // Maps the host's current index to a TabInfo by ordinal; returns null before onCreate has
        // set mTabHost.
        return mTabHost != null ? TabInfo.values()[mTabHost.getCurrentTab()] : null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tag, which is the TabInfo name, rather than the index.
        outState.putString(CURRENT_TAB, mTabHost.getCurrentTabTag());
    }

    @Override
    public void onReceiveUpdate(String dataReceiverAction) {
        // Each received action maps to the tab whose fragment shows that data. Unknown actions are
        // ignored, and so is a tab whose fragment does not exist or does not implement
        // OnUpdateReceiveListener.
        TabInfo handler = null;
        if ("com.dalmerio.booking.android.extra.bookings_updated".equals(dataReceiverAction)) {
            handler = TabInfo.BOOKINGS;
        } else if ("com.dalmerio.booking.android.extra.address_updated".equals(dataReceiverAction)) {
            handler = TabInfo.FAVORITES;
        } else if ("com.dalmerio.booking.android.extra.contact_updated".equals(dataReceiverAction)) {
            handler = TabInfo.PROFILES;
        }
        if (handler != null) {
            Fragment fragment = getFragmentByTabInfo(handler);
            if (fragment != null && fragment instanceof OnUpdateReceiveListener) {
                ((OnUpdateReceiveListener) fragment).onReceiveUpdate(dataReceiverAction);
            }
        }
    }

    // Returns the first adapter fragment whose class is viewClass or a subclass of it, or null
    // when none matches; null entries in the list are skipped.
    public Fragment getFragmentByTabInfo(TabInfo tabInfo) {
        Fragment fragment = null;
        Iterator<Fragment> iterable = mTabsAdapter.getFragments().iterator();
        while (iterable.hasNext()) {
            fragment = iterable.next();
            if (fragment != null && tabInfo.viewClass.isAssignableFrom(fragment.getClass())) {
                break;
            }

            // Cleared on each miss, so running off the end returns null instead of the last
            // fragment checked.
            fragment = null;
        }
        return fragment;
    }

    // Pager adapter that also creates the tab host's tab specs, keeping mTabs, the host's tabs and
    // the pager pages in the same order.
    public static class TabsAdapter extends SimpleFragmentPagerAdapter {

        private final SherlockFragmentActivity mContext;
        private final TabHost mTabHost;
        /**
         * Tabs in the order they were added; each index is the pager position.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        public TabsAdapter(FragmentActivity activity, TabHost tabHost) {
            super(activity.getSupportFragmentManager());
            mContext = (SherlockFragmentActivity) activity;
            mTabHost = tabHost;
        }

        public void addTab(TabInfo tab) {
            // The tag is the enum constant name, which EXTRA_ACTIVE_TAB and the saved state rely
            // on.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tab.name());
            // Inflated against the tab widget to get its layout params but not attached (false);
            // the tab host attaches it through the spec.
            View indicator = LayoutInflater.from(mContext).inflate(R.layout.tab_indicator, mTabHost.getTabWidget(), false);
            ImageView iconView = (ImageView) indicator.findViewById(android.R.id.icon);
            iconView.setImageResource(Utilities.getResourceIdByAttrId(mContext, tab.iconAttrId));
            tabSpec.setIndicator(indicator);
            // The content is an empty, zero-size view: the visible page comes from the ViewPager,
            // and the host only shows indicators.
            tabSpec.setContent(new DummyTabFactory(mContext));
            mTabs.add(tab);
            mTabHost.addTab(tabSpec);
            // Tells the pager that its page count has grown, so the new tab gets a page.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // The injector resolves what is bound to viewClass; an instance is made only to learn
            // its concrete class. Fragment.instantiate then creates the fragment by class name
            // with the tab's args, which are null unless setArgs was called.
            Class clazz = Injector.getInstance().inject(info.viewClass).getClass();
            return Fragment.instantiate(mContext, clazz.getName(), info.args);
        }

        private static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
    }

    // The fixed list of home tabs. Declaration order is tab order, and the ordinal serves as the
    // tab and page position.
    public enum TabInfo {

        BOOKINGS(
                R.attr.homeTabBookingsIcon,
                R.string.bookings_title,
                R.menu.ab_book,
                BookingsFragment.class
        ),
        FAVORITES(
                R.attr.homeTabFavouritesIcon,
                R.string.favourite_title,
                R.menu.ab_add,
                FavouritesFragment.class
        ),
        PROFILES(
                R.attr.homeTabProfilesIcon,
                R.string.details_title,
                R.menu.ab_confirm,
                ProfilesFragment.class
        ),
        INFO(
                R.attr.homeTabInfoIcon,
                R.string.info_title,
                R.menu.ab_info,
                InfoFragment.class
        );

        private final int iconAttrId;
        private final int menuResource;
        private final Class viewClass;
        /**
         * Not final: updateTitle replaces it for BOOKINGS at run time.
         */
        private int titleId;
        /**
         * Arguments handed to the fragment created in getItem; null unless setArgs sets them.
         */
        private Bundle args;

        private TabInfo(int iconAttrId, int titleId, int menuResource, Class viewClass) {
            this.iconAttrId = iconAttrId;
            this.titleId = titleId;
            this.menuResource = menuResource;
            this.viewClass = viewClass;
        }

        private void setArgs(Bundle args) {
            this.args = args;
        }
    }

    // Keeps the tab host and pager in step, and notifies NavigableFragment pages when they lose or
    // gain the selection.
    private static class HomeTabListener implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

        private HomeActivity activity;
        private TabHost mTabHost;
        private ViewPager mViewPager;
        /**
         * Holds at most two fragments. onPageSelected reads index 0 as the newly selected fragment
         * and index 1 as the one before it.
         */
        private LimitedList<Fragment> lastTabs;

        public HomeTabListener(HomeActivity activity, TabHost tabHost, ViewPager pager) {
            this.activity = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            lastTabs = new LimitedList<Fragment>(2);
        }

        @Override
        public void onTabChanged(String tabId) {
            // A tap on a tab moves the pager to the same position, then the title and options menu
            // are rebuilt for the new tab.
            int position = mTabHost.getCurrentTab();
            mViewPager.setCurrentItem(position);
            activity.configureTitle();
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The new page's fragment is recorded before the pair is read. The outgoing fragment
            // is notified before the tab host changes, and the incoming one after it.
            lastTabs.add(activity.getFragmentByTabInfo(HomeActivity.TabInfo.values()[position]));
            Fragment next = lastTabs.get(0);
            Fragment previous = lastTabs.get(1);
            if (previous instanceof NavigableFragment) {
                ((NavigableFragment) previous).onSwitchToNext(next);
            }
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            // Descendant focus is blocked while the tab is switched, so a selection made by
            // swiping does not pull focus into the tab widget. The previous setting is restored
            // afterwards.
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
            if (next instanceof NavigableFragment) {
                ((NavigableFragment) next).onSwitchToMe(previous);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
