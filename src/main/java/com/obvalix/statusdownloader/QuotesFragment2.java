/*
 * Shows a paged list of quotes loaded with a Volley POST, with pull-to-refresh, load-more and a
 * reload button. onCreateView binds the views, and setupViews builds the adapter over the shared
 * quotes list and starts the first fetchQuotes. Each response goes to handleResponse, which drops
 * the trailing loading entry, appends ad entries and the parsed quotes, and advances offset. When
 * the adapter asks for more, loadMore appends a null placeholder and fetches from offset, while a
 * swipe clears everything through resetAndFetch. The quotes list, offset and adapter are shared
 * state changed by these callbacks.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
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

public class QuotesFragment2 extends Fragment {

    private LinearLayout reloadLayout;
    private NestedScrollView emptyScroll;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private Button helpButton;
    private SwipeRefreshLayout swipeRefresh;
    private QuotesAdapter adapter;

    /**
     * The adapter is given this same list object. It holds quote items, ad items titled
     * "adaptiveBannerCustomAd", and null entries added as the bottom loading placeholder.
     */
    private final ArrayList quotes = new ArrayList<>();

    /**
     * Only resetAndFetch sets this back to 0.
     */
    private int offset = 0;

    // Static reference to the current QuotesFragment instance.
    private static WeakReference<QuotesFragment2> currentInstance;

    public QuotesFragment2() {
    }

    /**
     * Returns null until setupViews first runs. After that, get() yields the fragment whose views
     * were built last, or null once that fragment is collected.
     */
    public static WeakReference getInstance() {
        return currentInstance;
    }

    private void setupViews() {
        // This is set again on every view creation, so getInstance follows the fragment whose
        // views were built most recently.
        currentInstance = new WeakReference<>(this);
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.quotes_empty));
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);

        // Because the adapter shares the quotes list, each change to quotes in this class is
        // paired with a notify call at the changed index.
        adapter = new QuotesAdapter(requireActivity(), quotes, recyclerView);
        recyclerView.setAdapter(adapter);
        // This runs only after the adapter exists, because fetchQuotes and handleResponse call
        // into it. With an empty list it shows the refresh spinner.
        fetchQuotes();
    }

    private void handleResponse(String response) {
        swipeRefresh.setRefreshing(false);

        // The last entry is taken to be the null placeholder from loadMore or fetchQuotes and is
        // dropped before new items go in. After the removal, size() equals the old index of that
        // entry, which is the index notified.
        if (quotes.size() != 0) {
            //Remove loading View
            quotes.remove(quotes.size() - 1);
            adapter.notifyItemRemoved(quotes.size());
        }

        try {
            // A missing "jsonResult" array, or a missing key in any item, throws JSONException.
            // The exception is only logged, and items added before it stay in the list.
            JSONObject object = new JSONObject(response);
            JSONArray itemsArray = object.getJSONArray("jsonResult");
            for (int i = 0; i < itemsArray.length(); i++) {

                //Load ad after every 10th item
                if (i % 10 == 0) {
                    MediaItem adItem = new MediaItem();
                    adItem.setTitle("adaptiveBannerCustomAd");
                    quotes.add(adItem);
                    adapter.notifyItemInserted(quotes.size() - 1);
                }

                JSONObject jsonObject = itemsArray.getJSONObject(i);
                MediaItem feedItem = new MediaItem();
                feedItem.setQuoteId(jsonObject.getString("quote_id"));
                feedItem.setAuthorId(jsonObject.getString("author_id"));
                feedItem.setTitle(jsonObject.getString("title"));
                feedItem.setAuthorName(jsonObject.getString("author_name"));
                feedItem.setImageUrl(jsonObject.getString("image"));
                feedItem.setViews(jsonObject.getString("views"));
                feedItem.setLikes(jsonObject.getString("likes"));
                feedItem.setLikeState(jsonObject.getString("like_unlike"));
                feedItem.setTitleHindi(jsonObject.getString("title_hindi"));

                String dateFromServer = jsonObject.getString("date");

                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                // The date is read as day-month-year using Locale.US. A value that does not match
                // throws ParseException, which ends the loop and skips resetLoading and the
                // empty-view update below.
                Date date = sdf.parse(dateFromServer);
                if (date != null) {
                    long dt = date.getTime();
                    // The parsed time in epoch milliseconds is turned into relative text using the
                    // list's context.
                    String dtString = MyUtility.getTimeAgo(recyclerView.getContext(), dt);
                    feedItem.setDateText(dtString + "");
                } else {
                    feedItem.setDateText("");
                }
                quotes.add(feedItem);
                adapter.notifyItemInserted(quotes.size() - 1);
                // offset counts quotes received, not pages, and is sent as "next". After two
                // full pages of 20 it is 40. Ads are not counted.
                offset += 1;
            }

            // This lets the adapter ask for the next page again. It is reached only when the whole
            // page parsed.
            adapter.resetLoading();

            // This is checked after parsing. An empty first page shows the empty view, but an
            // empty later page does not, because the earlier items remain.
            if (quotes.size() == 0) {
                emptyScroll.setVisibility(View.VISIBLE);
            } else {
                emptyScroll.setVisibility(View.GONE);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any error shows the reload layout and stops the spinner.
     */
    private void handleError(com.android.volley.VolleyError error) {
        reloadLayout.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Called from the adapter's load-more callback. The null entry is the placeholder that
     * handleResponse removes when the page arrives.
     */
    private void loadMore() {
        quotes.add(null);
        adapter.notifyItemInserted(quotes.size() - 1);
        fetchQuotes();
    }

    /**
     * The View parameter lets this method match View.OnClickListener for the method reference. The
     * reload is handed to the Notifications activity's refresh instead of calling fetchQuotes
     * here.
     */
    private static void refreshNotifications(View view) {
        Notifications activity = (Notifications) Notifications.getInstance().get();
        activity.refresh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.quotes_notifications_fragment, container,
                false);

        helpButton = rootView.findViewById(R.id.buttonHelp);
        Button buttonReload = rootView.findViewById(R.id.buttonReload);
        reloadLayout = rootView.findViewById(R.id.linearLayoutReload);
        emptyScroll = rootView.findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        emptyText = rootView.findViewById(R.id.textViewEmpty);

        // This must run after every findViewById above, since it reads these views and its
        // fetchQuotes call touches reloadLayout and swipeRefresh. The listeners are set afterwards
        // because the adapter is only created inside setupViews.
        setupViews();
        adapter.setOnLoadMoreListener(() -> loadMore());
        swipeRefresh.setOnRefreshListener(this::resetAndFetch);
        buttonReload.setOnClickListener(QuotesFragment2::refreshNotifications);
        return rootView;
    }

    public void fetchQuotes() {

        reloadLayout.setVisibility(View.GONE);

        // An empty list means a first load or a reset, and uses the pull-to-refresh spinner.
        // Otherwise the bottom placeholder marks the load.
        if (quotes.size() == 0) {
            //Load on Refresh
            swipeRefresh.setRefreshing(true);
        } else {
            //Load from Bottom
            if(adapter.getItemCount()==0) {
                // The placeholder is added only when the adapter reports no items, since loadMore
                // already appends one before calling here.
                quotes.add(null);
                adapter.notifyItemInserted(quotes.size() - 1);
            }
        }

        // Volley delivers the response and error callbacks on the main thread, so handleResponse
        // and handleError update views directly.
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.service.example/fetchdata",
                response -> handleResponse(response), this::handleError) {
            @Override
            public Map getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override
            protected Map getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "selectNotificationQuotes");
                params.put("user_id", MyUtility.getPrefs(requireActivity()).getString("sp_user_id", "") + "");
                params.put("active", "0");
                // "next" is the number of quotes received so far and "limit" is the page size.
                // After one full page, the second request is sent with next 20.
                params.put("next", offset + "");
                params.put("limit", "20");
                return params;
            }
        };
        // A new request queue is created for every fetch.
        com.android.volley.toolbox.Volley.newRequestQueue(requireActivity()).add(request);
    }

    void resetAndFetch() {
        // Clearing quotes first makes fetchQuotes take the empty-list branch and show the spinner.
        // The next response then finds no placeholder to remove.
        offset = 0;
        quotes.clear();
        adapter.notifyDataSetChanged();
        fetchQuotes();
    }
}
