/*
 * Binds a row of status thumbnails from media items in a list shared with the caller, loading each
 * file path with Glide and marking video files with a play icon. The tile at position 9 acts as a
 * "more" tile: it shows the label, hides the play icon, and opens the Status screen. Other tiles
 * open PhotoFullscreen with their position. setItems swaps in new data through a DiffUtil pass,
 * rebinds every tile, and keeps the scroll state across the change. Tile width comes from the
 * display width divided by a column count.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NotifyDataSetChanged")
public class StatusThumbAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * This is the caller's list, held by reference and not copied, so setItems changes the
     * caller's list too.
     */
    private final ArrayList items;
    private final RecyclerView recyclerView;
    /**
     * Holds the layout manager state only between the save and the restore inside one setItems
     * call.
     */
    private Parcelable scrollState;


    StatusThumbAdapter(Activity activity, ArrayList list, RecyclerView recyclerView) {
        this.activity = activity;
        this.items = list;
        this.recyclerView = recyclerView;

    }

    /**
     * Position 9 goes to Status with no extras. Any other position passes the "referrer", "pos"
     * and "type" extras. The view argument is not read.
     */
    private void openItem(int position, View view){
        Intent intent;

        if(position==9){
            intent = new Intent(activity, Status.class);
        } else {
            intent = new Intent(activity, PhotoFullscreen.class);
            Bundle b = new Bundle();
            b.putString("referrer", "HomeFragment");
            b.putInt("pos", position);
            b.putString("type", "WhatsApp");
            intent.putExtras(b);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        activity.startActivity(intent);
    }

    void setItems(ArrayList data){

        if(recyclerView!=null && recyclerView.getLayoutManager()!=null){
            // The state is saved before the diff is dispatched, because inserts and removals can
            // shift the scroll position. It is restored once the list has been replaced.
            scrollState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // The diff is computed and dispatched while items still holds the old contents. Items
        // receives the new data only afterwards.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new StatusDiffCallback(data, items));
        result.dispatchUpdatesTo(this);

        //Restore the scroll position after the diff updates have been dispatched
        items.clear();
        items.addAll(data);
        // Tiles the diff only moved are not rebound, yet their tap position and "more" label
        // depend on the position, so every tile is rebound at its new one.
        notifyItemRangeChanged(0, items.size());
        if(recyclerView!=null && recyclerView.getLayoutManager()!=null){
            recyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_status_items, parent, false);
        // The cell count comes from calculateColumnCount with 80. For example, if it returns 4 on a
        // 1080-pixel-wide display, each cell is 270 pixels wide. A result of 0 would throw
        // ArithmeticException.
        int cellSize = 80;
        int screenWidth = MyUtility.getSystemDisplayWidth();
        int calculatedWidth = screenWidth / MyUtility.calculateColumnCount(activity, cellSize);
        // Layout params exist at this point because inflating with the parent and attachToRoot
        // false creates them from that parent.
        view.getLayoutParams().width = calculatedWidth;
        return new ThumbViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ThumbViewHolder){
            ThumbViewHolder h = (ThumbViewHolder) holder;

            // Every entry is cast to MediaItem, so the list cannot hold nulls or other types here.
            String path = ((MediaItem)items.get(position)).getFilePath();

            // Only a lowercase ".mp4" ending counts as a video.
            if(path.endsWith(".mp4")) {
                h.playIcon.setVisibility(View.VISIBLE);
            } else {
                h.playIcon.setVisibility(View.GONE);
            }

            Glide.with(activity)
                    .load(path)
                    .dontAnimate()
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(h.thumbnail);

                // This is checked after the play-icon choice, so the "more" tile hides the icon
                // even when it holds a video.
                if (position == 9) {
                    h.moreLabel.setVisibility(View.VISIBLE);
                    h.playIcon.setVisibility(View.GONE);
                } else {
                    h.moreLabel.setVisibility(View.GONE);
                }

                // The position is captured when the tile is bound, which is why a change of order
                // requires every tile to be rebound.
                h.itemView.setOnClickListener(view1 -> openItem(position, view1));
        }
    }

    // use payloads to Avoid rebinding the view when the data doesn't change
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // With an empty payload list, super falls through to the two-argument bind. A bind that
        // carries payloads leaves the tile as it is, so notifyItemRangeChanged without a payload
        // still triggers a full bind.
        if (holder instanceof ThumbViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    static class ThumbViewHolder extends RecyclerView.ViewHolder {

        ImageView playIcon;
        SquareImageView thumbnail;
        TextView moreLabel;

        ThumbViewHolder(@NonNull View itemView) {
            super(itemView);
            playIcon = itemView.findViewById(R.id.imageViewThumb);
            thumbnail = itemView.findViewById(R.id.squareImageView);
            moreLabel = itemView.findViewById(R.id.textViewMore);

        }
    }


}
