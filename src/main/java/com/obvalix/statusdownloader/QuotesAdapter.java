/*
 * Binds a list it shares with its owner to a RecyclerView of quote cards. A null entry is a
 * progress row, a MediaItem titled adaptiveBannerCustomAd is a banner ad, and anything else is a
 * quote. A scroll listener attached in the constructor calls the load-more listener near the end
 * of the list, then blocks further calls until the owner invokes resetLoading after appending a
 * page. Binding fills quote and progress rows only, and a tap stores the quote id and author name
 * in preferences before opening QuoteDetails.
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
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class QuotesAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    /**
     * Kept by reference, not copied. The owner mutates it and sends its own notify calls.
     */
    private final ArrayList items;
    private final int TYPE_ITEM = 0;
    private final int TYPE_PROGRESS = 1;
    /**
     * Set when load-more fires. Only resetLoading clears it, which limits requests to one page at
     * a time.
     */
    private boolean loading;
    private FinishListener loadMoreListener;
    private int lastVisibleItem, totalItemCount;
    /**
     * The number of rows from the end at which the next page is asked for.
     */
    private final int visibleThreshold = 5;

    /**
     * Non-static so that it can reach the adapter's activity. The banner is requested once, when
     * the holder is created, not on each bind.
     */
    class QuoteAdViewHolder extends RecyclerView.ViewHolder {
        QuoteAdViewHolder(View itemView) {
            super(itemView);
            AdView adView = new AdView(activity);
            FrameLayout adContainerView = itemView.findViewById(R.id.ad_view_container);
            MyUtility.loadBannerAd(activity, adContainerView, adView, "Custom");
        }
    }

    static class QuoteProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;
        QuoteProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        ImageView image;
        TextView title, author, date;

        QuoteViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.frameLayout);
            image = view.findViewById(R.id.imageViewQuote);
            title = view.findViewById(R.id.textViewTitle);
            author = view.findViewById(R.id.textViewAuthor);
            date = view.findViewById(R.id.textViewDate);
        }
    }

    /**
     * The RecyclerView must already have a LinearLayoutManager. Otherwise no scroll listener is
     * added and load-more never fires.
     */
    QuotesAdapter(Activity activity , ArrayList items, RecyclerView recyclerView){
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
                        // Worked example: 40 rows with a last visible position of 35 gives 40 <=
                        // 40, so a load is triggered. At position 34, 40 > 39 and nothing happens.
                        if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if(loadMoreListener != null)
                                loadMoreListener.onFinished();
                            // Set even when no listener is registered, so resetLoading is still
                            // needed before the next trigger.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * The quote id and author name are passed through shared preferences. The intent itself
     * carries only the no-animation flag.
     */
    private void openDetails(int position , View view ) {
        MyUtility.getPrefs(activity).edit().putString("sp_id" , "" + ((MediaItem) items.get(position)).getQuoteId()).apply();

        // The "" + concatenation turns a null author name into the text "null" rather than
        // throwing.
        MyUtility.getPrefs(activity).edit().putString("sp_name" , "" + ((MediaItem) items.get(position)).getAuthorName()).apply();
        Intent intent = new Intent(activity, QuoteDetails.class);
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
        // Value 2 is the banner type from getItemViewType. Any other type returns null.
        switch (viewType) {
            case TYPE_ITEM:
                view = layoutInflater.inflate(R.layout.rv_notification_items , parent , false);
                return new QuoteViewHolder(view);
            case TYPE_PROGRESS:
                view = layoutInflater.inflate(R.layout.data_progressbar , parent , false);
                return new QuoteProgressViewHolder(view);
            case 2:
                view = layoutInflater.inflate(R.layout.ad_adaptive_banner , parent , false);
                return new QuoteAdViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Banner rows are not bound here, because their ad was already requested in the holder
        // constructor.
        if(holder instanceof QuoteViewHolder){
            QuoteViewHolder mHolder = (QuoteViewHolder) holder;
            SharedPreferences sp = MyUtility.getPrefs(activity);
            // Language "0" uses the base quotes folder and the title. Every other value, unset
            // included, uses the hindi folder and getTitleHindi() as the title.
            if(sp.getString("sp_language" , "").equals("0")) {
                Glide.with(activity)
                        .load("https://www.appserver.example/images" + "/quotes/" + ((MediaItem) items.get(position)).getImageUrl())
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .into(mHolder.image);
                mHolder.title.setText(((MediaItem) items.get(position)).getTitle());
            }
            else {
                Glide.with(activity)
                        .load("https://www.appserver.example/images" + "/quotes/hindi/" + ((MediaItem) items.get(position)).getImageUrl())
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .into(mHolder.image);
                mHolder.title.setText(((MediaItem) items.get(position)).getTitleHindi());
            }
            // Unlike the image and title, the author line is the same for every language setting.
            mHolder.author.setText(((MediaItem) items.get(position)).getAuthorName());
            mHolder.date.setText(((MediaItem) items.get(position)).getDateText());
            // The listener captures the position given to this bind, and openDetails reads the
            // list at that index when tapped.
            mHolder.container.setOnClickListener(view -> openDetails(position, view));
        }
        else if(holder instanceof QuoteProgressViewHolder) {
            QuoteProgressViewHolder progressViewHolder = (QuoteProgressViewHolder) holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * RecyclerView calls this overload. Only a quote row with no payloads reaches the two-argument
     * method through super. Progress rows, banner rows and payload updates get no bind from here.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, List payloads) {
        if(holder instanceof QuoteViewHolder && payloads.isEmpty())
            super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        // The null test comes first, so that getTitle is never called on a progress placeholder.
        return items.get(position) == null ? TYPE_PROGRESS : ((MediaItem) items.get(position)).getTitle().equals("adaptiveBannerCustomAd") ? 2 : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Called by the owner once new rows are appended, so that scrolling can request the following
     * page.
     */
    void resetLoading() {
        loading = false;
    }
}
