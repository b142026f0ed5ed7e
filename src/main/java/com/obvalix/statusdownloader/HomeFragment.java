/*
 * Home screen fragment that fills two auto-cycling sliders and four lists from five POST requests
 * to one fetch endpoint, plus a recent-status strip loaded from local storage. onCreateView binds
 * the views, and setUpViews wires the adapters and calls loadAll, which hides the reload panel,
 * starts the spinner and fires the five requests through Volley. Each response parser appends to
 * its data and notifies its adapter, and each error handler shows the reload panel.
 * Swipe-to-refresh clears every data set and reloads both the data and the banner ads. A static
 * weak reference exposes the live instance to other screens.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;
import com.smarteist.autoimageslider.SliderView;
import com.smarteist.autoimageslider.SliderAnimations;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Null until the first setUpViews call, then reset on each view creation; held weakly so this
     * static does not keep the fragment reachable, and get() returns null once it is collected.
     */
    private static WeakReference instance;
    /**
     * Set in onAttach and cleared in onDetach; the request, preference and ad code uses it, so
     * those may only run while the fragment is attached.
     */
    private Context context;
    private QuoteSliderAdapter quotesAdapter;
    private SliderView quotesSlider, factsSlider;
    private FactSliderAdapter factsAdapter;
    private LinearLayout reloadLayout;
    private NestedScrollView scrollView;
    private RecyclerView statusRecycler, latestAuthorsRecycler, popularAuthorsRecycler, trendingRecycler;
    private StatusThumbAdapter statusAdapter;
    /**
     * Passed to StatusThumbAdapter at setup; clearStatuses empties this list in place and then
     * notifies that adapter.
     */
    private final ArrayList statusItems = new ArrayList<>();
    /**
     * parseLatestAuthors appends here and notifies latestAuthorsAdapter with the new last index;
     * the trending and popular lists below work the same way.
     */
    private final ArrayList latestAuthorsItems = new ArrayList<>();
    private AuthorAdapter2 latestAuthorsAdapter;
    private QuoteAdapter trendingAdapter;
    private final ArrayList trendingItems = new ArrayList<>();
    private final ArrayList popularAuthorsItems = new ArrayList<>();
    private AuthorAdapter3 popularAuthorsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private AdView adViewTop, adViewBottom;
    private FrameLayout adContainer, adContainer2;

    public HomeFragment() {
    }

    /**
     * Must run after onCreateView has bound every view field. It registers this instance, builds
     * each adapter before attaching it, and turns off nested scrolling on the four lists so the
     * outer NestedScrollView handles the scrolling, then starts the network loads.
     */
    private void setUpViews() {
        instance = new WeakReference(this);
        setHasOptionsMenu(true);

        // Both sliders start cycling before their adapters are set; their items arrive later
        // through addItem in parseQuotes and parseFacts.
        quotesSlider.startAutoCycle();
        quotesSlider.setIndicatorAnimation(IndicatorAnimationType.WORM);
        quotesSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        quotesAdapter = new QuoteSliderAdapter(requireActivity());
        quotesSlider.setSliderAdapter(quotesAdapter);

        factsSlider.startAutoCycle();
        factsSlider.setIndicatorAnimation(IndicatorAnimationType.WORM);
        factsSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        factsAdapter = new FactSliderAdapter(requireActivity());
        factsSlider.setSliderAdapter(factsAdapter);

        statusAdapter = new StatusThumbAdapter(requireActivity(), statusItems, statusRecycler);
        latestAuthorsAdapter = new AuthorAdapter2(requireActivity(), latestAuthorsItems);
        trendingAdapter = new QuoteAdapter(requireActivity(), trendingItems);
        popularAuthorsAdapter = new AuthorAdapter3(requireActivity(), popularAuthorsItems);

        configureRecycler(statusRecycler);
        configureRecycler(latestAuthorsRecycler);
        configureRecycler(trendingRecycler);
        configureRecycler(popularAuthorsRecycler);

        statusRecycler.setAdapter(statusAdapter);
        latestAuthorsRecycler.setAdapter(latestAuthorsAdapter);
        trendingRecycler.setAdapter(trendingAdapter);
        popularAuthorsRecycler.setAdapter(popularAuthorsAdapter);

        ViewCompat.setNestedScrollingEnabled(statusRecycler, false);
        ViewCompat.setNestedScrollingEnabled(latestAuthorsRecycler, false);
        ViewCompat.setNestedScrollingEnabled(trendingRecycler, false);
        ViewCompat.setNestedScrollingEnabled(popularAuthorsRecycler, false);

        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(null, scrollView);
        // Runs on every view creation, so a recreated view fetches everything again.
        loadAll();
    }

    //////////////////////// parse latest authors ///////////////////////////////
    private void parseLatestAuthors(String response) {
        // Each response stops the shared spinner, so it stops at the first of the five replies,
        // not the last. The body must be a JSON object whose "jsonResult" array holds author
        // objects; a missing key or field stops parsing there, and the items already added are
        // kept.
        refreshLayout.setRefreshing(false);
        try {
            JSONObject dataObj = new JSONObject(response);
            JSONArray dataArray = dataObj.getJSONArray("jsonResult");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setAuthorId(json.getString("id"));
                item.setAuthorName(json.getString("author_name"));
                item.setDescription(json.getString("description"));
                item.setImageUrl(json.getString("image"));
                latestAuthorsItems.add(item);
                // Notifies with the index just filled: after the third item is added, size is 3
                // and position 2 is reported as inserted.
                latestAuthorsAdapter.notifyItemInserted(latestAuthorsItems.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload panel and stops the spinner.
     */
    private void onLatestAuthorsError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    ///////////// /parse popular authors //////////////////////
    private void parsePopularAuthors(String response) {
        // Same JSON shape and stop-on-error behaviour as parseLatestAuthors, feeding the popular
        // authors list.
        refreshLayout.setRefreshing(false);
        try {
            JSONObject dataObj = new JSONObject(response);
            JSONArray dataArray = dataObj.getJSONArray("jsonResult");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setAuthorId(json.getString("id"));
                item.setAuthorName(json.getString("author_name"));
                item.setDescription(json.getString("description"));
                item.setImageUrl(json.getString("image"));
                popularAuthorsItems.add(item);
                popularAuthorsAdapter.notifyItemInserted(popularAuthorsItems.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts the same way as the other error handlers; the error details are not used.
     */
    private void onPopularAuthorsError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    ////////////// / parse quotes //////////////////////////
    private void parseQuotes(String response) {
        // Each quote object must carry all eleven string fields read below, since getString throws
        // on a missing key; items go into the slider through addItem rather than a list held here.
        refreshLayout.setRefreshing(false);
        try {
            JSONObject dataObj = new JSONObject(response);

            JSONArray dataArray = dataObj.getJSONArray("jsonResult");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setQuoteId(json.getString("quote_id"));
                item.setAuthorId(json.getString("author_id"));
                item.setTitle(json.getString("title"));
                item.setTags(json.getString("tags"));
                item.setImageUrl(json.getString("image"));
                item.setViews(json.getString("views"));
                item.setLikes(json.getString("likes"));
                item.setAuthorName(json.getString("author_name"));
                item.setDescription(json.getString("description"));
                item.setAuthorImage(json.getString("author_image"));
                item.setLikeState(json.getString("like_unlike"));
                quotesAdapter.addItem(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onQuotesError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    //////////////////// / parse facts ///////////
    private void parseFacts(String response) {
        // Each fact object needs the seven fields read below; like quotes, facts go straight into
        // the slider adapter.
        refreshLayout.setRefreshing(false);
        try {
            JSONObject dataObj = new JSONObject(response);
            JSONArray dataArray = dataObj.getJSONArray("jsonResult");

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setFactId(json.getString("fact_id"));
                item.setTitle(json.getString("title"));
                item.setTags(json.getString("tags"));
                item.setImageUrl(json.getString("image"));
                item.setViews(json.getString("views"));
                item.setLikes(json.getString("likes"));
                item.setLikeState(json.getString("like_unlike"));
                factsAdapter.addItem(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onFactsError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    //////////////////// / parse trending quotes ////////////////
    private void parseTrendingQuotes(String response) {
        // Reads the same eleven-field quote shape as parseQuotes, but appends to trendingItems
        // with one insert notice per item.
        refreshLayout.setRefreshing(false);
        try {
            JSONObject dataObj = new JSONObject(response);
            JSONArray dataArray = dataObj.getJSONArray("jsonResult");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setQuoteId(json.getString("quote_id"));
                item.setAuthorId(json.getString("author_id"));
                item.setTitle(json.getString("title"));
                item.setTags(json.getString("tags"));
                item.setImageUrl(json.getString("image"));
                item.setViews(json.getString("views"));
                item.setLikes(json.getString("likes"));
                item.setAuthorName(json.getString("author_name"));
                item.setDescription(json.getString("description"));
                item.setAuthorImage(json.getString("author_image"));
                item.setLikeState(json.getString("like_unlike"));
                trendingItems.add(item);
                trendingAdapter.notifyItemInserted(trendingItems.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onTrendingQuotesError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    /////////////// / others ////////////////////////////////
    private void onSwipeRefresh() {
        // clearAndReload restarts every network load and the ads; onResume is then called directly
        // to reload the local status strip, or on R and later to pass the stored path to the
        // activity.
        clearAndReload();
        onResume();
    }

    /**
     * Static, so it needs no fragment instance; it asks MainActivity to run refreshAll rather than
     * calling loadAll here.
     */
    private static void onReloadClicked(View v) {
        ((MainActivity) MainActivity.getActivityRef().get()).refreshAll();
    }

    /**
     * Returns null before any view has been created.
     */
    public static WeakReference getInstance() {
        return instance;
    }

    /////////// update recycler views /////////////////////////////
    public void loadAll() {
        // loadAll does not clear anything, so a caller that wants a fresh page must clear first,
        // as clearAndReload does, or new items are appended after the old ones.
        reloadLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(true);
        // The five requests run in parallel and may finish in any order.
        requestQuotes();
        requestFacts();
        requestLatestAuthors();
        requestTrendingQuotes();
        requestPopularAuthors();
    }

    void requestLatestAuthors() {

        // Form-encoded POST for the first page: next 0 with limit 20. Volley calls the response
        // and error lambdas on the main thread, so the parsers may touch views directly.
        StringRequest request = new StringRequest(
                Request.Method.POST, "https://www.api-host.example/fetchdata",
                response -> parseLatestAuthors(response),
                error -> onLatestAuthorsError(error)) {

            // Sets the content type header to match the form parameters returned by getParams.
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectAuthors");
                params.put("next", "0");
                params.put("limit", "20");
                return params;
            }
        };
        // Builds a new request queue on each call and needs a non-null context, so it may only run
        // while the fragment is attached.
        Volley.newRequestQueue(context).add(request);
    }

    void requestPopularAuthors() {

        StringRequest request = new StringRequest(
                Request.Method.POST, "https://www.api-host.example/fetchdata",
                response -> parsePopularAuthors(response),
                error -> onPopularAuthorsError(error)) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                // Only the type value differs from requestLatestAuthors.
                params.put("type", "selectPopularAuthors");
                params.put("next", "0");
                params.put("limit", "20");
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    void requestQuotes() {

        StringRequest request = new StringRequest(
                Request.Method.POST, "https://www.api-host.example/fetchdata",
                response -> parseQuotes(response),
                error -> onQuotesError(error)) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectQuotes");
                // With no saved "sp_user_id" the default makes the sent value an empty string.
                params.put("user_id", "" + MyUtility.getPrefs(HomeFragment.this.context).getString("sp_user_id", ""));
                params.put("active", "0");
                params.put("next", "0");
                // The slider requests ask for 10 items; the list requests ask for 20.
                params.put("limit", "10");
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    void requestFacts() {

        StringRequest request = new StringRequest(
                Request.Method.POST, "https://www.api-host.example/fetchdata",
                response -> parseFacts(response),
                error -> onFactsError(error)) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectFacts");
                params.put("user_id", "" + MyUtility.getPrefs(HomeFragment.this.context).getString("sp_user_id", ""));
                params.put("active", "0");
                params.put("next", "0");
                params.put("limit", "10");
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    void loadStatuses() {
        // Starts a separate loader thread on the stored folder path, with 10 as its last argument;
        // "0" is passed as the path when none was saved.
        new RecentFilesLoader(requireActivity(), statusAdapter, MyUtility.getPrefs(context).getString("sp_whatsApp_path", "0"), 10).start();
    }

    void requestTrendingQuotes() {

        StringRequest request = new StringRequest(
                Request.Method.POST, "https://www.api-host.example/fetchdata",
                response -> parseTrendingQuotes(response),
                error -> onTrendingQuotesError(error)) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectTrendingQuotes");
                params.put("user_id", "" + MyUtility.getPrefs(HomeFragment.this.context).getString("sp_user_id", ""));
                params.put("active", "0");
                params.put("next", "0");
                // Same parameters as requestQuotes except the type and a limit of 20.
                params.put("limit", "20");
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    void configureRecycler(RecyclerView recyclerView) {
        // Keeps up to 20 off-screen item views per list and turns on the high-quality drawing
        // cache.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    void clearAndReload() {
        // All five data sets are emptied and every adapter is notified before the reload, so the
        // new responses append to empty data. The status strip is not cleared here; clearStatuses
        // does that.
        quotesAdapter.clearItems();
        factsAdapter.clearItems();
        latestAuthorsItems.clear();
        trendingItems.clear();
        popularAuthorsItems.clear();
        quotesAdapter.notifyDataSetChanged();
        factsAdapter.notifyDataSetChanged();
        latestAuthorsAdapter.notifyDataSetChanged();
        trendingAdapter.notifyDataSetChanged();
        popularAuthorsAdapter.notifyDataSetChanged();
        loadAll();
        // Creates new ad views on every refresh.
        loadAds();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field must be bound before setUpViews, which dereferences them; the listeners
        // are attached last.
        final View view = inflater.inflate(R.layout.home_fragment, container, false);
        adContainer = view.findViewById(R.id.ad_view_container);
        adContainer2 = view.findViewById(R.id.ad_view_container2);
        Button reloadButton = view.findViewById(R.id.buttonReload);
        quotesSlider = view.findViewById(R.id.imageSliderQuotes);
        factsSlider = view.findViewById(R.id.imageSliderFacts);
        reloadLayout = view.findViewById(R.id.linearLayoutReload);
        scrollView = view.findViewById(R.id.nestedScrollView);
        statusRecycler = view.findViewById(R.id.recyclerViewStatus);
        latestAuthorsRecycler = view.findViewById(R.id.recyclerViewLatestAuthors);
        trendingRecycler = view.findViewById(R.id.recyclerViewTrendingQuotes);
        popularAuthorsRecycler = view.findViewById(R.id.recyclerViewPopularAuthors);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        setUpViews();
        loadAds();
        refreshLayout.setOnRefreshListener(this::onSwipeRefresh);
        reloadButton.setOnClickListener(v -> onReloadClicked(v));
        return view;
    }

    @Override
    public void onDestroy() {
        // The ad views exist only after loadAds, so each one is null-checked before destroy, and
        // likewise in onPause and onResume.
        if (adViewTop != null) {
            adViewTop.destroy();
        }
        if (adViewBottom != null) {
            adViewBottom.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        if (adViewTop != null) {
            adViewTop.pause();
        }
        if (adViewBottom != null) {
            adViewBottom.pause();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the whole options menu, so this page shows no menu items.
        menu.clear();
    }

    //////////////////////// / / others //////////////////////////////////
    @Override
    public void onResume() {
        super.onResume();
        // On Android R and later the stored path goes to the activity instead of starting the
        // local loader; earlier versions load the status strip here. Runs on every resume, so the
        // statuses are scanned again each time the page returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ((MainActivity) MainActivity.getActivityRef().get()).updateWhatsAppPath(MyUtility.getPrefs(requireActivity()).getString("sp_whatsApp_path", ""));
        } else {
            loadStatuses();
        }
        if (adViewTop != null) {
            adViewTop.resume();
        }
        if (adViewBottom != null) {
            adViewBottom.resume();
        }
    }

    public void loadAds() {
        // Replaces both ad view fields with new instances on each call, so only the latest pair
        // gets pause, resume and destroy. Needs an attached context.
        adViewTop = new AdView(context);
        adViewBottom = new AdView(context);
        MyUtility.loadBannerAd(requireActivity(), adContainer, adViewTop, "TopBottom");
        MyUtility.loadBannerAd(requireActivity(), adContainer2, adViewBottom, "TopBottom");
    }

    public void clearStatuses() {
        // Empties the list in place before notifying, so the adapter redraws with no items.
        statusItems.clear();
        statusAdapter.notifyDataSetChanged();
    }
}
