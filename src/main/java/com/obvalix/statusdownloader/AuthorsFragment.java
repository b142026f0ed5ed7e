/*
 * Shows a searchable, paged list of authors fetched from a server by form POST and held in the
 * shared items list that backs AuthorAdapter. The trimmed search text and the running offset
 * become the request parameters, and each page asks for up to 30 authors. Typing, pull-to-refresh
 * and the first view creation all go through resetAndFetch or fetchAuthors, while the adapter's
 * load-more callback appends a null placeholder row before fetching. handleAuthors drops that
 * placeholder, appends the parsed authors, advances offset and re-arms the adapter. Every request
 * carries the tag "MyTag", so resetAndFetch and onStop can cancel whatever is still pending.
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;

import app.quotes.QuotesFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorsFragment extends Fragment {

    /**
     * Static weak reference to the latest instance, assigned in setupRecycler, so other code can
     * reach this fragment without keeping it alive.
     */
    private static WeakReference instance;
    private Context context;
    private AutoFitRecyclerView recyclerView;
    private AuthorAdapter adapter;
    private final ArrayList items = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private com.android.volley.RequestQueue requestQueue;
    private LinearLayout reloadLayout;
    private TextView emptyText;
    private Button helpButton;
    /**
     * Number of authors parsed since the last reset, sent as "next"; after two full pages of 30 it
     * is 60, so the server continues from the 61st.
     */
    private int offset = 0;
    /**
     * Trimmed search input, sent as the "letter" parameter; empty until the user types.
     */
    private String searchText = "";

    public static WeakReference getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.authors_fragment, container, false);
        helpButton = rootView.findViewById(R.id.buttonHelp);
        Button reloadButton = rootView.findViewById(R.id.buttonReload);
        EditText editText = rootView.findViewById(R.id.editTextSearchView);
        reloadLayout = rootView.findViewById(R.id.linearLayoutReload);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText = rootView.findViewById(R.id.textViewEmpty);

        // setupRecycler must run before setLoadMoreListener because it creates the adapter; it
        // also starts the first fetch.
        setupRecycler();
        adapter.setLoadMoreListener(this::loadMore);
        swipeRefresh.setOnRefreshListener(this::resetAndFetch);
        reloadButton.setOnClickListener(AuthorsFragment::onReloadClick);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString().trim();
                // Every edit, including deleting text, restarts from offset 0 and cancels any
                // pending tagged request first.
                resetAndFetch();
            }
        });

        return rootView;
    }

    private void setupRecycler() {
        instance = new WeakReference<>(this);
        setHasOptionsMenu(true);
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.quotes_empty));
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        // The adapter shares the items list itself, so later adds and removals on items must be
        // followed by the matching notify call.
        adapter = new AuthorAdapter(requireActivity(), items, recyclerView);
        recyclerView.setAdapter(adapter);
        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(recyclerView, null);
        // Runs with items empty, so fetchAuthors shows the swipe spinner rather than a placeholder
        // row.
        fetchAuthors();
    }

    public void fetchAuthors() {
        reloadLayout.setVisibility(View.GONE);
        // An empty list gets the pull-to-refresh spinner; a non-empty one gets a trailing null
        // row, added only when loadMore has not already put one there, so at most one null sits at
        // the end.
        if (items.size() == 0) {
            swipeRefresh.setRefreshing(true);
        } else if (items.get(items.size() - 1) != null) {
            items.add(null);
            adapter.notifyItemInserted(items.size() - 1);
        }
        // Success goes to handleAuthors and any Volley error to handleError, both on the main
        // thread.
        com.android.volley.Request stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.media-host.example/fetchdata", response -> handleAuthors(response), AuthorsFragment.this::handleError) {
            @Override
            protected Map getParams() {
                Map params = new HashMap();
                params.put("type", "selectAuthorsTopByLetter");
                params.put("letter", "" + searchText);
                params.put("active", "0");
                params.put("next", "" + offset);
                // Page size; offset grows by the number of rows actually returned, not by this
                // value.
                params.put("limit", "30");
                return params;
            }

            @Override
            public Map getHeaders() {
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }
        };
        // Needs context, which is set in onAttach and cleared in onDetach, so this must run while
        // attached; the field keeps only the newest queue, which is the one cancelAll reaches.
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        // The tag that resetAndFetch and onStop cancel by.
        stringRequest.setTag("MyTag");
        requestQueue.add(stringRequest);
    }

    private void handleAuthors(String response) {
        swipeRefresh.setRefreshing(false);
        // Removes the trailing null row added by loadMore or fetchAuthors. The first page adds
        // none and starts from an empty list, so nothing is removed then.
        if (items.size() != 0) {
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray jsonArray = jsonObj.getJSONArray("jsonResult");
            // Each parsed author adds one to offset, so a response with an empty jsonResult leaves
            // offset unchanged and the next request asks for the same position.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                MediaItem item = new MediaItem();
                item.setAuthorId(obj.getString("id"));
                item.setAuthorName(obj.getString("author_name"));
                item.setDescription(obj.getString("description"));
                item.setImageUrl(obj.getString("image"));
                items.add(item);
                adapter.notifyItemInserted(items.size());
                offset++;
            }
            // Reached only when the whole response parsed; a JSONException skips it, and authors
            // added before the error stay in the list.
            adapter.resetLoading();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload panel and stops the spinner.
     */
    private void handleError(com.android.volley.VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The reload button does not refetch here; it asks QuotesFragment, through its static weak
     * reference, to refresh its fragments.
     */
    private static void onReloadClick(View view) {
        ((QuotesFragment) QuotesFragment.getInstance().get()).refreshFragments();
    }

    void resetAndFetch() {
        if (requestQueue != null) {
            // Cancelling first keeps a late response from the old query or offset from appending
            // to the cleared list.
            requestQueue.cancelAll("MyTag");
        }
        offset = 0;
        items.clear();
        // A full refresh because the whole list was cleared; fetchAuthors then shows the spinner
        // since items is empty.
        adapter.notifyDataSetChanged();
        fetchAuthors();
    }

    private void loadMore() {
        // Adds the placeholder itself, so the null check in fetchAuthors skips adding a second
        // one.
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        fetchAuthors();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing on every prepare leaves this fragment with no options menu items, although
        // setupRecycler opts into the menu.
        menu.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops delivery of a pending response while the fragment is not visible; a fetch starts
        // again only through refresh, search or load-more.
        if (requestQueue != null) {
            requestQueue.cancelAll("MyTag");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
