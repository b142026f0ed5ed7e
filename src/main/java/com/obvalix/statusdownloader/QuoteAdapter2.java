/*
 * Feeds a RecyclerView from one shared list of MediaItem entries. A null entry stands for a
 * loading spinner, certain title strings mark banner ad, related-authors and related-tags rows,
 * and every other entry is shown as a quote card. getItemViewType maps each entry to a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills quote cards with a
 * Glide-loaded image and a views count. A scroll listener attached in the constructor calls the
 * load-more listener near the end of the list, then makes no further calls until resetLoading is
 * invoked. Tapping a quote stores its id and author name in shared preferences before opening the
 * details screen.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.google.android.gms.ads.AdView;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteAdapter2 extends RecyclerView.Adapter {

    /**
     * Number of rows from the end at which the next page is requested: with 20 items and the last
     * visible row at 15, 20 <= 15 + 5 triggers a load.
     */
    private final int visibleThreshold = 5;
    /**
     * View type constants; the values 2 and 3, used inline for the medium and small banner rows,
     * have to stay distinct from these.
     */
    private final int quoteType = 0;
    private final int progressType = 1;
    private final int relatedAuthorsType = 4;
    private final int relatedTagsType = 5;
    private final Activity activity;
    /**
     * Assigned by reference, so additions and removals the caller makes to this list show up here
     * once the caller notifies the adapter.
     */
    private final ArrayList<MediaItem> quotes;
    private FinishListener loadMoreListener;
    /**
     * Refreshed from the layout manager on each downward scroll and read only within that same
     * scroll callback.
     */
    private int lastVisiblePosition, totalItems;
    /**
     * Set when a load-more request fires and cleared only by resetLoading, so at most one request
     * goes out between resets.
     */
    private boolean loading;

    /**
     * The paging listener is attached only when the RecyclerView already has a
     * LinearLayoutManager; with any other layout manager, or none, load-more never triggers.
     */
    QuoteAdapter2(Activity activity, ArrayList<MediaItem> quotes, RecyclerView rv) {

        this.activity = activity;
        this.quotes = quotes;

        if (rv.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();

            // Ask for more items once the list is scrolled close to its end
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Upward and purely horizontal scrolls (dy <= 0) are ignored, so scrolling
                    // back up never requests more.
                    if (dy > 0) {

                        totalItems = linearLayoutManager.getItemCount();
                        lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                        if (!loading && totalItems <= (lastVisiblePosition) + visibleThreshold) {

                            // loading becomes true even when no listener is set, so a listener
                            // registered after the end was reached still waits for resetLoading
                            // before it is first called.
                            if (loadMoreListener != null) {
                                loadMoreListener.onFinished();
                            }
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view type comes from getItemViewType; any value not handled here makes this method
        // return null.
        switch (viewType) {
            case quoteType:
                v = inflater.inflate(R.layout.rv_quote_items, parent, false);
                // Quote rows are given half of MyUtility.getSystemDisplayHeight() as their height.
                v.getLayoutParams().height = MyUtility.getSystemDisplayHeight() / 2;
                return new QuoteViewHolder(v);
            case progressType:
                v = inflater.inflate(R.layout.data_progressbar, parent, false);
                return new ProgressViewHolder(v);
            case relatedTagsType:
                v = inflater.inflate(R.layout.related, parent, false);
                return new RelatedTagsViewHolder(v, activity);
            case relatedAuthorsType:
                v = inflater.inflate(R.layout.related, parent, false);
                return new RelatedAuthorsViewHolder(v, activity);
            // Types 2 and 3 share one layout and differ only in the size string handed to the ad
            // holder.
            case 2:
                v = inflater.inflate(R.layout.ad_adaptive_banner, parent, false);
                return new AdViewHolder(v, "Medium");
            case 3:
                v = inflater.inflate(R.layout.ad_adaptive_banner, parent, false);
                return new AdViewHolder(v, "Small");
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Only quote and progress holders are filled here; ad and related rows start loading their
        // content in their constructors.
        if (holder instanceof QuoteViewHolder) {

            final QuoteViewHolder quoteViewHolder = (QuoteViewHolder) holder;
            // Hidden on every bind, because a recycled holder may still show the count of a
            // previously bound quote until the new image arrives.
            quoteViewHolder.viewsText.setVisibility(View.INVISIBLE);

            com.bumptech.glide.RequestBuilder requestBuilder = null;

            // Dark grey shown in the image view while Glide loads the quote image.
            Drawable placeholder = new ColorDrawable(Color.rgb(64, 64, 64));

            // A stored language value of "0" selects the main quote image folder; any other value,
            // including the empty default when the key is unset, selects the hindi subfolder.
            if (MyUtility.getPrefs(activity).getString("sp_language", "").equals("0")) {

                String imageUrl = "https://www.appserver.example/images".concat("/quotes/").concat(quotes.get(position).getImageUrl());
                requestBuilder = com.bumptech.glide.Glide.with(activity).load(imageUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).placeholder(placeholder);

                requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide carry on with its normal failure handling;
                        // the views count then stays hidden for this row.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // The views count becomes visible only in the callback that receives the
                        // loaded Drawable (each bind hides it first). Both callbacks return false.
                        quoteViewHolder.viewsText.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(quoteViewHolder.authorImage);

            } else {

                // Same request as the branch above, differing only in the extra hindi path
                // segment.
                String imageUrl = "https://www.appserver.example/images".concat("/quotes/hindi/").concat(quotes.get(position).getImageUrl());
                requestBuilder = com.bumptech.glide.Glide.with(activity).load(imageUrl).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).placeholder(placeholder);

                requestBuilder.addListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        quoteViewHolder.viewsText.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(quoteViewHolder.authorImage);
            }
            // The text is set right away but stays invisible until the image-ready callback shows
            // it.
            quoteViewHolder.viewsText.setText(quotes.get(position).getViews());
            // position is captured at bind time, so a click reads whatever entry sits at that
            // index in the list when it is tapped.
            quoteViewHolder.frame.setOnClickListener(v -> openQuote(position, v));
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Only quote rows with an empty payload list are forwarded to the base implementation, which
     * calls the two-argument bind; other holders and payload-carrying updates return without
     * rebinding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {

        if (holder instanceof QuoteViewHolder && payloads.isEmpty()) {

            super.onBindViewHolder(holder, position, payloads);

        }
    }

    /**
     * Passes the selected quote to QuoteDetails through the "sp_id" and "sp_name" preferences
     * instead of intent extras; "sp_name" is also what RelatedTagsViewHolder sends as its
     * category. apply updates the in-memory preferences at once, so the values are readable when
     * the next screen starts.
     */
    private void openQuote(int position, View v) {

        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + quotes.get(position).getQuoteId())
                .apply();

        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + quotes.get(position).getAuthorName())
                .apply();

        final Intent intent = new Intent(activity, QuoteDetails.class);
        // Suppresses the window transition when QuoteDetails opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);

    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    /**
     * The null check comes first because the following checks call getTitle() on the entry; title
     * matches are exact and case-sensitive, and anything else falls through to a quote card.
     */
    @Override
    public int getItemViewType(int position) {

        if (quotes.get(position) == null) {
            return progressType;
        } else if (quotes.get(position).getTitle().equals("adaptiveBannerMediumAd")) {
            return 2;
        } else if (quotes.get(position).getTitle().equals("adaptiveBannerSmallAd")) {
            return 3;
        } else if (quotes.get(position).getTitle().equals("relatedAuthors")) {
            return relatedAuthorsType;
        } else if (quotes.get(position).getTitle().equals("relatedTags")) {
            return relatedTagsType;
        }
        return quoteType;
    }

    /**
     * The listener's onFinished is what the scroll logic calls to request the next page.
     */
    void setLoadMoreListener(FinishListener finishListener) {
        loadMoreListener = finishListener;
    }

    /**
     * Has to be called once each page has been handled, or no further load-more calls will happen.
     */
    void resetLoading() {
        loading = false;
    }

    /**
     * Looks up the quote card's views once per holder, so binds don't repeat findViewById calls.
     */
    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        SquareImageView authorImage;
        TextView titleText, authorText, viewsText;
        FrameLayout frame;

        public QuoteViewHolder(View itemView) {
            super(itemView);

            frame = itemView.findViewById(R.id.frameLayout);
            authorImage = itemView.findViewById(R.id.squareImageViewAuthor);
            titleText = itemView.findViewById(R.id.textViewTitle);
            authorText = itemView.findViewById(R.id.textViewAuthor);
            viewsText = itemView.findViewById(R.id.textViewViews);

        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;

        ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Each new holder builds its own nested tag list and at once posts a request for related tags;
     * Volley delivers the response on the main thread, where parseTags appends to this holder's
     * list.
     */
    static class RelatedTagsViewHolder extends RecyclerView.ViewHolder {

        private final TagAdapter2 adapter;
        /**
         * Shared by reference with TagAdapter2, so items added in parseTags appear after each
         * notifyItemInserted.
         */
        private final ArrayList tags = new ArrayList();

        RelatedTagsViewHolder(View itemView, Activity activity) {
            super(itemView);

            RecyclerView recyclerView = itemView.findViewById(R.id.recyclerViewRelated);
            adapter = new TagAdapter2(activity, tags);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adapter);
            // Turned off so this inner list does not take part in nested scrolling with the parent
            // list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);

            // A new request queue is created for every holder, and the category sent is the
            // "sp_name" value at the moment the holder is created, so rows created earlier keep
            // results for the older value.
            com.android.volley.toolbox.Volley.newRequestQueue(activity).add(new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.appserver.example/fetchdata", response -> parseTags(response),
                    RelatedTagsViewHolder::logError) {
                @Override
                public Map getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return params;
                }

                @Override
                protected Map getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", "selectTagsRelated");
                    params.put("category", "" + MyUtility.getPrefs(activity).getString("sp_name", ""));
                    params.put("next", "0");
                    params.put("limit", "10");
                    return params;
                }
            });
        }

        /**
         * Does nothing with the error, so a failed request leaves the row's list empty.
         */
        private static void logError(com.android.volley.VolleyError volleyError) {
        }

        /**
         * Expects an object whose "jsonResult" array holds objects with "id" and "category"; a
         * malformed entry throws JSONException and ends the loop, keeping the tags already added.
         */
        private void parseTags(String result) {
            try {
                JSONArray jsonArray = new JSONObject(result).getJSONArray("jsonResult");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    MediaItem feedItem = new MediaItem();
                    feedItem.setTagId(jsonObject.getString("id"));
                    feedItem.setTagName(jsonObject.getString("category"));
                    tags.add(feedItem);
                    adapter.notifyItemInserted((tags.size() - 1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same structure as the tags holder, but it queries related authors using the stored
     * "sp_author_description" value and fills an AuthorAdapter2.
     */
    static class RelatedAuthorsViewHolder extends RecyclerView.ViewHolder {

        private final com.obvalix.statusdownloader.AuthorAdapter2 adapter;
        private final ArrayList authors = new ArrayList();

        RelatedAuthorsViewHolder(View itemView, Activity activity) {
            super(itemView);

            RecyclerView recyclerView = itemView.findViewById(R.id.recyclerViewRelated);
            adapter = new AuthorAdapter2(activity, authors);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adapter);
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);

            com.android.volley.toolbox.Volley.newRequestQueue(activity).add(new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, "https://www.appserver.example/fetchdata", response -> parseAuthors(response),
                    RelatedAuthorsViewHolder::logError) {
                @Override
                public Map getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return params;
                }

                @Override
                protected Map getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", "selectAuthorsRelated");
                    params.put("author_description", "" + MyUtility.getPrefs(activity).getString("sp_author_description", ""));
                    params.put("next", "0");
                    params.put("limit", "10");
                    return params;
                }
            });
        }

        private static void logError(com.android.volley.VolleyError volleyError) {
        }

        /**
         * Each array entry needs "id", "author_name", "description" and "image"; a missing key
         * throws JSONException, ending the loop with earlier authors kept.
         */
        private void parseAuthors(String result) {
            try {
                JSONArray jsonArray = new JSONObject(result).getJSONArray("jsonResult");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    MediaItem feedItem = new MediaItem();
                    feedItem.setAuthorId(jsonObject.getString("id"));
                    feedItem.setAuthorName(jsonObject.getString("author_name"));
                    feedItem.setDescription(jsonObject.getString("description"));
                    feedItem.setImageUrl(jsonObject.getString("image"));
                    authors.add(feedItem);
                    adapter.notifyItemInserted((authors.size() - 1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-static so it can use the adapter's activity to create the AdView; the banner is
     * requested once, when the holder is created, not on each bind.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(View view, String type) {
            super(view);

            final AdView admobView = new AdView(activity);
            FrameLayout ad_view_container = view.findViewById(R.id.ad_view_container);

            // Any type other than "Medium" is loaded as a small banner.
            if (type.equals("Medium")) {
                MyUtility.loadBannerAd(activity, ad_view_container, admobView, "Medium");
            } else
                MyUtility.loadBannerAd(activity, ad_view_container, admobView, "Small");
        }
    }
}
