/*
 * Shows a list of MediaItem entries as fixed-width image cards with titles, and a null entry shows
 * as a loading row with an indeterminate progress bar. When the RecyclerView uses a
 * LinearLayoutManager, the constructor adds a scroll listener. That listener calls the
 * FinishListener once the user scrolls down near the end and then sets isLoading. No further call
 * happens until the owner calls resetLoading. Card clicks go to a handler with an empty body.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter {
    final private Activity activity;
    final private ArrayList items;
    /**
     * Load more fires when the last visible position is within five rows of the end: with 40
     * items, position 35 triggers (40 <= 40) but 34 does not (40 > 39).
     */
    final private int loadThreshold = 5;
    final private int viewTypeItem = 0;
    final private int viewTypeProgress = 1;
    private int totalItems;
    private int lastVisiblePosition;
    /**
     * Blocks repeated load-more calls; it is set after each trigger and cleared only by
     * resetLoading.
     */
    private boolean isLoading;
    private FinishListener loadMoreListener;

    static private void onItemClick(View v) {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Images load with a cross-fade over a dark gray placeholder, so a cell shows a
            // neutral color until its image arrives.
            com.bumptech.glide.Glide.with(activity).load(((MediaItem) items.get(position)).getImageUrl())
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                    .into(itemViewHolder.imageView);
            itemViewHolder.titleView.setText(((MediaItem) items.get(position)).getTitle());
            itemViewHolder.cardView.setOnClickListener(ImageListAdapter::onItemClick);
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (holder instanceof ItemViewHolder) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

    ImageListAdapter(Activity activity, ArrayList items, RecyclerView rv) {
        this.activity = activity;
        this.items = items;
        // GridLayoutManager extends LinearLayoutManager, so grids also get the listener; the
        // layout manager must already be set when this adapter is built.
        if (rv.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls are checked.
                    if (dy > 0) {
                        totalItems = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (!isLoading && totalItems <= lastVisiblePosition + loadThreshold) {
                            // isLoading is set even when no listener is registered, so a listener
                            // added later needs resetLoading before it can fire.
                            if (loadMoreListener != null) loadMoreListener.onFinished();
                            isLoading = true;
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry in items selects the progress row; every other entry is bound as a
        // MediaItem.
        if (items.get(position) == null) return viewTypeProgress;
        return viewTypeItem;
    }

    /**
     * Must be called after each load so the next scroll near the end can trigger again.
     */
    void resetLoading() {
        isLoading = false;
    }

    void setOnLoadMoreListener(FinishListener listener) {
        this.loadMoreListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View itemView;
        switch (viewType) {
            case viewTypeItem:
                itemView = inflater.inflate(R.layout.rv_book_items, parent, false);
                // Each cell's width is the display width divided by the cell count that
                // calculateColumnCount returns for 120.
                int size = 120;
                int gridSize = MyUtility.calculateColumnCount(activity, size);
                int width = MyUtility.getSystemDisplayWidth();
                itemView.getLayoutParams().width = width / gridSize;
                return new ItemViewHolder(itemView);
            case viewTypeProgress:
                itemView = inflater.inflate(R.layout.data_progressbar, parent, false);
                return new ProgressViewHolder(itemView);
        }
        // Reached only for view types other than the two that getItemViewType returns.
        return null;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        SquareImageView imageView;
        TextView titleView;

        ItemViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardView);
            imageView = itemView.findViewById(R.id.squareImageView);
            titleView = itemView.findViewById(R.id.textViewTitle);
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;

        ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }
}
