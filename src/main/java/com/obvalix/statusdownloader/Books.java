/*
 * Searches the Google Books volumes API and shows the results as a paged grid through an
 * ImageListAdapter. Each edit of the search box trims the text into query and calls refresh, which
 * cancels tagged requests, clears the list and fetches from index 0. loadMore appends a null
 * loading row and fetches the next page from startIndex. parseBooks removes that row and appends
 * one item per volume with its title and thumbnail URL. All requests carry the tag "MyTag" on one
 * lazily created queue, which is cancelled in onStop and stopped in onDestroy.
 */
package com.obvalix.statusdownloader;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalix.statusmaster.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Books extends AppCompatActivity
{
    private AutoFitRecyclerView recyclerView;
    private final ArrayList books = new ArrayList();
    private ImageListAdapter adapter;
    private LinearLayout reloadLayout;
    private SwipeRefreshLayout refreshLayout;
    private Button helpButton;
    private TextView emptyText;
    private RequestQueue requestQueue;
    private String requestUrl;
    /**
     * Number of volumes added since the last refresh, used as the next page's startIndex.
     */
    private int startIndex = 0;
    /**
     * Initial search text used before the user types anything.
     */
    private String query = "author";

    private void setupViews()
    {
        helpButton.setVisibility(View.GONE);
        emptyText.setText(getString(R.string.quotes_empty));

        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setHasFixedSize(true);
        adapter = new ImageListAdapter(this, books, recyclerView);
        recyclerView.setAdapter(adapter);
        fetchBooks();
    }

    private void parseBooks(String response)
    {
        refreshLayout.setRefreshing(false);
        // Drops the last entry, expected to be the null loading row added by loadMore; after a
        // refresh the list is empty and nothing is removed.
        if (books.size() != 0)
        {
            books.remove(books.size() - 1);
            adapter.notifyItemRemoved(books.size());
        }
        try
        {
            // A response without an items array throws here and is caught, so nothing is added for
            // that page.
            JSONArray jsonArray = (new JSONObject(response)).getJSONArray("items");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsoObject = jsonArray.getJSONObject(i);
                jsoObject = jsoObject.getJSONObject("volumeInfo");
                // getJSONObject throws when "volumeInfo" is absent, which ends parsing of the
                // remaining items and skips resetLoading. No "imageLinks" gives an empty cover URL.
                JSONObject imageObject = jsoObject.optJSONObject("imageLinks");

                MediaItem bookItem = new MediaItem();
                bookItem.setTitle(jsoObject.getString("title"));
                bookItem.setImageUrl(imageObject == null ? "" : imageObject.getString("thumbnail"));
                books.add(bookItem);
                adapter.notifyItemInserted(books.size() - 1);
                startIndex++;
            }

            adapter.resetLoading();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void onBooksError(VolleyError volleyerror)
    {
        // Any error shows the reload panel and stops the spinner.
        reloadLayout.setVisibility(View.VISIBLE);
        refreshLayout.setRefreshing(false);
    }


    /**
     * Appends a null loading row and requests the next 30 results from startIndex.
     */
    private void loadMore()
    {
        books.add(null);
        adapter.notifyItemInserted(books.size() - 1);
        fetchBooks();
    }

    private void onReloadClick(View view)
    {
        refresh();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.books);

        Button reloadButton = findViewById(R.id.buttonReload);
        helpButton = findViewById(R.id.buttonHelp);
        EditText searchView = findViewById(R.id.editTextSearchView);
        reloadLayout = findViewById(R.id.linearLayoutReload);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        emptyText = findViewById(R.id.textViewEmpty);

        setupViews();

        adapter.setOnLoadMoreListener(() -> loadMore());

        refreshLayout.setOnRefreshListener(this::refresh);

        reloadButton.setOnClickListener(v -> onReloadClick(v));

        searchView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every change, including each typed letter, restarts the search; the trimmed text
                // may be empty.
                query = editable.toString().trim();
                refresh();
            }
        });
    }

    /**
     * Cancelling by tag drops pending book requests when the screen is no longer visible;
     * cancelled requests deliver no response.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (requestQueue != null)
        {
            requestQueue.cancelAll("MyTag");
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();

        if (requestQueue != null)
            requestQueue.stop();
    }

    public void fetchBooks()
    {
        // Uri.encode escapes the query, so "jane austen" becomes q=jane%20austen; with a
        // startIndex of 30 the next page asks for results 30 to 59.
        requestUrl = "https://www.googleapis.com/books/v1/volumes?q=" + Uri.encode(query) +  "&download=epub&startIndex=" + startIndex + "&maxResults=30";

        reloadLayout.setVisibility(View.GONE);

        // An empty list shows the swipe spinner instead of a loading row.
        if (books.size() == 0)
            refreshLayout.setRefreshing(true);
        else if (adapter.getItemCount() == 0)
        {
            books.add(null);
            adapter.notifyItemInserted(books.size() - 1);
        }

        Request myRequest = new StringRequest(Request.Method.GET, requestUrl,
                response -> parseBooks(response),
                error -> onBooksError(error));

        // One queue is created on the first call and kept, so cancelAll reaches every request
        // sent through it. onDestroy stops it.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        myRequest.setTag("MyTag");
        requestQueue.add(myRequest);
    }

    /**
     * Cancels pending requests first so a late response for the old query cannot append to the
     * cleared list, then resets startIndex and fetches from 0.
     */
    void refresh()
    {
        if (requestQueue != null)
            requestQueue.cancelAll("MyTag");

        startIndex = 0;
        books.clear();
        adapter.notifyDataSetChanged();
        fetchBooks();
    }
}
