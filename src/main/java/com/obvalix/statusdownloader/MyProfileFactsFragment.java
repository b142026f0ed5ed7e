/*
 * Lists the facts of the user whose id is stored under sp_user_id, in pages of five fetched by
 * form POST, and mixes in ad placeholder rows. fetchFacts sends the request with the current
 * offset. onFactsLoaded strips the trailing loading row, appends facts and ad markers and advances
 * the offset, while onLoadError shows a reload row. The adapter's load-more callback adds a null
 * loading row and fetches the next page, while pull-to-refresh clears everything and starts again
 * from offset 0.
 */
package com.obvalix.statusdownloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFactsFragment extends Fragment {

    /**
     * Assigned in setupRecycler on each view creation; the weak reference does not keep the
     * fragment alive.
     */
    private static WeakReference instance;
    /**
     * Holds MediaItem facts and ad marker items titled adaptiveBannerSmallAd or
     * adaptiveBannerMediumAd. It also holds a trailing null, which stands for the loading row
     * while a page is being fetched.
     */
    private final ArrayList items = new ArrayList<>();
    private FactsAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Button helpButton;
    private TextView emptyText;
    private LinearLayout reloadLayout;
    private NestedScrollView emptyScroll;
    /**
     * Count of facts received since the last refresh, sent as the next parameter; ad rows are not
     * counted.
     */
    private int nextOffset = 0;

    public static WeakReference getInstance() {
        return instance;
    }

    private void setupRecycler() {
        instance = new WeakReference<>(this);
        this.helpButton.setVisibility(View.GONE);
        this.emptyText.setText(getString(R.string.facts_empty));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setItemViewCacheSize(20);
        this.recyclerView.setDrawingCacheEnabled(true);
        this.recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new FactsAdapter(requireActivity(), this.items, this.recyclerView);
        this.recyclerView.setAdapter(this.adapter);
        // The first page is requested here with an empty list, so it shows the refresh spinner
        // instead of a loading row.
        fetchFacts();
    }

    private void onFactsLoaded(String response) {
        this.swipeRefresh.setRefreshing(false);
        // A non-empty list ends with the null loading row that fetchFacts or showLoadingMore put
        // there, and it is removed before new rows are appended.
        if (this.items.size() != 0) {
            this.items.remove(this.items.size() - 1);
            this.adapter.notifyItemRemoved(this.items.size());
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A medium banner ad slot goes in at every fifth position, starting at index 3
                if (i % 5 == 3) {
                    MediaItem adItem = new MediaItem();
                    adItem.setTitle("adaptiveBannerMediumAd");
                    this.items.add(adItem);
                    this.adapter.notifyItemInserted(this.items.size() - 1);
                }
                JSONObject innerObject = jsonArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setFactId(innerObject.getString("fact_id"));
                item.setTitle(innerObject.getString("title"));
                item.setTags(innerObject.getString("tags"));
                item.setImageUrl(innerObject.getString("image"));
                item.setViews(innerObject.getString("views"));
                item.setLikes(innerObject.getString("likes"));
                item.setLikeState(innerObject.getString("like_unlike"));
                this.items.add(item);
                this.adapter.notifyItemInserted(this.items.size() - 1);
                // Only the very first fact after a refresh gets the small ad after it. Trace for a
                // first page of five: fact, small ad, fact, fact, medium ad, fact, fact gives
                // seven rows, and nextOffset ends at 5.
                if (i == 0 && this.nextOffset == 0) {
                    MediaItem smallAdItem = new MediaItem();
                    smallAdItem.setTitle("adaptiveBannerSmallAd");
                    this.items.add(smallAdItem);
                    this.adapter.notifyItemInserted(this.items.size() - 1);
                }
                this.nextOffset++;
            }
            // Called only after a fully parsed response. A JSONException skips it and the
            // empty-view update, and leaves any rows added before the error in place.
            this.adapter.resetLoading();
            if (this.items.size() == 0) {
                this.emptyScroll.setVisibility(View.VISIBLE);
            } else {
                this.emptyScroll.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // The spinner was already stopped and the loading row removed before parsing, so a bad
            // response leaves no loading indicator.
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload row and stops the spinner.
     */
    private void onLoadError(VolleyError error) {
        // The offset is not changed on error, so a retry asks for the same page again.
        this.reloadLayout.setVisibility(View.VISIBLE);
        this.swipeRefresh.setRefreshing(false);
    }

    private void showLoadingMore() {
        // The null is added before fetchFacts, which then sees a null last entry and adds no
        // second loading row.
        this.items.add(null);
        this.adapter.notifyItemInserted(this.items.size() - 1);
        fetchFacts();
    }

    private static void onReloadClick(View view) {
        ((MyProfile) MyProfile.getProfileRef().get()).refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_profile_facts_fragment, container, false);
        this.helpButton = view.findViewById(R.id.buttonHelp);
        Button reloadButton = view.findViewById(R.id.buttonReload);
        this.reloadLayout = view.findViewById(R.id.linearLayoutReload);
        this.emptyScroll = view.findViewById(R.id.nestedScrollViewEmpty);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        this.emptyText = view.findViewById(R.id.textViewEmpty);
        setupRecycler();
        this.adapter.setLoadMoreListener(() -> MyProfileFactsFragment.this.showLoadingMore());
        this.swipeRefresh.setOnRefreshListener(this::refreshFacts);
        reloadButton.setOnClickListener(v -> MyProfileFactsFragment.onReloadClick(v));
        return view;
    }

    public void fetchFacts() {
        this.reloadLayout.setVisibility(View.GONE);
        // On an empty list the refresh spinner shows the first load. Otherwise a null loading row
        // is added, unless the last entry is one already (a failed load leaves it there).
        if (this.items.size() == 0) {
            this.swipeRefresh.setRefreshing(true);
        } else if (this.items.get(this.items.size() - 1) != null) {
            this.items.add(null);
            this.adapter.notifyItemInserted(this.items.size() - 1);
        }
        // Volley delivers the response and error callbacks on the main thread, so they may touch
        // views directly.
        StringRequest formRequest = new StringRequest(Request.Method.POST, "https://www.sample-app.example/fetchdata", (response) -> {
            onFactsLoaded(response);
        }, error -> {
            onLoadError(error);
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these pairs as the POST body. next is the count of facts
                // already received and limit is fixed at 5, so full pages advance the offset 0, 5,
                // 10 and so on.
                Map<String, String> map = new HashMap<>();
                map.put("type", "selectUserFacts");
                map.put("user_id", "" + MyUtility.getPrefs(MyProfileFactsFragment.this.requireActivity()).getString("sp_user_id", ""));
                map.put("next", "" + MyProfileFactsFragment.this.nextOffset);
                map.put("limit", String.valueOf(5));
                return map;
            }
        };
        Volley.newRequestQueue(requireActivity()).add(formRequest);
    }

    void refreshFacts() {
        // Offset and list are reset before fetchFacts, so it sees an empty list and shows the
        // spinner instead of a loading row. All ad rows go with the cleared items.
        this.nextOffset = 0;
        this.items.clear();
        this.adapter.notifyDataSetChanged();
        fetchFacts();
    }
}
