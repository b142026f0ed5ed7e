/*
 * Lists quotes fetched page by page from a remote endpoint with Volley. fetchQuotes posts the
 * current offset with a page size of 5, and parseQuotes turns the JSON reply into MediaItems
 * appended to quotes, which QuoteAdapter2 displays. A null entry at the end of quotes marks the
 * loading footer and is removed when the reply arrives; an empty list shows the swipe-refresh
 * spinner instead. The adapter's load-more callback calls loadMore, swipe-to-refresh starts over
 * from offset 0, and a failed request shows a reload button.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class QuotesFragment extends Fragment {

    /**
     * Set in setupRecycler and held weakly so it does not keep the fragment alive. It is null
     * until the first view is created.
     */
    private static WeakReference instance;
    private Context context;
    private QuoteAdapter2 adapter;
    private com.android.volley.RequestQueue requestQueue;
    private final ArrayList quotes = new ArrayList<>();
    private Button helpButton;
    private NestedScrollView emptyScroll;
    private RecyclerView recycler;
    private LinearLayout reloadLayout;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyText;
    /**
     * Counts quotes received, not list rows, because ad items and the footer are never counted. It
     * is sent as "next": after two full pages it equals 10 while the list holds 12 rows.
     */
    private int offset = 0;


    public static WeakReference getInstance() {
        return instance;
    }

    private void setupRecycler() {
        instance = new WeakReference<>(this);
        // Needed for onPrepareOptionsMenu to be called, where the menu is cleared.
        setHasOptionsMenu(true);
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.quotes_empty));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(linearLayoutManager);
        recycler.setItemViewCacheSize(20);
        recycler.setDrawingCacheEnabled(true);
        recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Adapter changes will not make the RecyclerView resize itself.
        recycler.setHasFixedSize(true);

        adapter = new QuoteAdapter2(requireActivity(), quotes, recycler);
        recycler.setAdapter(adapter);

        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(recycler, null);

        // Requests the first page as soon as the list is set up. setupRecycler runs from
        // onCreateView after every view lookup because it uses those views.
        fetchQuotes();
    }

    private void parseQuotes(String jsondata) {
        refreshLayout.setRefreshing(false);

        // Drop the trailing loading placeholder
        if (quotes.size() != 0) {
            quotes.remove(quotes.size() - 1);
            // After removal the size equals the removed index: with 11 rows, index 10 is removed
            // and the size becomes 10.
            adapter.notifyItemRemoved(quotes.size());
        }

        try {
            JSONObject jsonObject = new JSONObject(jsondata);
            JSONArray jsonArray = jsonObject.getJSONArray("jsonResult");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Banner ad slot between quotes
                if (i % 5 == 3) {
                    // With a page of 5 only i = 3 matches, so a full page becomes three quotes,
                    // the ad item, then two quotes. A reply of 3 or fewer quotes gets no ad.
                    MediaItem adDataItem = new MediaItem();
                    adDataItem.setTitle("adaptiveBannerMediumAd");
                    quotes.add(adDataItem);
                    adapter.notifyItemInserted(quotes.size() - 1);
                }

                JSONObject dataobj = jsonArray.getJSONObject(i);

                MediaItem dataItem = new MediaItem();
                dataItem.setQuoteId(dataobj.getString("quote_id"));
                dataItem.setAuthorId(dataobj.getString("author_id"));
                dataItem.setTitle(dataobj.getString("title"));
                dataItem.setTags(dataobj.getString("tags"));
                dataItem.setImageUrl(dataobj.getString("image"));
                dataItem.setViews(dataobj.getString("views"));
                dataItem.setLikes(dataobj.getString("likes"));
                dataItem.setAuthorName(dataobj.getString("author_name"));
                dataItem.setDescription(dataobj.getString("description"));
                dataItem.setAuthorImage(dataobj.getString("author_image"));
                dataItem.setLikeState(dataobj.getString("like_unlike"));
                quotes.add(dataItem);
                adapter.notifyItemInserted(quotes.size() - 1);

                offset++;
            }

            // Reached only when the whole array parsed. On a JSONException the quotes added so far
            // stay, and resetLoading and the empty-view update are skipped.
            adapter.resetLoading();
            emptyScroll.setVisibility(quotes.size() == 0 ? View.VISIBLE : View.GONE);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void onRequestError(com.android.volley.VolleyError error) {
        // Any error reveals the reload button and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    private void loadMore() {
        // The footer goes in before the request, so fetchQuotes sees a null last item and does not
        // add a second one.
        quotes.add(null);
        adapter.notifyItemInserted(quotes.size() - 1);
        fetchQuotes();
    }

    private static void onReloadClick(View view) {
        ((app.quotes.QuotesFragment) app.quotes.QuotesFragment.getInstance().get()).refreshFragments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quotes_fragment, container, false);
        helpButton = rootView.findViewById(R.id.buttonHelp);
        Button reloadButton = rootView.findViewById(R.id.buttonReload);
        reloadLayout = rootView.findViewById(R.id.linearLayoutReload);
        emptyScroll = rootView.findViewById(R.id.nestedScrollViewEmpty);
        recycler = rootView.findViewById(R.id.recyclerView);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText = rootView.findViewById(R.id.textViewEmpty);

        setupRecycler();
        adapter.setLoadMoreListener(this::loadMore);
        refreshLayout.setOnRefreshListener(this::refresh);
        reloadButton.setOnClickListener(QuotesFragment::onReloadClick);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Removes every item, so this fragment shows no options menu entries.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // Each fetchQuotes creates a new queue and replaces this field, so only requests in
            // the newest queue are cancelled.
            requestQueue.cancelAll("MyTag");
        }
    }

    public void fetchQuotes() {
        reloadLayout.setVisibility(View.GONE);

        // An empty list shows the pull-to-refresh spinner. A footer placeholder is added only when
        // the list's last item is not one already (a failed load leaves its placeholder there).
        if (quotes.size() == 0) {
            refreshLayout.setRefreshing(true);
        } else if (quotes.get(quotes.size() - 1) != null) {
            quotes.add(null);
            adapter.notifyItemInserted(quotes.size() - 1);
        }

        com.android.volley.Request postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.photoquotes.example/fetchdata",
                this::parseQuotes,
                this::onRequestError) {
            @Override
            protected Map getParams() {
                // Volley calls getParams when it builds the request body, so offset is read at
                // send time rather than when the request is created.
                Map<String, String> params = new HashMap<>();
                params.put("type", "selectQuotes");
                params.put("user_id", "" + MyUtility.getPrefs(context).getString("sp_user_id", ""));
                params.put("active", "0");
                params.put("next", "" + offset);
                params.put("limit", "5");
                return params;
            }

            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
        };

        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        postRequest.setTag("MyTag");
        requestQueue.add(postRequest);

    }

    void refresh() {
        // Cancelling first stops a pending reply in the current queue from being appended after
        // the list is cleared.
        if (requestQueue != null) {
            requestQueue.cancelAll("MyTag");
        }
        // Offset, list and adapter are reset before fetching so that fetchQuotes finds an empty
        // list and shows the spinner instead of a footer.
        offset = 0;
        quotes.clear();
        adapter.notifyDataSetChanged();
        fetchQuotes();
    }

}
