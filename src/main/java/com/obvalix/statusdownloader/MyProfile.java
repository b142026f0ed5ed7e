/*
 * Shows the signed-in user's profile screen: a collapsing header with photo, name, email and a
 * liked count, above a pager with two tabs. onCreate binds the views, then setupViewPager stores a
 * static weak reference to the activity, installs the pager adapter, builds the tabs and sends two
 * POST requests whose replies fill the header. Both replies are read from a "jsonResult" array,
 * and non-empty server values take precedence over the Firebase account's own data. The profile
 * request is tagged so onStop and reload can cancel it. refresh reloads the header and asks both
 * tab fragments to fetch again through their static references.
 */
package com.obvalix.statusdownloader;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends AppCompatActivity {
    private ImageView photoView;
    private TextView emailView;
    private TextView likesView;
    private TextView nameView;

    /**
     * Holds the queue made by the latest fetchUserProfile call; only this queue is cancelled by
     * tag in onStop and reload, while fetchLikesCount sends through a separate queue that is not
     * kept.
     */
    private RequestQueue requestQueue;

    /**
     * Static weak handle, set in setupViewPager and returned by getProfileRef, so other code can
     * reach the current activity without keeping it alive after it is destroyed.
     */
    private static WeakReference profileRef;

    private CollapsingToolbarLayout collapsingToolbar;
    private TextView appTitleView;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private QuotesFactsPagerAdapter pagerAdapter;

    /**
     * Fills the header from the profile reply; every element of jsonResult writes to the same
     * views, so with several entries the last one wins. Any exception, including a missing key, is
     * printed and stops the update at that point.
     */
    private void loadUserProfile(FirebaseUser user, String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("jsonResult");

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                // A non-empty server image name is appended to the users image path; an empty name
                // falls back to the Firebase account photo.
                if (jsonObject.getString("image").length() > 0) {
                    Glide.with(this).load(
                                    "https://api.service.example/images".concat("/users/")
                                            .concat(jsonObject.getString("image")))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .dontAnimate()
                            .into(photoView);
                } else {
                    Glide.with(this).load(user.getPhotoUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .dontAnimate()
                            .into(photoView);
                }

                // Name here and email below follow the same rule: the server value when it is
                // non-empty, otherwise the Firebase account value.
                if (jsonObject.getString("name").length() > 0) {
                    nameView.setText(jsonObject.getString("name"));
                } else {
                    nameView.setText(user.getDisplayName());
                }

                if (jsonObject.getString("email").length() > 0) {
                    emailView.setText(jsonObject.getString("email"));
                } else {
                    emailView.setText(user.getEmail());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Network errors are dropped, so the header keeps whatever it already showed.
     */
    private static void onProfileError(VolleyError volleyError) {
    }

    /**
     * Writes total_liked from each jsonResult element into the likes view, last element winning;
     * only JSONException is caught here, unlike loadUserProfile.
     */
    private void handleLikesResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("jsonResult");

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);

                likesView.setText("".concat(jsonObject.getString("total_liked")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onLikesError(VolleyError volleyError) {
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Opens EditProfile with no transition animation; onCreate binds it to the square photo frame.
     */
    private void openEditProfile(View view) {
        Intent intent = new Intent(this, EditProfile.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }


    /**
     * Keeps pager and tab looks in step: selecting a tab moves the pager and shows its title and
     * count at full opacity, unselecting dims both to 0.7, the same value setupTabs uses for tabs
     * that start unselected.
     */
    private TabLayout.OnTabSelectedListener createTabListener(ViewPager2 pager) {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                // Set alpha for the tab
                View customView = tab.getCustomView();
                // Custom views are attached in setupTabs; the check skips any tab without one.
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

    public static WeakReference getProfileRef() {
        return profileRef;
    }

    /**
     * Must run after the pager and tab views are bound in onCreate. The adapter is created before
     * setupTabs because each tab's custom view comes from pagerAdapter.getTabView. An offscreen
     * limit of 2 keeps both pages alive, and with swiping disabled, pages change only through the
     * tabs.
     */
    private void setupViewPager() {
        profileRef = new WeakReference<>(this);

        pagerAdapter = new QuotesFactsPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setUserInputEnabled(false);

        setupTabs();
        fetchUserProfile();
        fetchLikesCount();
    }

    /**
     * Adds QUOTES and FACTS at positions 0 and 1, matching the pager pages. Every tab after the
     * first starts dimmed because tab 0 is the selected one. The page callback selects the
     * matching tab and the tab listener moves the pager, so each follows the other.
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
                // Selecting the tab that is already selected reaches onTabReselected, which does
                // nothing, so the page callback and tab listener do not keep calling each other.
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
        tabLayout.addOnTabSelectedListener(createTabListener(viewPager));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile);

        photoView = findViewById(R.id.imageViewPhotoId);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = myToolbar.findViewById(R.id.imageViewBack);
        SquareFrameLayout squareFrameLayout = findViewById(R.id.squareFrameLayout);
        emailView = findViewById(R.id.textViewEmailId);
        nameView = findViewById(R.id.textViewName);
        likesView = findViewById(R.id.textViewLikes);

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        tabLayout = findViewById(R.id.tabLayout);
        appTitleView = myToolbar.findViewById(R.id.textViewAppTitle);
        viewPager = findViewById(R.id.viewPager2);


        // Runs only after every view that it and the network callbacks write to has been bound.
        setupViewPager();

        imageViewBack.setOnClickListener(this::onBackClicked);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        // Tracks whether the app bar is fully collapsed. scrollRange is read once on the first
        // event, and the bar counts as collapsed when the offset equals minus that range: with a
        // range of 600, an offset of -600 gives 0. isCollapsed makes the titles switch back to the
        // profile strings only on the first event after leaving the collapsed state.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isCollapsed = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle("Liked Quotes");
                    appTitleView.setText(R.string.my_favorites);
                    isCollapsed = true;
                } else if (isCollapsed) {
                    collapsingToolbar.setTitle("");
                    appTitleView.setText(R.string.my_profile);
                    collapsingToolbar.setTitle("My Profile");
                    isCollapsed = false;
                }
            }
        });

        squareFrameLayout.setOnClickListener(this::openEditProfile);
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
     * Cancels pending tagged profile requests so their replies are not delivered after the screen
     * stops; the likes request carries no tag and is not cancelled here.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (requestQueue != null) {
            requestQueue.cancelAll("MyTag");
        }

    }

    /**
     * Does nothing when no Firebase user is signed in. Each call makes a new queue and stores it
     * in requestQueue, replacing the previous reference.
     */
    public void fetchUserProfile() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    "https://api.service.example/fetchdata",
                    response -> loadUserProfile(firebaseUser, response), MyProfile::onProfileError) {

                @Override
                public Map getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return params;
                }

                @Override
                protected Map getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "selectUser");
                    // Concatenating with "" turns a null account email into the text null instead
                    // of a null form value.
                    params.put("email", firebaseUser.getEmail() + "");

                    return params;
                }
            };

            requestQueue = Volley.newRequestQueue(this);
            // The tag lets onStop and reload cancel this request through requestQueue.
            stringRequest.setTag("MyTag");
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Reloads the header, then reaches both tab fragments through their static getInstance
     * references and asks each to refetch its list.
     */
    public void refresh() {
        reload();

        ((ProfileQuotesFragment) ProfileQuotesFragment.getInstance().get()).fetchQuotes();
        ((MyProfileFactsFragment) MyProfileFactsFragment.getInstance().get()).fetchFacts();
    }

    /**
     * Posts type=selectUserTotalLiked with the user id stored in preferences under sp_user_id,
     * which is empty when the key is absent. Volley calls getParams when it builds the request
     * body, so the id is read at send time.
     */
    public void fetchLikesCount() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.service.example/fetchdata",
                this::handleLikesResponse, MyProfile::onLikesError) {

            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "selectUserTotalLiked");

                SharedPreferences sharedPref = MyUtility.getPrefs(MyProfile.this);
                String userId = sharedPref.getString("sp_user_id", "");

                params.put("user_id", userId + "");

                return params;
            }
        };

        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * Cancels any pending tagged profile request before sending fresh profile and likes requests.
     */
    void reload() {
        if (requestQueue != null) {
            requestQueue.cancelAll("MyTag");
        }

        fetchUserProfile();

        fetchLikesCount();
    }
}
