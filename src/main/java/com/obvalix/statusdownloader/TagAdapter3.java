/*
 * Shows tags in a paged list whose last row can be a progress spinner, and starts TopicsQuotes
 * when a tag is tapped. A null entry in the shared tags list is drawn as the spinner row; any
 * other entry is a MediaItem whose tag name fills a card. If the list uses a LinearLayoutManager,
 * a scroll listener added in the constructor calls the load-more listener once the user scrolls
 * down near the end. It then makes no further calls until the owner calls resetLoading. A tapped
 * tag's name reaches TopicsQuotes through shared preferences under "sp_name".
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

@SuppressLint("NotifyDataSetChanged")
public class TagAdapter3 extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * This is the owner's list, not a copy. Null entries in it mean progress rows.
     */
    private final ArrayList tags;

    /**
     * When no more than this many rows remain below the last visible row, the next page is
     * requested.
     */
    private final int loadThreshold = 5;
    /**
     * These fields are final with constant initializers, which makes them constant variables that
     * can serve as case labels in onCreateViewHolder.
     */
    private final int typeTag = 0;
    private final int typeProgress = 1;

    /**
     * True from a load-more request until resetLoading. It stops the listener from firing again on
     * every scroll event in between.
     */
    private boolean loading;
    private int totalItems;
    private int lastVisible;
    private FinishListener loadMoreListener;

    TagAdapter3(Activity activity, ArrayList dataList, RecyclerView recyclerView) {
        this.activity = activity;
        this.tags = dataList;

        // The layout manager is read only once, here, so it must be set on the RecyclerView before
        // this adapter is built. Without it no scroll listener is added. A GridLayoutManager also
        // passes this check because it extends LinearLayoutManager.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolling is considered.
                    if (dy > 0) {
                        totalItems = layoutManager.getItemCount();
                        lastVisible = layoutManager.findLastVisibleItemPosition();
                        //request more items when nothing is loading and the end of the list is near
                        if (!loading && totalItems <= (lastVisible + loadThreshold)) {
                            if (loadMoreListener != null) loadMoreListener.onFinished();
                            loading = true;
                        }
                    }

                }
            });
        }

    }

    /**
     * The tag text, stored in the tagName field, is saved under "sp_name" before TopicsQuotes
     * starts. The concatenation turns a null into "null".
     */
    private void openTag(int position, View view){
        MyUtility.getPrefs(activity).edit()
                .putString("sp_name", ((MediaItem) tags.get(position)).getTagName()+"")
                .apply();
        Intent intent = new Intent(activity, TopicsQuotes.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry selects the spinner row.
        return (tags.get(position) == null) ? typeProgress : typeTag;
    }

    /**
     * The owner calls this after each page is handled. Until then, no further load-more requests
     * are made.
     */
    void  resetLoading() {
        loading = false;
    }

    void setLoadMoreListener(FinishListener listener) {
        this.loadMoreListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (viewType) {
            case typeTag: {

                view = inflater.inflate(R.layout.rv_tag_items, parent, false);
                // For example, if calculateColumnCount(activity, 120) returns 3 on a 1080-pixel
                // display, each tag cell is 360 pixels wide.
                int cellSize = 120;
                int screenWidth = MyUtility.getSystemDisplayWidth();
                int calculatedWidth = screenWidth / MyUtility.calculateColumnCount(activity, cellSize);
                view.getLayoutParams().width = calculatedWidth;
                return new TagViewHolder(view);
            }
            case typeProgress: {
                view = inflater.inflate(R.layout.data_progressbar, parent, false);
                return new ProgressViewHolder(view);
            }
        }

        // Not reached in practice, since getItemViewType returns only the two types handled above.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TagViewHolder){
            TagViewHolder h = (TagViewHolder) holder;
            h.tagName.setText(((MediaItem) tags.get(position)).getTagName());

            // The position is fixed when the row is bound, and openTag reads the tag at that index
            // when the card is tapped.
            h.card.setOnClickListener(view -> openTag(position, view));
        } else if(holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    // use payloads to Avoid rebinding the view when the data doesn't change
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // Only tag rows without payloads are passed on to the two-argument bind through super.
        if (holder instanceof TagViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {

        TextView tagName;
        SquareImageView tagImage;
        CardView card;

        TagViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardView);
            tagImage = itemView.findViewById(R.id.squareImageView);
            tagName = itemView.findViewById(R.id.textViewTag);
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar;

        ProgressViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }
    }


}
