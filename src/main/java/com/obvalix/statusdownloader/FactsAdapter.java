/*
 * Adapts a list of MediaItem facts into a RecyclerView that mixes five row kinds, chosen per item:
 * a null item is a progress row, titles "adaptiveBannerMediumAd" and "adaptiveBannerSmallAd" are
 * banner ad rows, "relatedTags" is a nested list of related tags fetched from the server, and
 * anything else is a fact image card. The constructor watches downward scrolling and calls the
 * load-more listener once the end is near; the loading flag then blocks further calls until the
 * owner calls resetLoading. Tapping a fact stores its id and first tag in preferences and opens
 * FactDetails, and a related row reads that stored tag ("sp_name") as its category when it is
 * created.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdView;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FactsAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    private final ArrayList items;
    /**
     * Rows of slack before the end; with 40 rows and the last visible at position 35, 40 <= 35 + 5
     * triggers a load.
     */
    private final int visibleThreshold = 5;
    /**
     * Refreshed only on downward scrolls, just before the threshold check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is triggered until resetLoading; while true, scrolling never
     * calls the listener again.
     */
    private boolean loading;
    private FinishListener loadMoreListener;
    private final int typeFact = 0;
    private final int typeProgress = 1;
    /**
     * View types 2 and 3 are used as plain literals for the medium and small ad rows.
     */
    private final int typeRelated = 4;

    FactsAdapter(Activity activity, ArrayList items, RecyclerView recyclerView) {
        this.activity = activity;
        this.items = items;
        // The layout manager must be set before this adapter is built; without a
        // LinearLayoutManager (GridLayoutManager counts, being a subclass) no scroll listener is
        // added and load-more never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Upward scrolls and layout passes with dy of 0 never trigger loading.
                    if (dy > 0) {
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (loadMoreListener != null) {
                                loadMoreListener.onFinished();
                            }
                            // Set even when no listener is registered, so a listener added later
                            // is not called until resetLoading.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checks null first, then the title markers in order; every non-null item therefore needs
        // a non-null title, and any other title becomes a fact row.
        return (items.get(position) == null) ? typeProgress : (((MediaItem) items.get(position)).getTitle().equals("adaptiveBannerMediumAd") ? 2 : (((MediaItem) items.get(position)).getTitle().equals("adaptiveBannerSmallAd") ? 3 : (((MediaItem) items.get(position)).getTitle().equals("relatedTags") ? typeRelated : typeFact)));
    }

    static class FactViewHolder extends RecyclerView.ViewHolder {
        SquareImageView image;

        FrameLayout frame;
        TextView views;

        FactViewHolder(View view) {
            super(view);
            this.frame = view.findViewById(R.id.frameLayout);
            this.image = view.findViewById(R.id.squareImageView);
            this.views = view.findViewById(R.id.textViewViews);
        }
    }

    /**
     * Inner rather than static so it can use the adapter's activity; the banner is created and
     * loaded once per holder here, and binding never touches it again.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View view, String size) {
            super(view);

            AdView adView = new AdView(activity);
            FrameLayout adFrame = view.findViewById(R.id.ad_view_container);
            // Any size string other than "Medium" loads the small banner.
            if (size.equals("Medium")) {
                MyUtility.loadBannerAd(activity, adFrame, adView, "Medium");
            } else {
                MyUtility.loadBannerAd(activity, adFrame, adView, "Small");
            }
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;

        ProgressViewHolder(View view) {
            super(view);
            this.progressBar = view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Keeps its own tag list and adapter; the request is sent when the holder is created, not on
     * each bind, so a recycled holder keeps the tags it first loaded.
     */
    static class RelatedViewHolder extends RecyclerView.ViewHolder {
        private final TagAdapter tagAdapter;
        private final ArrayList items = new ArrayList<>();

        RelatedViewHolder(View view, Activity activity) {
            super(view);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerViewRelated);
            this.tagAdapter = new TagAdapter(activity, this.items);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(this.tagAdapter);
            // Lets the outer list handle scrolling instead of the nested tag list.
            ViewCompat.setNestedScrollingEnabled(recyclerView, false);

            // Errors are ignored, so a failed request leaves the row with an empty tag list.
            Volley.newRequestQueue(activity).add(new StringRequest(Request.Method.POST, "https://www.media-host.example/fetchdata", response -> parseRelated(response), error -> {
            }) {
                @Override
                protected Map getParams() {
                    Map params = new HashMap();
                    params.put("type", "selectFactTagsRelated");
                    // Uses the tag stored by openFact, read at holder creation; an unset
                    // preference sends an empty category.
                    params.put("category", "" + MyUtility.getPrefs(activity).getString("sp_name", ""));
                    params.put("next", "0");
                    // Always the first 10 related tags; this row does no paging.
                    params.put("limit", "10");
                    return params;
                }

                @Override
                public Map getHeaders() {
                    Map headers = new HashMap();
                    headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    return headers;
                }
            });
        }

        /**
         * "id" is stored through setTagId and "category" through setTagName. A parse error stops
         * the loop, and items added so far stay.
         */
        private void parseRelated(String response) {
            try {
                JSONObject jsonObj = new JSONObject(response);
                JSONArray jsonArray = jsonObj.getJSONArray("jsonResult");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setTagId(obj.getString("id"));
                    item.setTagName(obj.getString("category"));
                    items.add(item);
                    tagAdapter.notifyItemInserted(items.size() - 1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Any view type not listed falls through to return null.
        switch (viewType) {
            case typeFact:
                View factView = inflater.inflate(R.layout.rv_fact_items, parent, false);
                // Each fact row is forced to half the display height, whatever the layout file
                // sets.
                factView.getLayoutParams().height = MyUtility.getSystemDisplayHeight() / 2;
                return new FactViewHolder(factView);
            case typeProgress:
                View progressView = inflater.inflate(R.layout.data_progressbar, parent, false);
                return new ProgressViewHolder(progressView);
            case 2: {
                View adView = inflater.inflate(R.layout.ad_adaptive_banner, parent, false);
                return new AdViewHolder(adView, "Medium");
            }
            case 3: {
                View adView = inflater.inflate(R.layout.ad_adaptive_banner, parent, false);
                return new AdViewHolder(adView, "Small");
            }
            case typeRelated:
                View v = inflater.inflate(R.layout.related, parent, false);
                return new RelatedViewHolder(v, activity);
        }
        return null;
    }

    //use the 2nd onBindViewHolder by calling super() if user doesn't need payload. T^T
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only fact and progress rows need binding; ad and related rows do all their work in their
        // constructors.
        if (holder instanceof FactViewHolder) {
            final FactViewHolder factViewHolder = (FactViewHolder) holder;

            RequestListener requestListener = new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // The view count label is made visible only after Glide delivers the image;
                    // after a failure it keeps whatever visibility it already had. Returning false
                    // in both callbacks lets Glide carry on with its default handling.
                    factViewHolder.views.setVisibility(View.VISIBLE);
                    return false;
                }
            };

            // A stored language of exactly "0" loads from the facts folder; any other value,
            // including the empty default, loads from the Hindi subfolder.
            if (MyUtility.getPrefs(activity).getString("sp_language", "").equals("0")) {
                Glide.with(activity).load("https://www.media-host.example/images".concat("/facts/").concat(((MediaItem) items.get(position)).getImageUrl())).transition(DrawableTransitionOptions.withCrossFade()).placeholder(new ColorDrawable(Color.rgb(64, 64, 64))).addListener(requestListener).into(factViewHolder.image);
            } else {
                Glide.with(activity).load("https://www.media-host.example/images".concat("/facts/hindi/").concat(((MediaItem) items.get(position)).getImageUrl())).transition(DrawableTransitionOptions.withCrossFade()).placeholder(new ColorDrawable(Color.rgb(64, 64, 64))).addListener(requestListener).into(factViewHolder.image);
            }
            factViewHolder.views.setText(((MediaItem) items.get(position)).getViews());
            // The click handler captures the position at bind time.
            factViewHolder.frame.setOnClickListener(v -> openFact(position, v));
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // RecyclerView calls this three-argument form, so only fact rows with no payloads reach
        // the two-argument method through super; other rows, and fact rows bound with payloads,
        // are left as they are.
        if (holder instanceof FactViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Both preference writes use apply, which updates the in-memory preferences at once, so
     * FactDetails and later related rows read the new id and tag.
     */
    private void openFact(int position, View view) {
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getFactId()).apply();
        String[] tags = ((MediaItem) items.get(position)).getTags().split(",");
        String firstTag = "";
        // Needed because split can return an empty array: ",".split(",") has length 0, while
        // "".split(",") gives one empty string and "art,science" gives "art" as the first tag.
        if (tags.length > 0) {
            firstTag = firstTag + tags[0];
        }
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + firstTag).apply();
        Intent intent = new Intent(activity, FactDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called by the owning screen; the listener runs on the scroll callback when the end comes
     * within visibleThreshold rows.
     */
    void setLoadMoreListener(FinishListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * The owner must call this after each page arrives, or no further load-more calls happen.
     */
    void resetLoading() {
        loading = false;
    }
}
