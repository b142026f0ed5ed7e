/*
 * Hosts a three-tab screen: a TabLayout with custom tab views from TabPagerAdapter, kept in step
 * with a ViewPager2 that shows one child fragment per tab. onCreateView inflates the layout,
 * attaches the adapter, stores this instance in a static weak reference and then builds the tabs,
 * so setupTabs needs tabLayout, viewPager and adapter already assigned. Swiping is off, so pages
 * change only through tab selection, and the pager callback mirrors page changes back onto the
 * tabs. Selected tab labels show at full opacity and the others at 0.7.
 */
package app.quotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.obvalix.statusmaster.R;
import com.obvalix.statusdownloader.AuthorsFragment;
import com.obvalix.statusdownloader.TopicsFragment;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class QuotesFragment extends Fragment {
    /**
     * A weak reference, so this static field does not keep the fragment alive. It stays null until
     * the first onCreateView and is replaced on each later one.
     */
    private static WeakReference instanceRef;
    private TabPagerAdapter adapter;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    /**
     * Returns the reference itself. It is null before any view is created, and its get() can
     * return null once the fragment is collected.
     */
    public static WeakReference getInstance() {
        return instanceRef;
    }

    /**
     * Selecting a tab moves the pager to the same position. Labels go to alpha 1.0 when selected
     * and 0.7 when unselected, matching the dimming setupTabs applies.
     */
    private TabLayout.OnTabSelectedListener createTabListener(ViewPager2 viewPager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                View customView = tab.getCustomView();
                if (customView != null) {
                    // Both ids must exist in the tab's custom view, because setAlpha is called on
                    // them without a null check.
                    TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
                    TextView textViewCount = customView.findViewById(R.id.textViewCount);
                    textViewTitle.setAlpha(1.0f);
                    textViewCount.setAlpha(1.0f);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
                    TextView textViewCount = customView.findViewById(R.id.textViewCount);
                    textViewTitle.setAlpha(0.7f);
                    textViewCount.setAlpha(0.7f);
                }
            }

            // Reselecting a tab deliberately changes nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    /**
     * Each static reference is dereferenced and cast without checks, so all three child fragments
     * must exist and still be reachable. The first call targets the statusdownloader
     * QuotesFragment, not this class.
     */
    public void refreshFragments() {
        ((com.obvalix.statusdownloader.QuotesFragment) com.obvalix.statusdownloader.QuotesFragment.getInstance().get()).fetchQuotes();
        ((AuthorsFragment) AuthorsFragment.getInstance().get()).fetchAuthors();
        ((TopicsFragment) TopicsFragment.getInstance().get()).fetchTopics();
    }

    public void registerInstance() {
        instanceRef = new WeakReference(this);
    }

    /**
     * Tab order must match the adapter's positions 0 to 2. The custom view replaces the tab text,
     * so the visible label comes from the adapter's titles. The first added tab becomes selected,
     * so only tabs 1 and 2 start dimmed.
     */
    public void setupTabs() {
        this.tabLayout.addTab(this.tabLayout.newTab().setText("QUOTES"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("AUTHORS"));
        this.tabLayout.addTab(this.tabLayout.newTab().setText("TOPICS"));
        for (int i = 0; i < this.tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = this.tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(this.adapter.createTabView(i));
                if (i != 0) {
                    View customView = tab.getCustomView();
                    if (customView != null) {
                        TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
                        TextView textViewCount = customView.findViewById(R.id.textViewCount);
                        textViewTitle.setAlpha(0.7f);
                        textViewCount.setAlpha(0.7f);
                    }
                }
            }
        }
        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip on the page the pager reports as selected.
                QuotesFragment.this.tabLayout.selectTab(QuotesFragment.this.tabLayout.getTabAt(position));
            }
        });
        // Added only after the tabs exist, so selecting the first added tab does not fire this
        // listener.
        this.tabLayout.addOnTabSelectedListener(createTabListener(this.viewPager));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.quotes, container, false);
        this.tabLayout = view.findViewById(R.id.tabLayout);
        this.viewPager = view.findViewById(R.id.viewPager2);
        // Built from the activity, so the pages belong to the activity's fragment manager rather
        // than this fragment's child manager.
        this.adapter = new TabPagerAdapter(requireActivity());
        this.viewPager.setAdapter(this.adapter);
        // A limit of 3 with three pages lets the pager keep every page created once it is laid
        // out.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setUserInputEnabled(false);
        registerInstance();
        setupTabs();
        return view;
    }
}
