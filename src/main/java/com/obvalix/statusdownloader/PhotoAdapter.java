/*
 * Shows media files from a list shared with its owner as grid tiles, and tracks which positions
 * are selected. toggleSelection flips an entry in a SparseBooleanArray keyed by position and
 * rebinds that row, and onBindViewHolder dims selected tiles and shows their check mark.
 * removeItem clears the row's selection, deletes the row and updates the empty view, plus the
 * photo tab count when source is PhotoFragment. updateItems replaces the list contents through
 * DiffUtil while keeping the scroll position. The source string also switches on fixed tile widths
 * and the tenth-tile label for DownloadsFragment.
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
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {
    /**
     * Holds the layout manager's state between the save and the restore in updateItems.
     */
    private Parcelable savedLayoutState;
    /**
     * Holds only selected positions, each mapped to true. Deselecting deletes the key, so size()
     * is the selected count. Keys are positions, so they are not shifted when rows above them are
     * removed.
     */
    private SparseBooleanArray selectedItems;
    private final Activity activity;
    private final RecyclerView recyclerView;
    private final NestedScrollView emptyView;
    /**
     * Compared against "DownloadsFragment" and "PhotoFragment" to switch tile sizing, the more
     * label and the tab count update.
     */
    private final String source;
    private final ArrayList items;

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        SquareImageView squareImage;
        ImageView checkBox;
        SquareFrameLayout squareFrame;
        TextView ago, more;

        PhotoViewHolder(View view) {
            super(view);
            squareImage = view.findViewById(R.id.squareImageView);
            squareFrame = view.findViewById(R.id.squareFrameLayout);
            checkBox = view.findViewById(R.id.imageViewCheckBox);
            ago = view.findViewById(R.id.textViewAgo);
            more = view.findViewById(R.id.textViewMore);
        }
    }

    PhotoAdapter(Activity activity, String source, ArrayList items, RecyclerView recyclerView, NestedScrollView emptyView){
        this.activity = activity;
        this.source = source;
        this.items = items;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        selectedItems = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view;
        view = layoutInflater.inflate(R.layout.rv_photo_items , parent , false);
        // Only DownloadsFragment tiles get a fixed width: display width divided by
        // calculateColumnCount(activity, 160).
        if(source.equals("DownloadsFragment"))
            view.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 160);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder mHolder = (PhotoViewHolder) holder;

            // get returns false for a position with no key, so rows that were never selected show
            // no check mark and full opacity.
            if(!selectedItems.get(position)) {
                mHolder.checkBox.setVisibility(View.GONE);
                mHolder.squareImage.setAlpha((float) 1);
            } else {
                mHolder.checkBox.setVisibility(View.VISIBLE);
                mHolder.squareImage.setAlpha((float) 0.7);
            }

            // Loads straight from the item's file path. dontAnimate is called before the
            // cross-fade transition is set.
            Glide.with(activity)
                    .load(((MediaItem) items.get(position)).getFilePath())
                    .dontAnimate()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(mHolder.squareImage);

        mHolder.ago.setText(((MediaItem) items.get(position)).getDateText());
        if(source.equals("DownloadsFragment")) {
            // The tenth tile shows the "more" label instead of the time
            if (position == 9) {
                mHolder.ago.setVisibility(View.GONE);
                mHolder.more.setVisibility(View.VISIBLE);
            } else {
                mHolder.ago.setVisibility(View.VISIBLE);
                mHolder.more.setVisibility(View.GONE);
            }
        }
    }}

    /**
     * A full bind goes through super to the two-argument method. For a payload bind, only the keys
     * of the first payload Bundle are read: "time" resets just the age text and leaves the image
     * as it is, and other keys do nothing.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, List payloads) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder mHolder = (PhotoViewHolder) holder;
            if (payloads.isEmpty())
                super.onBindViewHolder(holder, position, payloads);
            else {
                for (String key : ((Bundle) payloads.get(0)).keySet())
                    switch (key) {
                        case "time":
                            mHolder.ago.setText(((MediaItem) items.get(position)).getDateText());
                            break;
                    }
            }
        }
    }

    /**
     * toggleSelection runs while position still refers to the row being removed, so a selected row
     * has its key cleared first. Keys of later rows are not shifted.
     */
    void removeItem(int position) {
        toggleSelection(position);
        items.remove(position);
        notifyItemRemoved(position);
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
        if(source.equals("PhotoFragment"))
            ((Status) Status.getInstance().get()).updateTabCount("Photo" , items.size());
    }

    private void setItemSelected(int position, boolean selected) {
        if(selected)
            selectedItems.put(position, true);
        else
            selectedItems.delete(position);
        // Rebinds only this row so that the check mark and opacity follow the new state.
        notifyItemChanged(position);
    }

    void toggleSelection(int position) {
        // A missing key reads as false, so the first toggle on a position selects it.
        boolean temp = selectedItems.get(position);
        setItemSelected(position, !temp);
    }

    int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Returns the live array, not a copy. clearSelection replaces the field, so a reference taken
     * earlier no longer tracks it.
     */
    SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replacing the array and refreshing every row drops all selection marks at once.
     */
    void clearSelection() {
        selectedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * The layout state is saved before the diff is dispatched and restored after items is
     * refilled, so the scroll position survives the change. The diff is computed before the shared
     * list is modified.
     */
    void updateItems(ArrayList _items) {

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState(); // save recycler view state
            }
        }

        // Dispatch only the changed items instead of refreshing the whole list
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new StatusDiffCallback(_items, items));
        diffResult.dispatchUpdatesTo(this);

        // The list is refilled in place because the field is final and the owner holds the same
        // object. If _items is that same list, clear empties it before addAll, leaving no rows.
        items.clear();
        items.addAll(_items);

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState); // restore
            }
        }
    }
}
