/*
 * Shows one author's profile and a paged list of their quotes, both fetched as form POSTs through
 * a single Volley queue. setupViews reads the author's id, name, description and image name from
 * preferences. fetchAuthorDetails fills the rank, views and quote counters, while fetchQuotes and
 * parseQuotes append pages to the shared quotes list that QuoteAdapter2 displays. nextOffset
 * counts the quotes received so far and is sent as the page start, and exhausted stops loadMore
 * once a short page arrives. A null entry at the end of the list marks a page still loading and is
 * removed when the next response is parsed; refresh resets all of this and starts again.
 */
package com.obvalix.statusdownloader;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorQuotes extends AppCompatActivity
{
    /**
     * Raw list shared with the adapter; it holds quote items, marker items told apart only by
     * their title, and null loading rows, so every change here is followed by a matching notify
     * call.
     */
    private final ArrayList quotes = new ArrayList();
    private QuoteAdapter2 adapter;
    private RequestQueue requestQueue;
    private String authorId;
    private RecyclerView recyclerView;
    private LinearLayout reloadLayout;
    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView emptyScrollView;
    private Button helpButton;
    private TextView emptyText, titleText, descriptionText;
    private TextView nameText, viewsText, rankText, quotesText;
    private ImageView photoView;
    /**
     * nextOffset is the count of quotes added since the last refresh; exhausted is 0 while more
     * pages may exist and 1 after a short page.
     */
    private int nextOffset = 0, exhausted = 0;
    private static WeakReference currentActivity;

    /**
     * Appends a null loading row before the request so the list shows progress at its end;
     * parseQuotes later removes that last entry. Does nothing once exhausted is 1.
     */
    private void loadMore()
    {
        if (exhausted == 0)
        {
            quotes.add(null);
            adapter.notifyItemInserted(quotes.size() - 1);
            fetchQuotes();
        }
    }

    private static void onAuthorError(VolleyError volleyerror)
    {
    }

    private void onQuotesError(VolleyError volleyerror)
    {
        // Any error shows the reload panel and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * A nextOffset of 0 means no quote has arrived yet, so a full refresh also refetches the
     * author stats; otherwise only the failed page is requested again, and the loading row left by
     * loadMore stays for parseQuotes to remove.
     */
    private void onReloadClick(View view)
    {
        if (nextOffset == 0)
            refresh();
        else
            fetchQuotes();
    }

    private void onBackClick(View view)
    {
        onBackPressed();
    }

    /**
     * Every entry of jsonResult overwrites the three counters, so with several entries the last
     * one wins; a missing key throws and the remaining entries are skipped.
     */
    private void parseAuthorStats(String response)
    {
        try
        {
            JSONArray jsonArray = (new JSONObject(response)).getJSONArray("jsonResult");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                rankText.setText(jsonObject.getString("rank"));
                viewsText.setText(jsonObject.getString("total_views"));
                quotesText.setText(jsonObject.getString("total_quotes"));
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void parseQuotes(String response)
    {
        refreshLayout.setRefreshing(false);

        // Drops the last entry, expected to be the null loading row; on the first page after a
        // refresh the list is empty and nothing is removed.
        if (quotes.size() != 0)
        {
            quotes.remove(quotes.size() - 1);
            adapter.notifyItemRemoved(quotes.size());
        }
        try
        {
            JSONArray jsonArray = (new JSONObject(response)).getJSONArray("jsonResult");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                // Ad and section rows are plain items marked by their title
                if (i % 5 == 3)
                {
                    MediaItem bannerAdItem = new MediaItem();
                    bannerAdItem.setTitle("adaptiveBannerMediumAd");
                    quotes.add(bannerAdItem);
                    adapter.notifyItemInserted(quotes.size() - 1);
                }

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MediaItem quoteItem = new MediaItem();
                quoteItem.setQuoteId(jsonObject.getString("quote_id"));
                quoteItem.setAuthorId(jsonObject.getString("author_id"));
                quoteItem.setTitle(jsonObject.getString("title"));
                quoteItem.setAuthorName(jsonObject.getString("author_name"));
                quoteItem.setImageUrl(jsonObject.getString("image"));
                quoteItem.setViews(jsonObject.getString("views"));
                quoteItem.setLikes(jsonObject.getString("likes"));
                quoteItem.setLikeState(jsonObject.getString("like_unlike"));
                quotes.add(quoteItem);

                adapter.notifyItemInserted(quotes.size() - 1);

                // True only for the first quote of the first page, because nextOffset is
                // incremented at the end of each pass. A full first page of five therefore becomes
                // q0, small ad, q1, q2, medium ad, q3, q4, and nextOffset ends at 5.
                if (i == 0 && nextOffset == 0)
                {
                    MediaItem bannerAdItem = new MediaItem();
                    bannerAdItem.setTitle("adaptiveBannerSmallAd");
                    quotes.add(bannerAdItem);
                    adapter.notifyItemInserted(quotes.size() - 1);
                }

                nextOffset++;
            }

            // A short page means there is nothing more to load
            if (jsonArray.length() < 4)
            {
                // Pages of 0 to 3 quotes set exhausted and end the list with one related-authors
                // marker; for example, a second page of 2 quotes leaves nextOffset at 7.
                exhausted = 1;
                MediaItem relatedAuthorsItem = new MediaItem();
                relatedAuthorsItem.setTitle("relatedAuthors");
                quotes.add(relatedAuthorsItem);
                adapter.notifyItemInserted(quotes.size() - 1);
            }

            adapter.resetLoading();
            if (quotes.size() == 0)
                emptyScrollView.setVisibility(View.VISIBLE);
            else
                emptyScrollView.setVisibility(View.GONE);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setupViews()
    {
        currentActivity = new WeakReference(this);

        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.quotes_empty));

        LinearLayoutManager recycLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recycLayoutManager);

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);

        adapter = new QuoteAdapter2(this, quotes, recyclerView);
        recyclerView.setAdapter(adapter);

        // Missing preference keys give empty strings, so an absent id is sent to the server as an
        // empty author id.
        authorId = String.valueOf(MyUtility.getPrefs(this).getString("sp_id", ""));

        String authorName = MyUtility.getPrefs(this).getString("sp_name", "").concat(" Quotes");
        titleText.setText(authorName);

        authorName = MyUtility.getPrefs(this).getString("sp_name", "");
        nameText.setText(authorName);

        authorName = MyUtility.getPrefs(this).getString("sp_author_description", "");
        descriptionText.setText(authorName);

        // The image is loaded from a fixed base plus the file name stored in preferences, with a
        // dark grey placeholder until it arrives.
        Glide.with(this).
                load("https://www.quotes-app.example/images".concat("/authors/").concat(MyUtility.getPrefs(this).getString("sp_author_image", ""))).
                transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).dontAnimate().
                placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                .into(photoView);

        // Both requests go out together and their responses may arrive in either order, since
        // stats and quotes update separate views.
        fetchAuthorDetails();
        fetchQuotes();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.author_quotes);

        Button reloadButton = findViewById(R.id.buttonReload);

        helpButton = findViewById(R.id.buttonHelp);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        emptyScrollView = findViewById(R.id.nestedScrollViewEmpty);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyText = findViewById(R.id.textViewEmpty);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView backButton = toolbar.findViewById(R.id.imageViewBack);
        titleText = toolbar.findViewById(R.id.textViewAppTitle);

        photoView = findViewById(R.id.imageViewPhotoId);
        descriptionText = findViewById(R.id.textViewDescription);
        nameText = findViewById(R.id.textViewName);
        viewsText = findViewById(R.id.textViewViews);
        quotesText = findViewById(R.id.textViewQuotes);
        rankText = findViewById(R.id.textViewRank);

        // One queue serves every request of this screen and is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        // setupViews creates the adapter and sends the first requests, so it must follow the queue
        // creation above and precede setLoadMoreListener below, which would otherwise see a null
        // adapter.
        setupViews();

        adapter.setLoadMoreListener(() -> loadMore());

        refreshLayout.setOnRefreshListener(this::refresh);

        reloadButton.setOnClickListener(v -> onReloadClick(v));

        backButton.setOnClickListener(v -> onBackClick(v));

    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Stops the shared queue so no further requests are dispatched once the screen is gone.
     */
    @Override public void onDestroy()
    {
        super.onDestroy();
        requestQueue.stop();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void fetchAuthorDetails()
    {
        StringRequest myRequest = new StringRequest(Request.Method.POST, "https://www.quotes-app.example/fetchdata", response -> parseAuthorStats(response), error -> onAuthorError(error))
        {
            @Override public Map getHeaders()
            {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            @Override protected Map getParams()
            {
                String type = "selectAuthorDetails";
                HashMap params = new HashMap();
                params.put("type", type);
                params.put("id", authorId);
                return params;
            }
        };

        requestQueue.add(myRequest);
    }

    public void fetchQuotes()
    {
        reloadLayout.setVisibility(View.GONE);

        // An empty list shows the swipe spinner instead of a loading row; a non-empty list gets a
        // null row only when the adapter reports no rows.
        if (quotes.size() == 0)
            refreshLayout.setRefreshing(true);
        else if (adapter.getItemCount() == 0)
        {
            quotes.add(null);
            adapter.notifyItemInserted(quotes.size() - 1);
        }

        StringRequest myRequest = new StringRequest(Request.Method.POST, "https://www.quotes-app.example/fetchdata", response -> parseQuotes(response), volleyerror -> onQuotesError(volleyerror))
        {
            @Override public Map getHeaders()
            {
                HashMap headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                return headers;
            }

            // Volley builds the body from these params when the request is sent, so nextOffset is
            // read at that point; each page asks for up to five quotes starting at nextOffset.
            @Override protected Map getParams()
            {
                String type = "selectAuthorQuotes";
                String active = "0";

                int LIMIT = 5;

                HashMap params = new HashMap();
                params.put("type", type);
                params.put("user_id", String.valueOf(MyUtility.getPrefs(AuthorQuotes.this).getString("sp_user_id", "")));
                params.put("author_id", authorId);
                params.put("active", active);
                params.put("next", String.valueOf(nextOffset));
                params.put("limit", String.valueOf(LIMIT));
                return params;
            }
        };

        requestQueue.add(myRequest);
    }

    /**
     * The counters and list are cleared before fetchQuotes runs, so it sees an empty list and
     * shows the spinner; the author stats are refetched too.
     */
    void refresh()
    {
        fetchAuthorDetails();

        exhausted = 0;
        nextOffset = 0;
        quotes.clear();
        adapter.notifyDataSetChanged();
        fetchQuotes();
    }
}
