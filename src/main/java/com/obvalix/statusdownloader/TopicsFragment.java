/*
 * Fetches topics from the server in pages of up to 90, sends the search box text as "letter", and
 * lists the results with TagAdapter3. fetchTopics posts a tagged request to the queue held in
 * requestQueue. The reply goes to handleResponse, which swaps the trailing null placeholder for
 * the new entries, or to onError. Each search edit and each swipe runs reloadTopics, which cancels
 * pending tagged requests, resets the offset and the list, and fetches again. context lives from
 * onAttach to onDetach because fetchTopics builds its queue from it.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.quotes.QuotesFragment;

/**
 * Paged, searchable list of topics. Each response entry becomes a MediaItem holding the entry's id
 * and its category name.
 */
public class TopicsFragment extends Fragment {

    private AutoFitRecyclerView recyclerView;
    private TagAdapter3 adapter;
    private Button helpButton;
    private LinearLayout reloadLayout;
    private TextView emptyTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static WeakReference instance;
    private final ArrayList items = new ArrayList<>();
    private int nextOffset = 0;
    /**
     * Trimmed search text. It stays empty until the user types and is sent unchanged as "letter".
     */
    private String searchQuery = "";
    /**
     * Set in onAttach and cleared in onDetach; fetchTopics needs it to be non-null to build its
     * queue.
     */
    private Context context;
    /**
     * Replaced on every fetchTopics call, so cancelAll in reloadTopics and onStop acts on the
     * queue of the latest fetch.
     */
    private com.android.volley.RequestQueue requestQueue;


    public static WeakReference getInstance() {
        return instance;
    }

    /**
     * Needs the views found in onCreateView. setHasOptionsMenu(true) makes onPrepareOptionsMenu
     * run for this fragment. MainActivity's static reference must be set, because its get() result
     * is cast and used directly. The method ends by fetching the first page.
     */
    private void initRecyclerView() {
        instance = new WeakReference(TopicsFragment.this);
        setHasOptionsMenu(true);
        helpButton.setVisibility(View.GONE);
        emptyTextView.setText(getString(R.string.quotes_empty));
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new TagAdapter3(requireActivity(), items, recyclerView);
        recyclerView.setAdapter(adapter);
        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(recyclerView, null);
        fetchTopics();
    }

    /**
     * Runs once per successful page. Removing the last entry assumes loadNextPage or fetchTopics
     * left a null placeholder there. After a reload the list is empty, so nothing is removed.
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
                JSONObject obj = jsonArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setTagId(obj.getString("id"));
                item.setTagName(obj.getString("category"));
                items.add(item);
                adapter.notifyItemInserted(items.size() - 1);
                // Each entry adds one, so the next request skips what is already listed; a full
                // page of 90 raises nextOffset by 90.
                nextOffset += 1;
            }
            adapter.resetLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onError(com.android.volley.VolleyError error) {
        // Any error shows the reload panel and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Adds the placeholder before fetching, so fetchTopics sees a null last entry and adds none.
     */
    private void loadNextPage() {
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        fetchTopics();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentHolder = inflater.inflate(R.layout.topics_fragment, container, false);
        helpButton = parentHolder.findViewById(R.id.buttonHelp);
        Button reloadButton = parentHolder.findViewById(R.id.buttonReload);
        EditText searchView = parentHolder.findViewById(R.id.editTextSearchView);
        reloadLayout = parentHolder.findViewById(R.id.linearLayoutReload);
        recyclerView = parentHolder.findViewById(R.id.recyclerView);
        swipeRefreshLayout = parentHolder.findViewById(R.id.swipeRefreshLayout);
        emptyTextView = parentHolder.findViewById(R.id.textViewEmpty);
        initRecyclerView();
        adapter.setLoadMoreListener(this::loadNextPage);
        swipeRefreshLayout.setOnRefreshListener(this::reloadTopics);
        reloadButton.setOnClickListener(v -> onReloadClick(v));
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, deletions included, restarts from offset 0 with the new text.
                searchQuery = s.toString().trim();
                reloadTopics();
            }
        });
        return parentHolder;
    }

    /**
     * Goes through QuotesFragment's static instance and asks it to refresh its fragments, instead
     * of calling fetchTopics.
     */
    private static void onReloadClick(View view) {
        ((QuotesFragment) QuotesFragment.getInstance().get()).refreshFragments();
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

    /**
     * Removes every item from the menu passed in.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // Passes the same "MyTag" string that fetchTopics hands to setTag on each request.
            requestQueue.cancelAll("MyTag");
        }
    }

    public void fetchTopics() {
        reloadLayout.setVisibility(View.GONE);
        // An empty list uses the swipe spinner. Otherwise a null row is appended, unless one is
        // already last.
        if (items.size() == 0) {
            swipeRefreshLayout.setRefreshing(true);
        } else if (items.get(items.size() - 1) != null) {
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
        }
        // Volley delivers the reply or the error on the main thread, so handleResponse and onError
        // can change views and items directly.
        com.android.volley.Request stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.statusmaster.app/fetchdata", response -> handleResponse(response), error -> onError(error)) {

            @Override
            public Map getHeaders() {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                HashMap params = new HashMap();
                params.put("type", "selectTagsTopByLetter");
                params.put("letter", "" + searchQuery);
                params.put("active", "0");
                params.put("next", "" + nextOffset);
                // 90 items per page, against 5 in ProfileQuotesFragment.
                params.put("limit", "90");
                return params;
            }
        };

        // The queue comes from the attached context. The tag is set before add so that
        // cancelAll("MyTag") can find the request.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        stringRequest.setTag("MyTag");
        requestQueue.add(stringRequest);
    }

    /**
     * Cancels pending tagged requests first, so a pending reply from the current queue is not
     * delivered into the cleared list.
     */
    void reloadTopics() {
        if (requestQueue != null) {
            requestQueue.cancelAll("MyTag");
        }
        nextOffset = 0;
        items.clear();
        adapter.notifyDataSetChanged();
        fetchTopics();
    }

}
