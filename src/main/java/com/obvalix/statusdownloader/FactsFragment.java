/*
 * Shows facts fetched from a server over Volley in a RecyclerView, and loads more of them in pages
 * as the user scrolls. loadFacts posts a form request that carries the current offset. On success,
 * parseFacts drops the trailing null loading row, appends the new facts with a placeholder row
 * mixed in, and advances offset. The adapter's load-more callback leads to loadMore, and
 * pull-to-refresh leads to refreshFacts, which clears the list and offset before loading again.
 * The items list is handed to the adapter when it is built, and every change to it here is
 * followed by a matching notify call.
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

import androidx.annotation.NonNull;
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

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

public class FactsFragment extends Fragment {

    /**
     * Holds fact rows, placeholder rows and, while a request is pending on a non-empty list, a
     * trailing null that the adapter shows as the loading row.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    private FactsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private NestedScrollView emptyView;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private Context context;

    /**
     * Counts only parsed facts, not placeholder or loading rows. It is sent as the next parameter
     * and reset to 0 by refreshFacts.
     */
    private int offset = 0; //the number of facts to skip

    private Button helpButton;
    private LinearLayout reloadLayout;
    private RequestQueue requestQueue;

    /**
     * Static handle to the fragment whose views were most recently set up; it stays null until
     * setupViews first runs.
     */
    private static WeakReference fragmentRef;


    //Getter method for instance of outer class
    public static WeakReference getFragmentRef(){
        return fragmentRef;
    }


    /**
     * Perform actions that are supposed to initialize once the view is created
     */
    private void setupViews() {

        fragmentRef = new WeakReference(this);

        // Needed so onPrepareOptionsMenu is called for this fragment, where the menu is cleared.
        setHasOptionsMenu(true);

        helpButton.setVisibility(View.GONE);

        emptyText.setText(getString(R.string.facts_empty));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);

        // The adapter must exist before loadFacts runs, because parseFacts and loadMore notify it.
        adapter = new FactsAdapter(requireActivity(), items, recyclerView);

        recyclerView.setAdapter(adapter);
        ((MainActivity) MainActivity.getActivityRef().get()).attachScrollListener(recyclerView, null);

        // The first load starts with an empty list, so loadFacts shows the pull spinner instead of
        // adding a loading row.
        loadFacts();
    }

    private void parseFacts(String response) {

        swipeRefresh.setRefreshing(false);

        //Remove loading item
        if (items.size() != 0) {

            // After the removal, items.size() equals the removed row's old index. For example,
            // with 7 rows, index 6 is removed, the size drops to 6, and notifyItemRemoved(6) is
            // called.
            items.remove(items.size() - 1);
            adapter.notifyItemRemoved(items.size());
        }

        try {
            // A missing key or a malformed object throws JSONException and stops the loop where it
            // failed. Rows inserted before that stay, and resetLoading and the empty-view update
            // are skipped.
            JSONArray array = new JSONObject(response).getJSONArray("jsonResult");

            for (int i = 0; i < array.length(); i++) {

                // A placeholder row is inserted before the facts at response index 3, 8, 13 and so
                // on. With five facts the rows become f0, f1, f2, placeholder, f3, f4: six rows,
                // while offset grows by only five.
                if (i % 5 == 3) {
                    final MediaItem item = new MediaItem();
                    item.setTitle("adaptiveBannerMediumAd");
                    items.add(item);

                    adapter.notifyItemInserted(items.size() - 1);
                }

                // Every field is read as a string, and any missing key throws.
                JSONObject obj = array.getJSONObject(i);
                final MediaItem item = new MediaItem();
                item.setFactId(obj.getString("fact_id"));
                item.setTitle(obj.getString("title"));
                item.setTags(obj.getString("tags"));
                item.setImageUrl(obj.getString("image"));
                item.setViews(obj.getString("views"));
                item.setLikes(obj.getString("likes"));
                item.setLikeState(obj.getString("like_unlike"));
                items.add(item);
                adapter.notifyItemInserted(items.size() - 1);
                offset++;
            }

            adapter.resetLoading();

            // Checked after the loading row is removed, so an empty first response shows the empty
            // view.
            if (items.size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void onRequestError(VolleyError error) {
        // Any error shows the reload layout and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Loads next set of facts
     */
    private void loadMore() {

        //ArrayList: Add null as the loading item at bottom
        items.add(null);
        // loadFacts then finds a null last entry and does not add a second loading row.
        adapter.notifyItemInserted(items.size() - 1);

        loadFacts();
    }


    /**
     * Requests the next set of facts from the server
     */
    public void loadFacts() {
        reloadLayout.setVisibility(View.GONE);

        // An empty list gets the pull spinner. A list ending in a fact gets a null loading row
        // appended. A list already ending in null is left as it is.
        if (items.size() == 0) {
            swipeRefresh.setRefreshing(true);
        } else {
            if (items.get(items.size() - 1) != null) {

                //ArrayList: Add null as the loading item at bottom
                items.add(null);
                adapter.notifyItemInserted(items.size() - 1);
            }
        }

        Request myRequest = new StringRequest(Request.Method.POST, "https://www.appserver.example/fetchdata",
                this::parseFacts,
                this::onRequestError) {

            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {

                Map<String, String> params = new HashMap<>();

                //POST parameters
                params.put("type", "selectFacts");
                // Volley calls getParams when it builds the request body, so context and offset
                // are read at that moment, not when loadFacts returns. Each request asks for at
                // most five facts.
                params.put("user_id", "" + MyUtility.getPrefs(context)
                        .getString("sp_user_id", ""));
                params.put("active", "0");
                params.put("next", "" + offset);
                params.put("limit", "5");

                return params;
            }
        };

        requestQueue = Volley.newRequestQueue(context);
        // This tag must equal the one passed to requestQueue.cancelAll in refreshFacts and onStop.
        myRequest.setTag("MyTag");
        requestQueue.add(myRequest);
    }


    void refreshFacts() {
        // Tagged requests on the current queue are cancelled before the list is cleared. With an
        // empty list, loadFacts then shows the spinner and asks again from offset 0.
        if (requestQueue != null)
            requestQueue.cancelAll("MyTag");

        offset = 0;
        items.clear();
        adapter.notifyDataSetChanged();

        loadFacts();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // context is valid only between onAttach and onDetach; getParams and setupViews both read
        // preferences or create objects through it.
        this.context = context;
    }

    /**
     * Inflates the layout and sets up the views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.facts_fragment, container, false);

        helpButton = rootView.findViewById(R.id.buttonHelp);
        Button reloadButton = rootView.findViewById(R.id.buttonReload);
        reloadLayout = rootView.findViewById(R.id.linearLayoutReload);
        emptyView = rootView.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText = rootView.findViewById(R.id.textViewEmpty);

        // setupViews needs every view field assigned above, and the listeners below need the
        // adapter it creates.
        setupViews();

        adapter.setLoadMoreListener(this::loadMore);

        swipeRefresh.setOnRefreshListener(this::refreshFacts);

        // The reload button asks MainActivity to refresh everything, not just this fragment.
        reloadButton.setOnClickListener(FactsFragment::onReloadClick);


        return rootView;
    }

    private static void onReloadClick(View view) {
        ((MainActivity) MainActivity.getActivityRef().get()).refreshAll();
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
        // Clearing here leaves no options items visible while this fragment prepares the menu.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending fact request so its callbacks are not delivered after the fragment
        // stops.
        if (requestQueue != null)
            requestQueue.cancelAll("MyTag");
    }

}
