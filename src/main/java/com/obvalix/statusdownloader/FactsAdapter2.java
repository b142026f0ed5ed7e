/*
 * Binds a list it shares with its owner to a RecyclerView and asks for more data as the user nears
 * the end. The constructor attaches a scroll listener that calls the load-more listener and then
 * sets the loading flag, which stays set until the owner calls resetLoading after appending a
 * page. getItemViewType picks a view type for each entry, onCreateViewHolder inflates the matching
 * layout, and the binding methods fill only fact and progress rows. Tapping a fact stores its id
 * and first tag in preferences and then starts FactDetails.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list shared with the caller, which holds three kinds of rows. A null entry is a
 * progress row, a MediaItem titled "adaptiveBannerCustomAd" is a banner, and anything else is a
 * fact card.
 */
public class FactsAdapter2 extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * The very list object the caller passed in, so the caller must send its own notify calls
     * after it adds or removes entries.
     */
    private final ArrayList items;
    private final int TYPE_ITEM = 0;
    private final int TYPE_PROGRESS = 1;
    /**
     * Set when load-more fires, and stays set until resetLoading clears it, so only one page is
     * requested at a time.
     */
    private boolean loading;
    private FinishListener loadMoreListener;
    private int lastVisibleItem, totalItemCount;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private final int visibleThreshold = 5;

    /**
     * An inner class rather than a static one because it needs the adapter's activity. The banner
     * is requested once, when the holder is created, and is not requested again on bind.
     */
    class FactAdViewHolder extends RecyclerView.ViewHolder {
        FactAdViewHolder(View itemView) {
            super(itemView);
            AdView adView = new AdView(activity);
            FrameLayout adContainerView = itemView.findViewById(R.id.ad_view_container);
            MyUtility.loadBannerAd(activity, adContainerView, adView, "Custom");
        }
    }

    static class FactProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;
        FactProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    static class FactViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        ImageView image;
        TextView title, author, date;

        FactViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.frameLayout);
            image = view.findViewById(R.id.imageViewQuote);
            title = view.findViewById(R.id.textViewTitle);
            author = view.findViewById(R.id.textViewAuthor);
            date = view.findViewById(R.id.textViewDate);
        }
    }

    /**
     * The scroll listener is attached only when the RecyclerView already has a
     * LinearLayoutManager. With no layout manager, or with a different kind, load-more never
     * fires, so the layout manager must be set before this constructor runs.
     */
    FactsAdapter2(Activity activity , ArrayList items , RecyclerView recyclerView) {
        this.activity = activity;
        this.items = items;
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (dy > 0) {
                        //When RecyclerView is scroll up, dy>0 (dy<0 is scroll down)
                        totalItemCount = layoutManager.getItemCount();
                        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        // Worked example: with 25 rows and a last visible position of 20, 25 <= 20
                        // + 5 holds, so a load is triggered. At position 19 the test fails (25 >
                        // 24).
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if(loadMoreListener != null)
                                loadMoreListener.onFinished();
                            // loading is set even when no listener is registered, so resetLoading
                            // is still needed before the next trigger.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * The id and the tag name go into shared preferences rather than intent extras. The intent
     * carries only the no-animation flag.
     */
    private void openDetails(int position , View view ) {
        MyUtility.getPrefs(activity).edit().putString("sp_id" , "" + ((MediaItem) items.get(position)).getFactId()).apply();
        String tags = ((MediaItem) items.get(position)).getTags();
        // For a non-null string, split always returns at least one element, so tagName is the text
        // before the first comma. A tags string with no comma gives the whole string, and an empty
        // one gives "".
        String[] tagsSplit = tags.split(",");

        String tagName = "";
        if(tagsSplit.length > 0)
            tagName = tagName + tagsSplit[0];

        MyUtility.getPrefs(activity).edit().putString("sp_name" , "" + tagName).apply();
        Intent intent = new Intent(activity, FactDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    void setOnLoadMoreListener(FinishListener listener) {
        this.loadMoreListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // The value 2 matches the banner type that getItemViewType returns. Any other value falls
        // through to the null return.
        switch (viewType) {
            case TYPE_ITEM:
                view = layoutInflater.inflate(R.layout.rv_notification_items , parent , false);
                return new FactViewHolder(view);
            case TYPE_PROGRESS:
                view = layoutInflater.inflate(R.layout.data_progressbar , parent , false);
                return new FactProgressViewHolder(view);
            case 2:
                view = layoutInflater.inflate(R.layout.ad_adaptive_banner , parent , false);
                return new FactAdViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Banner holders have nothing to bind here, because their ad is loaded in the holder
        // constructor.
        if(holder instanceof FactViewHolder) {
            FactViewHolder mHolder = (FactViewHolder) holder;
            SharedPreferences sp = MyUtility.getPrefs(activity);
            // "0" selects the base image folder and the title. Any other value, including an unset
            // preference, selects the hindi folder and shows getTitleHindi() as the title.
            if(sp.getString("sp_language" , "").equals("0")) {
                Glide.with(activity)
                        .load("https://www.appserver.example/images" + "/facts/" + ((MediaItem) items.get(position)).getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .into(mHolder.image);
                mHolder.title.setText(((MediaItem) items.get(position)).getTitle());
            }
            else {
                Glide.with(activity)
                        .load("https://www.appserver.example/images" + "/facts/hindi/" + ((MediaItem) items.get(position)).getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .into(mHolder.image);
                mHolder.title.setText(((MediaItem) items.get(position)).getTitleHindi());
            }
            // Facts carry no author, so the field is blanked on every bind.
            mHolder.author.setText("");
            mHolder.date.setText(((MediaItem) items.get(position)).getDateText());
            // The click listener captures the position passed to this bind, not a position looked
            // up at click time.
            mHolder.container.setOnClickListener(view -> openDetails(position, view));
        }
        else if(holder instanceof FactProgressViewHolder) {
            FactProgressViewHolder progressViewHolder = (FactProgressViewHolder) holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * RecyclerView calls this overload. It forwards to the two-argument method through super only
     * for a fact row with no payloads. Progress and banner rows, and any payload update, get no
     * bind from here.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, List payloads) {
        if(holder instanceof FactViewHolder && payloads.isEmpty())
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        // The null test must come first, so that getTitle is never called on a progress
        // placeholder.
        return items.get(position) == null ? TYPE_PROGRESS : ((MediaItem) items.get(position)).getTitle().equals("adaptiveBannerCustomAd") ? 2 : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The owner calls this after appending a page, so that the scroll listener can trigger the
     * next one.
     */
    void resetLoading() {
        loading = false;
    }
}
