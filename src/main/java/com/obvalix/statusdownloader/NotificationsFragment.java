/*
 * Shows a paged list of facts fetched by a Volley POST, loading more as the user scrolls,
 * reloading on pull-to-refresh and offering a retry layout after an error. onCreateView finds the
 * views and calls setupRecyclerView, which builds FactsAdapter2 over the shared items list and
 * starts the first fetch. The adapter's load-more callback and the refresh listener both lead back
 * to fetchFacts. parseFacts removes the trailing progress row, appends banner and fact rows,
 * advances nextOffset and then calls resetLoading so the next page can be requested.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    private FactsAdapter2 adapter;
    /**
     * Counts fact rows received so far and is sent as the next parameter. Banner rows are not
     * counted, and refreshFacts sets it back to 0.
     */
    private int nextOffset = 0;
    /**
     * The same list object the adapter reads. It holds MediaItems and null progress placeholders.
     */
    private final ArrayList items = new ArrayList();
    private LinearLayout reloadLayout;
    private NestedScrollView emptyScroll;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    private Button helpButton;

    /**
     * Set in setupRecyclerView. Being a WeakReference, it does not by itself keep the fragment
     * alive.
     */
    private static WeakReference instanceRef;

    public static WeakReference getInstance() {
        return instanceRef;
    }

    private void setupRecyclerView() {
        instanceRef = new WeakReference(this);
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.facts_empty));
        // The layout manager is set before FactsAdapter2 is constructed, because the adapter
        // attaches its scroll listener only if it finds a LinearLayoutManager.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new FactsAdapter2(requireActivity() , items , recyclerView);
        recyclerView.setAdapter(adapter);
        fetchFacts();
    }

    public void fetchFacts() {
        reloadLayout.setVisibility(View.GONE);
        // With an empty list the swipe spinner is shown instead of a row. Otherwise a null
        // progress row is appended unless the last entry is already one, which is the case when
        // loadMore added it.
        if(items.size() == 0)
            refreshLayout.setRefreshing(true);
        else {
            if(items.get(items.size() - 1) != null) {
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            }
        }

        // By default Volley delivers the response and the error callback on the main thread, so
        // parseFacts and onRequestError can touch views and the list directly.
        StringRequest req = new StringRequest(Request.Method.POST, "https://www.appserver.example/fetchdata", response -> {
            parseFacts(response);
        }, this::onRequestError) {

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type" , "selectNotificationFacts");
                params.put("user_id" , "" + MyUtility.getPrefs(requireActivity()).getString("sp_user_id" , ""));
                params.put("active" , "0");
                // Pages are requested 20 at a time, starting after the nextOffset facts already
                // received.
                params.put("next" , "" + nextOffset);
                params.put("limit" , "20");
                return params;
            }
        };
        // A new request queue is created for every fetch.
        Volley.newRequestQueue(requireActivity()).add(req);
    }

    private void parseFacts(String response) {
        refreshLayout.setRefreshing(false);
        // Treats the last entry as the progress row added before the request. Removing it before
        // appending keeps the placeholder from ending up in the middle of the list. After the
        // removal, size() equals the removed index: with 21 entries, index 20 is removed and the
        // size becomes 20.
        if(items.size() != 0) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");

            for(int i = 0 ; i < jsonArray.length() ; i++){
                // An ad banner is placed before every ten facts
                if((i % 10) == 0) {
                    MediaItem feed = new MediaItem();
                    feed.setTitle("adaptiveBannerCustomAd");
                    items.add(feed);
                    adapter.notifyItemInserted(items.size() - 1);
                }
                JSONObject notification = jsonArray.getJSONObject(i);
                MediaItem feed = new MediaItem();
                feed.setFactId(notification.getString("fact_id"));
                feed.setTitle(notification.getString("title"));
                feed.setTags(notification.getString("tags"));
                feed.setImageUrl(notification.getString("image"));
                feed.setViews(notification.getString("views"));
                feed.setLikes(notification.getString("likes"));
                feed.setLikeState(notification.getString("like_unlike"));
                feed.setTitleHindi(notification.getString("title_hindi"));
                // The date format is day-month-year. A date that fails to parse throws
                // ParseException, which ends the loop. The rows already added stay, and
                // resetLoading is skipped.
                Date date = new SimpleDateFormat("dd-MM-yyyy" , Locale.US).parse(notification.getString("date"));
                if (date != null) {
                    feed.setDateText("" + MyUtility.getTimeAgo(recyclerView.getContext() , date.getTime()));
                } else {
                    feed.setDateText("");
                }
                items.add(feed);
                adapter.notifyItemInserted(items.size() - 1);
                // Only fact rows advance the offset, so the server's paging never counts banners.
                nextOffset++;
            }
            // Called only after the whole page is appended, so the scroll listener measures
            // against the new item count.
            adapter.resetLoading();

            // The empty view is shown only when the response added no rows to an empty list.
            if(items.size() == 0)
                emptyScroll.setVisibility(View.VISIBLE);
            else
                emptyScroll.setVisibility(View.GONE);

        } catch (JSONException | ParseException e) {
            // On a JSON or date failure the error is only printed. The spinner is already off and
            // the adapter's loading flag stays set.
            e.printStackTrace();
        }
    }

    private void onRequestError(VolleyError error) {
        // Any error shows the reload layout and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * The adapter's scroll listener calls this. Because it adds the progress row first, fetchFacts
     * finds a trailing null and does not add a second one.
     */
    private void loadMore() {
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        fetchFacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.facts_notifications_fragment, container, false);
        helpButton = root.findViewById(R.id.buttonHelp);
        Button reload = root.findViewById(R.id.buttonReload);
        reloadLayout = root.findViewById(R.id.linearLayoutReload);
        emptyScroll = root.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = root.findViewById(R.id.recyclerView);
        refreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        emptyText = root.findViewById(R.id.textViewEmpty);
        setupRecyclerView();
        // The listener is set after setupRecyclerView has already started the first fetch. Until
        // this line runs, a load-more trigger finds no listener.
        adapter.setOnLoadMoreListener(this::loadMore);
        refreshLayout.setOnRefreshListener(this::refreshFacts);
        reload.setOnClickListener(view -> onReloadClicked(view));
        return root;
    }

    /**
     * Clearing the list and resetting the offset makes fetchFacts show the swipe spinner and
     * request the first page again.
     */
    void refreshFacts() {
        nextOffset = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        fetchFacts();
    }

    /**
     * A retry refreshes through the instance held by Notifications.getInstance() rather than
     * calling refreshFacts on this fragment.
     */
    private static void onReloadClicked(View view) {
        ((Notifications) Notifications.getInstance().get()).refresh();
    }
}
