/*
 * Binds MediaItem videos to grid cells and keeps a multi-selection keyed by adapter position. The
 * selection lives in a SparseBooleanArray that holds only true entries, so its size is the
 * selected count. setSelected and toggleSelection change it and redraw the cell, which then shows
 * a check mark and a dimmed thumbnail. fragmentName picks between two screens: in the downloads
 * row cells get a computed width and the tenth cell becomes a "more" label, and in the video
 * screen a removal updates the tab count. replaceItems diffs in a new list, and timestamp-only
 * changes are bound through the payload overload.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VideoAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final String fragmentName;
    /**
     * This list object is shared with the caller; removeItem and replaceItems change it in place
     * and never replace the reference.
     */
    private final ArrayList items;
    private final AutoFitRecyclerView recyclerView;
    private final NestedScrollView emptyView;
    private SparseBooleanArray selectedItems;
    private Parcelable savedLayoutState;

    VideoAdapter(Activity activity, String fragmentName, ArrayList items, AutoFitRecyclerView recyclerView,
                 NestedScrollView emptyView) {
        this.activity = activity;
        this.fragmentName = fragmentName;
        this.items = items;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Stores only true values and deletes the key otherwise, which keeps getSelectedCount equal to
     * the number of selected positions.
     */
    private void setSelected(int position, boolean isSelected) {
        if (isSelected)
            selectedItems.put(position, true);
        else
            selectedItems.delete(position);

        notifyItemChanged(position);
    }

    /**
     * Flips the selection mark at the position before removing the item, so a selected item leaves
     * the selection. The empty view appears when the last item goes.
     */
    void removeItem(int position) {
        toggleSelection(position);
        items.remove(position);
        notifyItemRemoved(position);
        emptyView.setVisibility((items.size() == 0) ? View.VISIBLE : View.GONE);
        if (fragmentName.equals("VideoFragment")) {
            ((Status) Status.getInstance().get()).updateTabCount("Video", items.size());
        }
    }

    int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array. clearSelection swaps in a new one, so a reference taken earlier
     * keeps its old contents.
     */
    SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * The diff is computed and dispatched while this.items still holds the old content; only then
     * is the new content copied into the same list object.
     */
    void replaceItems(ArrayList items) {
        // Keep the scroll position across the list update
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new StatusDiffCallback(items, this.items));
        diffResult.dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(items);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
    }

    void toggleSelection(int position) {
        setSelected(position, !selectedItems.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_video_items, parent, false);
        if (fragmentName.equals("DownloadsFragment")) {
            // The cell width is the display width split evenly among the computed columns; for
            // example, a width of 1080 over 3 columns gives 360 each.
            int columns = MyUtility.calculateColumnCount(activity, 160);
            view.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / columns;
        }

        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            // Recycled holders keep their old state, so both branches set visibility and alpha
            // explicitly; selected cells are dimmed to 0.7.
            if (!selectedItems.get(position)) {
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.thumbSquare.setAlpha(1.0f);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.thumbSquare.setAlpha(0.7f);
            }

            Glide.with(activity).load(((MediaItem) items.get(position)).getFilePath())
                    .sizeMultiplier(1.0f).dontAnimate().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.thumbSquare);
            viewHolder.agoText.setText(((MediaItem) items.get(position)).getDateText());
            viewHolder.durationText.setText(((MediaItem) items.get(position)).getDuration());

            // In the downloads row the tenth cell shows the "more" label instead of the item details
            if (fragmentName.equals("DownloadsFragment")) {
                // Position 9 is the tenth cell. The else branch restores the normal views in case
                // this holder showed the label before.
                if (position == 9) {
                    viewHolder.durationText.setVisibility(View.GONE);
                    viewHolder.agoText.setVisibility(View.GONE);
                    viewHolder.thumb.setVisibility(View.GONE);
                    viewHolder.moreText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.durationText.setVisibility(View.VISIBLE);
                    viewHolder.agoText.setVisibility(View.VISIBLE);
                    viewHolder.thumb.setVisibility(View.VISIBLE);
                    viewHolder.moreText.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List list) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            if (list.isEmpty())
                super.onBindViewHolder(holder, position, list);
            else {
                Bundle payload = (Bundle) list.get(0);
                Set<String> setOfKeys = payload.keySet();
                Iterator<String> keys = setOfKeys.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("time")) {
                        viewHolder.agoText.setText(((MediaItem) items.get(position)).getDateText());
                    }
                }
            }
        }

    }

    /**
     * Looks up the cell's views once per holder, so binding avoids repeated findViewById calls.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView checkBox;
        ImageView thumb;
        SquareImageView thumbSquare;
        SquareFrameLayout squareFrame;
        TextView agoText;
        TextView durationText;
        TextView moreText;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.imageViewCheckBox);
            thumb = itemView.findViewById(R.id.imageViewThumb);
            thumbSquare = itemView.findViewById(R.id.squareImageView);
            squareFrame = itemView.findViewById(R.id.squareFrameLayout);
            agoText = itemView.findViewById(R.id.textViewAgo);
            durationText = itemView.findViewById(R.id.textViewDuration);
            moreText = itemView.findViewById(R.id.textViewMore);
        }
    }

}
