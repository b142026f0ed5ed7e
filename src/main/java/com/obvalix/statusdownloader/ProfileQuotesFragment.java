/*
 * Loads the quotes of the user whose id is stored under "sp_user_id" from the server, five at a
 * time, into a vertical list that also holds banner ad entries. It supports pull-to-refresh,
 * endless paging and a reload panel on failure. fetchQuotes posts a request whose reply goes to
 * handleResponse or to onError. The adapter's load-more callback runs loadNextPage, and a swipe
 * runs reloadQuotes. items is shared with QuoteAdapter2, and a null entry at its end stands for
 * the loading row that handleResponse removes.
 */
package com.obvalix.statusdownloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileQuotesFragment extends Fragment {

    private Button helpButton;
    private LinearLayout reloadLayout;
    private NestedScrollView emptyLayout;
    private RecyclerView recyclerView;
    private TextView emptyTextView;
    private QuoteAdapter2 adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set in initRecyclerView so other classes can reach this fragment through getInstance. It is
     * null until the first view is created.
     */
    private static WeakReference instance;
    private final ArrayList items = new ArrayList<>();
    /**
     * Counts quotes only, not ad entries or the null placeholder. It is the number of quotes
     * received since the last reload and is sent as "next".
     */
    private int nextOffset = 0;


    public static WeakReference getInstance() {
        return instance;
    }

    /**
     * Must run after the view lookups in onCreateView, because it uses helpButton, emptyTextView
     * and recyclerView. It must also create the adapter before onCreateView registers the
     * load-more listener, and it ends by requesting the first page.
     */
    private void initRecyclerView() {
        instance = new WeakReference(ProfileQuotesFragment.this);
        helpButton.setVisibility(View.GONE);
        emptyTextView.setText(getString(R.string.quotes_empty));
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new QuoteAdapter2(requireActivity(), items, recyclerView);
        recyclerView.setAdapter(adapter);
        fetchQuotes();
    }

    /**
     * Example for a first page of five quotes: the list becomes quote 0, small ad, quote 1, quote
     * 2, medium ad, quote 3, quote 4, which is seven entries, and nextOffset goes from 0 to 5. A
     * later page adds only the medium ad, placed before its fourth quote.
     */
    private void handleResponse(String response) {
        swipeRefreshLayout.setRefreshing(false);
        // Drop the loading placeholder before appending the new page
        if (items.size() != 0) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Medium banner ad slot every five quotes
                if (i % 5 == 3) {
                    MediaItem adItem = new MediaItem();
                    adItem.setTitle("adaptiveBannerMediumAd");
                    items.add(adItem);
                    adapter.notifyItemInserted(items.size() - 1);
                }
                JSONObject obj = jsonArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setQuoteId(obj.getString("quote_id"));
                item.setAuthorId(obj.getString("author_id"));
                item.setTitle(obj.getString("title"));
                item.setTags(obj.getString("tags"));
                item.setImageUrl(obj.getString("image"));
                item.setViews(obj.getString("views"));
                item.setLikes(obj.getString("likes"));
                item.setAuthorName(obj.getString("author_name"));
                item.setDescription(obj.getString("description"));
                item.setAuthorImage(obj.getString("author_image"));
                item.setLikeState(obj.getString("like_unlike"));
                items.add(item);
                adapter.notifyItemInserted(items.size() - 1);
                // Small banner ad slot after the very first quote
                if (i == 0 && nextOffset == 0) {
                    MediaItem adItem = new MediaItem();
                    adItem.setTitle("adaptiveBannerSmallAd");
                    items.add(adItem);
                    adapter.notifyItemInserted(items.size() - 1);
                }
                nextOffset += 1;
            }
            // Reached only when parsing succeeds; a JSONException skips both resetLoading and the
            // empty-state check.
            adapter.resetLoading();
            // Ads count as entries, so the empty panel shows only when the reply held no quotes
            // and nothing was listed before.
            if (items.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves items untouched, so the next fetchQuotes finds a null last entry and adds no second
     * placeholder.
     */
    private void onError(com.android.volley.VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Adds the null loading entry first, so fetchQuotes finds a null at the end and does not add
     * another.
     */
    private void loadNextPage() {
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        fetchQuotes();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_profile_quotes_fragment, container, false);
        helpButton = view.findViewById(R.id.buttonHelp);
        Button reloadButton = view.findViewById(R.id.buttonReload);
        reloadLayout = view.findViewById(R.id.linearLayoutReload);
        emptyLayout = view.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyTextView = view.findViewById(R.id.textViewEmpty);
        initRecyclerView();
        adapter.setLoadMoreListener(this::loadNextPage);
        swipeRefreshLayout.setOnRefreshListener(this::reloadQuotes);
        reloadButton.setOnClickListener(v -> onReloadClick(v));
        return view;
    }

    /**
     * Reaches MyProfile through its static weak reference and asks it to refresh, instead of
     * refetching here.
     */
    private static void onReloadClick(View view) {
        ((MyProfile) MyProfile.getProfileRef().get()).refresh();
    }

    public void fetchQuotes() {
        reloadLayout.setVisibility(View.GONE);
        // An empty list shows the swipe spinner instead of a placeholder row. Otherwise a null row
        // is appended, unless one is already last, as after loadNextPage.
        if (items.size() == 0) {
            swipeRefreshLayout.setRefreshing(true);
        } else if (items.get(items.size() - 1) != null) {
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
        }
        // Volley delivers the reply or the error on the main thread, so handleResponse and onError
        // can change views and items directly.
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.statusmaster.app/fetchdata", response -> handleResponse(response), error -> onError(error)) {

            @Override
            public Map getHeaders() {
                HashMap params = new HashMap();
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return params;
            }

            @Override
            protected Map getParams() {
                HashMap params = new HashMap();
                params.put("type", "selectUserQuotes");
                // The user id comes from preferences; if none is stored, an empty string is sent.
                params.put("user_id", "" + MyUtility.getPrefs(requireActivity()).getString("sp_user_id", ""));
                params.put("next", "" + nextOffset);
                params.put("limit", "5");
                return params;
            }
        };

        // Each call builds a new request queue from the activity.
        com.android.volley.toolbox.Volley.newRequestQueue(requireActivity()).add(stringRequest);
    }

    /**
     * Resets paging and empties the list, so the next fetch shows the spinner and handleResponse
     * removes nothing before appending.
     */
    void reloadQuotes() {
        nextOffset = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        fetchQuotes();
    }

}
