/*
 * Shows status media in a two-page pager with photo and video tabs; their custom views come from
 * MediaTabsAdapter and carry count badges set through updateTabCount. Tab selection and page
 * changes drive each other, and selectedTab, read from the chosen tab's title, decides which
 * fragment the select menu item reaches. The sort popup passes the chosen order to both fragments
 * through their static weak references. The banner ad follows the activity's pause, resume and
 * destroy, and each resume clears pending notifications.
 */
package com.obvalix.statusdownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class Status extends AppCompatActivity
{
    /**
     * Set in initPager and returned by getInstance. Being weak, it does not keep a finished
     * activity alive, and get() gives null once the activity is collected.
     */
    private static WeakReference activityRef;
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * This starts as "PHOTOS" because the first tab is selected as soon as it is added, before the
     * listener exists, so onTabSelected never sets it for that tab. Later it holds the custom
     * view's title text, and the select action only reaches PhotoFragment when that text is
     * exactly PHOTOS.
     */
    private String selectedTab = "PHOTOS";
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private MediaTabsAdapter pagerAdapter;
    private TextView appTitle;
    /**
     * Selecting a tab moves the pager and restores full alpha; unselecting dims it to 0.7. The
     * pager's onPageSelected selects the tab in turn, and selecting the tab already shown only
     * reaches the empty onTabReselected.
     */
    private TabLayout.OnTabSelectedListener createTabListener(ViewPager2 pager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());

                // Highlight title
                View view = tab.getCustomView();
                if (view != null) {
                    TextView textViewTitle = view.findViewById(R.id.textViewTitle);
                    TextView textViewCount = view.findViewById(R.id.textViewCount);
                    textViewTitle.setAlpha(1f);
                    textViewCount.setAlpha(1f);
                    selectedTab = textViewTitle.getText().toString();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null) {
                    TextView textViewTitle = view.findViewById(R.id.textViewTitle);
                    TextView textViewCount = view.findViewById(R.id.textViewCount);
                    textViewTitle.setAlpha(0.7f);
                    textViewCount.setAlpha(0.7f);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        };
    }

    /**
     * The badge is made visible first, so one hidden at zero reappears when the count rises. Above
     * 99 shows 99+ and 0 hides the badge; any other count is printed as is, e.g. 42 shows 42.
     */
    private void updateCountBadge(int count, TextView badge) {
        badge.setVisibility(View.VISIBLE);
        if (count > 99) badge.setText("99+");
        else if (count == 0) badge.setVisibility(View.GONE);
        else badge.setText(String.valueOf(count));
    }

    public static WeakReference getInstance()
    {
        return activityRef;
    }

    /**
     * Needs appTitle, viewPager and tabLayout from onCreate, so it must run after they are looked
     * up.
     */
    private void initPager() {
        activityRef = new WeakReference(this);

        String watsApp_path = "" + MyUtility.getPrefs(Status.this).getString("sp_whatsApp_path", "");
        // A stored path containing Business picks the business title; anything else, including an
        // empty path, picks the regular one.
        if(watsApp_path.contains("Business"))
            appTitle.setText(getString(R.string.whatsAppBusiness).concat(" ").concat(getString(R.string.status)));
        else
            appTitle.setText(getString(R.string.whatsApp).concat(" ").concat(getString(R.string.status)));

        pagerAdapter = new MediaTabsAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps the neighbouring pages attached, so with two pages neither fragment
        // is torn down while the other is shown.
        viewPager.setOffscreenPageLimit(2);

        setupTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);

        adContainer = findViewById(R.id.ad_view_container);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = toolbar.findViewById(R.id.imageViewBack);
        appTitle = toolbar.findViewById(R.id.textViewAppTitle);

        // initPager runs before loadBannerAd, and both rely on the views found above.
        initPager();
        loadBannerAd();

        imageViewBack.setOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.ab_select)
        {
            // The photo fragment gets the selection only when selectedTab is PHOTOS; any other
            // value, such as the VIDEOS title, goes to the video fragment.
            if((selectedTab != null) && (selectedTab.equals("PHOTOS")))
                ((PhotoFragment) PhotoFragment.getInstance().get()).startSelection();
            else
                ((VideoFragment) VideoFragment.getFragmentRef().get()).startSelection();
        }
        else if(item.getItemId() == R.id.ab_sort)
        {
            // The inflater is fetched only to guard the popup; the popup view itself comes from
            // View.inflate.
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (layoutInflater != null)
            {
                View popupView = View.inflate(Status.this, R.layout.sort, null);

                PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // A background drawable together with focusable and outside-touchable lets a tap
                // outside the popup close it.
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                TextView textViewSort = popupView.findViewById(R.id.textViewSort);
                TextView textViewNewest = popupView.findViewById(R.id.textViewNewest);
                TextView textViewOldest = popupView.findViewById(R.id.textViewOldest);
                ImageView imageViewNewest = popupView.findViewById(R.id.imageViewNewest);
                ImageView imageViewOldest = popupView.findViewById(R.id.imageViewOldest);
                LinearLayout linearLayoutNewest = popupView.findViewById(R.id.linearLayoutNewest);
                LinearLayout linearLayoutOldest = popupView.findViewById(R.id.linearLayoutOldest);

                textViewSort.setTypeface(MyUtility.getAppTypeface(Status.this), Typeface.BOLD);
                textViewNewest.setTypeface(MyUtility.getAppTypeface(Status.this));
                textViewOldest.setTypeface(MyUtility.getAppTypeface(Status.this));

                // Only a stored Newest ticks the Newest row; any other value, empty included,
                // ticks Oldest.
                String sort = "" + MyUtility.getPrefs(Status.this).getString("sp_sort", "");
                if(sort.equals("Newest"))
                {
                    imageViewNewest.setVisibility(View.VISIBLE);
                    imageViewOldest.setVisibility(View.GONE);
                }
                else
                {
                    imageViewNewest.setVisibility(View.GONE);
                    imageViewOldest.setVisibility(View.VISIBLE);
                }

                linearLayoutNewest.setOnClickListener(view -> applyNewestSort(imageViewNewest, imageViewOldest, popupWindow, view));
                linearLayoutOldest.setOnClickListener(view -> applyOldestSort(imageViewNewest, imageViewOldest, popupWindow, view));
            }
        }
        // Every item, handled here or not, falls through to the default result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fragments receive the order, not just the visible one, so the two pages stay sorted the
     * same way.
     */
    private static void applyNewestSort(ImageView imageViewNewest, ImageView imageViewOldest, PopupWindow popupWindow, View view) {
        imageViewNewest.setVisibility(View.VISIBLE);
        imageViewOldest.setVisibility(View.GONE);
        ((PhotoFragment) PhotoFragment.getInstance().get()).saveSortOrder("Newest");
        ((VideoFragment) VideoFragment.getFragmentRef().get()).saveSortOrder("Newest");
        popupWindow.dismiss();
    }

    private static void applyOldestSort(ImageView imageViewNewest, ImageView imageViewOldest, PopupWindow popupWindow, View view) {
        imageViewNewest.setVisibility(View.GONE);
        imageViewOldest.setVisibility(View.VISIBLE);
        ((PhotoFragment) PhotoFragment.getInstance().get()).saveSortOrder("Oldest");
        ((VideoFragment) VideoFragment.getFragmentRef().get()).saveSortOrder("Oldest");
        popupWindow.dismiss();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad pauses before super.onPause and resumes after super.onResume, so it runs only
        // while the activity is in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Clearing on every resume resets the count whenever this screen comes back, not only
        // after a notification tap.
        clearNotifications();
    }

    public void loadBannerAd()
    {
        // A new AdView is made on each call and handed, with the container and the TopBottom tag,
        // to MyUtility.loadBannerAd.
        adView = new AdView(Status.this);
        MyUtility.loadBannerAd(Status.this, adContainer, adView, "TopBottom");
    }

    public void clearNotifications()
    {
        String sp_notification_count = "" + MyUtility.getPrefs(Status.this).getString("sp_notification_count", "");
        // Skipped when the stored count is already "0". Otherwise the count is reset and all of
        // this app's shown notifications are cancelled.
        if(!sp_notification_count.equals("0"))
        {
            MyUtility.getPrefs(Status.this).edit().putString("sp_notification_count", "0").apply();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
                notificationManager.cancelAll();
        }
    }

    /**
     * Custom views are set after both tabs exist, and only index 0 keeps full alpha because the
     * first added tab is selected automatically.
     */
    public void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText("PHOTOS"));
        tabLayout.addTab(tabLayout.newTab().setText("VIDEOS"));

        for(int i = 0; i < tabLayout.getTabCount(); i++)
        {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(i));
                if(i != 0)
                {
                    View view = tab.getCustomView();
                    if(view != null) {
                        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
                        TextView textViewCount = view.findViewById(R.id.textViewCount);
                        textViewTitle.setAlpha(0.7f);
                        textViewCount.setAlpha(0.7f);
                    }
                }
            }
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tabs in step with swipes; the tab listener added below moves the pager
                // when a tab is tapped.
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });
        tabLayout.addOnTabSelectedListener(createTabListener(viewPager));
    }

    /**
     * Photo maps to tab 0 and Video to tab 1; any other media type leaves every badge unchanged.
     * Needs setupTabs to have run.
     */
    void updateTabCount(String mediaType, int count) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View view = tab.getCustomView();
                if (view != null) {
                    TextView textViewCount = view.findViewById(R.id.textViewCount);
                    if ((mediaType.equals("Photo") && i == 0) ||
                        (mediaType.equals("Video") && i == 1)) {
                        updateCountBadge(count, textViewCount);
                    }
                }
            }
        }
    }

}
