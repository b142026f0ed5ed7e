/*
 * Hosts a pager with QUOTES and FACTS tabs, plus a back button in the toolbar. onCreate binds the
 * views, then setupViewPager stores a static weak reference to the activity, installs
 * QuotesFactsPagerAdapterAlt and builds tabs whose custom views come from that adapter. Tabs and
 * pages follow each other through a tab listener and a page callback. refresh reaches the two page
 * fragments through their static getInstance references and asks each to refetch.
 */
package com.obvalix.statusdownloader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.obvalix.statusmaster.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class Notifications extends AppCompatActivity {
    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private QuotesFactsPagerAdapterAlt pagerAdapter;

    /**
     * Static weak handle set in setupViewPager and returned by getInstance, so other code can
     * reach this activity without keeping it alive.
     */
    private static WeakReference instanceRef;

    public static WeakReference getInstance() {
        return instanceRef;
    }

    /**
     * The adapter must exist before setupTabs, which takes each tab's custom view from it; with
     * swiping off, pages change only through the tabs.
     */
    private void setupViewPager() {
        instanceRef = new WeakReference<>(this);

        pagerAdapter = new QuotesFactsPagerAdapterAlt(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setUserInputEnabled(false);

        setupTabs();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Selecting a tab moves the pager to its position and shows title and count at full opacity;
     * unselecting dims both to 0.7.
     */
    private TabLayout.OnTabSelectedListener createTabListener(ViewPager2 myViewPager2) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                myViewPager2.setCurrentItem(tab.getPosition());
                // Set alpha for the tab
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView textView = customView.findViewById(R.id.textViewTitle);
                    TextView countView = customView.findViewById(R.id.textViewCount);
                    textView.setAlpha(1.0f);
                    countView.setAlpha(1.0f);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Dim the tab
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView textView = customView.findViewById(R.id.textViewTitle);
                    TextView countView = customView.findViewById(R.id.textViewCount);
                    textView.setAlpha(0.7f);
                    countView.setAlpha(0.7f);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
    }

    /**
     * Asks the quotes fragment and the facts fragment, reached through their static references, to
     * load their lists again.
     */
    public void refresh() {
        ((QuotesFragment2) QuotesFragment2.getInstance().get()).fetchQuotes();
        ((NotificationsFragment) NotificationsFragment.getInstance().get()).fetchFacts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager2);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = myToolbar.findViewById(R.id.imageViewBack);

        // Runs after tabLayout and viewPager are bound, since setupViewPager and setupTabs use
        // both.
        setupViewPager();

        imageViewBack.setOnClickListener(this::onBackClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home item behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tab positions 0 and 1 match the two pager pages. Tabs after the first start dimmed because
     * tab 0 begins selected.
     */
    public void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText("QUOTES"));
        tabLayout.addTab(tabLayout.newTab().setText("FACTS"));

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.getTabView(i));
                if (i != 0) {
                    View customView = tab.getCustomView();

                    if (customView != null) {
                        TextView textView = customView.findViewById(R.id.textViewTitle);
                        TextView countView = customView.findViewById(R.id.textViewCount);
                        textView.setAlpha(0.7f);
                        countView.setAlpha(0.7f);
                    }
                }
            }
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab that is already current only reaches onTabReselected, which
                // does nothing, so the two listeners do not loop.
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
        tabLayout.addOnTabSelectedListener(createTabListener(viewPager));
    }
}
