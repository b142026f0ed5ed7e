/*
 * Lists the facts for one topic tag, taken from the saved "sp_name" preference, as a paged list
 * under a header of view and fact totals. onCreate binds the views and calls initViews, which
 * builds the FactsAdapter over the shared items list and sends two POST requests.
 * fetchTopicDetails fills the header through showTotals, and fetchFacts asks for five facts
 * starting at nextOffset and passes the reply to parseFacts. parseFacts appends fact rows plus ad
 * and related-tags rows, advances nextOffset and sets endReached on a short page. The adapter's
 * load-more listener calls loadMore, swipe-to-refresh restarts from the first page, the reload
 * button restarts or resumes paging, and request errors show the reload panel.
 */
package com.obvalix.statusdownloader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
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

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

public class TopicsFacts extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FactsAdapter adapter;
    private NestedScrollView emptyScrollView;
    private TextView emptyText, titleText, nameText, viewsText, factsText;
    /**
     * Rows shown by the adapter: MediaItem objects, including ad and related-tags rows that carry
     * only a title, plus null entries that act as the loading row at the end of the list.
     */
    private final ArrayList items = new ArrayList<>();
    private LinearLayout reloadLayout;
    private SwipeRefreshLayout refreshLayout;
    /**
     * nextOffset counts facts received so far, not ad or tag rows, and is sent as the "next"
     * parameter. endReached becomes 1 after a page with fewer than four facts, and loadMore then
     * does nothing.
     */
    private int nextOffset = 0, endReached = 0;
    /**
     * Static weak reference that initViews points at each new instance; being weak, it does not by
     * itself keep a finished activity in memory.
     */
    private static WeakReference activityRef;
    private String tag;
    private Button helpButton;

    /**
     * Each element of "jsonResult" overwrites both counters, so with several elements the last one
     * wins; an empty array leaves the old text, and parse errors are only printed.
     */
    private void showTotals(String result) {
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            JSONArray jsonArray = jsonRootObject.getJSONArray("jsonResult");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                viewsText.setText(jsonObject.getString("total_views"));
                factsText.setText(jsonObject.getString("total_facts"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a null loading row before sending the request; parseFacts drops it again as the last
     * row when the reply arrives.
     */
    private void loadMore() {
        if (endReached == 0) {
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
            fetchFacts();
        }
    }

    /**
     * A nextOffset of 0 means no fact was ever loaded, so the whole screen is reloaded; otherwise
     * only the page at nextOffset is asked for again and the rows already shown are kept.
     */
    private void onReloadClicked(View v) {
        if (nextOffset == 0) refresh();
        else fetchFacts();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Runs after onCreate has looked up every view it touches, and creates the adapter that
     * onCreate then gives the load-more listener. The totals and first-page requests go out
     * together and may answer in either order.
     */
    private void initViews() {
        activityRef = new WeakReference(this);
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.facts_empty));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new FactsAdapter(this, items, recyclerView);
        recyclerView.setAdapter(adapter);
        // Both requests send tag, so it is set before fetchTopicDetails and fetchFacts below.
        tag = MyUtility.getPrefs(this).getString("sp_name", "") + "";
        titleText.setText(tag + " Facts");
        nameText.setText(MyUtility.getPrefs(this).getString("sp_name", ""));
        fetchTopicDetails();
        fetchFacts();
    }

    private void parseFacts(String result) {
        refreshLayout.setRefreshing(false);
        // A non-empty list is taken to end in the loading row added by loadMore or fetchFacts,
        // which is removed before the new rows are appended.
        if (items.size() != 0) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            JSONArray jsonArray = jsonRootObject.getJSONArray("jsonResult");
            // Example, a first page of five facts f0 to f4: rows become f0, small ad, f1, f2,
            // medium ad, f3, f4, and nextOffset goes from 0 to 5. Because i restarts at 0 on every
            // page, the medium ad always precedes a page's fourth fact.
            for (int i = 0; i < jsonArray.length(); i++) {
                // ad and related-tags rows are marked by their title
                if (i % 5 == 3) {
                    MediaItem item = new MediaItem();
                    item.setTitle("adaptiveBannerMediumAd");
                    items.add(item);
                    adapter.notifyItemInserted(items.size() - 1);
                }
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setFactId(jsonObject.getString("fact_id"));
                item.setTitle(jsonObject.getString("title"));
                item.setTags(jsonObject.getString("tags"));
                item.setImageUrl(jsonObject.getString("image"));
                item.setViews(jsonObject.getString("views"));
                item.setLikes(jsonObject.getString("likes"));
                item.setLikeState(jsonObject.getString("like_unlike"));
                items.add(item);
                adapter.notifyItemInserted(items.size() - 1);
                // Only the first fact of the first page gets the small ad, since nextOffset is
                // still 0 only before any fact has been counted.
                if (i == 0 && nextOffset == 0){
                    MediaItem item0 = new MediaItem();
                    item0.setTitle("adaptiveBannerSmallAd");
                    items.add(item0);
                    adapter.notifyItemInserted(items.size() - 1);
                }
                nextOffset = nextOffset + 1;
            }
            // With a limit of five, 0 to 3 facts ends paging and closes the list with a
            // related-tags row. A page of exactly four facts does not.
            if (jsonArray.length() < 4) {
                endReached = 1;
                MediaItem item = new MediaItem();
                item.setTitle("relatedTags");
                items.add(item);
                adapter.notifyItemInserted(items.size() - 1);
            }
            adapter.resetLoading();
            if (items.size() == 0) emptyScrollView.setVisibility(View.VISIBLE);
            else emptyScrollView.setVisibility(View.GONE);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Failed totals requests are dropped, and the header keeps its previous counts; only the facts
     * request goes to handleError.
     */
    private static void ignoreError(VolleyError error) {}

    /**
     * Any error shows the reload panel and stops the spinner.
     */
    private void handleError(VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need this layout. The listeners are attached only after initViews,
        // because the adapter exists only from then on.
        setContentView(R.layout.topics_facts);
        Button reloadButton = findViewById(R.id.buttonReload);
        helpButton = findViewById(R.id.buttonHelp);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        emptyScrollView = findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyText = findViewById(R.id.textViewEmpty);
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.textViewAppTitle);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);
        nameText = findViewById(R.id.textViewName);
        viewsText = findViewById(R.id.textViewViews);
        factsText = findViewById(R.id.textViewFacts);
        initViews();
        adapter.setLoadMoreListener(this::loadMore);
        refreshLayout.setOnRefreshListener(this::refresh);
        reloadButton.setOnClickListener(this::onReloadClicked);
        backButton.setOnClickListener(this::onBackClicked);
    }

    /**
     * Returns true so a menu is shown, though no items are inflated into it here.
     */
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
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar home item acts like the back key; all other items go to the superclass.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the reload panel, then shows progress: the swipe spinner when the list is empty
     * (first page or after refresh), or a null loading row when items exist but the adapter
     * reports none.
     */
    public void fetchFacts() {
        reloadLayout.setVisibility(View.GONE);
        if (items.size() == 0) refreshLayout.setRefreshing(true);
        else if (adapter.getItemCount() == 0) {
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
        }
        // Each call builds a new Volley request queue; a reply goes to parseFacts and a failure to
        // handleError.
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://www.api-server.example/fetchdata",
                response -> parseFacts(response), this::handleError) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
            // Form body of the page request: "next" carries nextOffset and "limit" asks for five
            // facts. An unset "sp_user_id" preference sends an empty user_id.
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectFactsByTags");
                params.put("tag", tag + "");
                params.put("user_id", MyUtility.getPrefs(TopicsFacts.this).getString("sp_user_id", "") + "");
                params.put("fact_id", "");
                params.put("next", nextOffset + "");
                params.put("limit", "5");
                return params;
            }
        };
        Volley.newRequestQueue(this).add(volleyRequest);
    }

    /**
     * Requests the totals again, then resets paging and clears the rows before fetchFacts, so
     * fetchFacts finds an empty list and shows the spinner instead of a loading row.
     */
    void refresh() {
        fetchTopicDetails();
        endReached = 0;
        nextOffset = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        fetchFacts();
    }

    /**
     * Asks only for the topic's totals, by tag; showTotals gets the reply and errors are ignored.
     */
    void fetchTopicDetails() {
        StringRequest volleyRequest = new StringRequest(Request.Method.POST, "https://www.api-server.example/fetchdata",
                response -> showTotals(response), TopicsFacts::ignoreError) {
            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectTopicFactDetails");
                params.put("tag", tag + "");
                return params;
            }
        };
        Volley.newRequestQueue(this).add(volleyRequest);
    }
}
