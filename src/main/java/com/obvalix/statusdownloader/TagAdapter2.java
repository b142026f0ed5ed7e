/*
 * Shows tag names as fixed-width cards and, on tap, records the tapped name in shared preferences
 * and opens TopicsQuotes.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for tags. Only text is bound, taken from the value getTagName returns.
 */
public class TagAdapter2 extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * The caller's list; each entry must be a MediaItem, and getTagName supplies both the card
     * text and the stored name.
     */
    private final ArrayList items;

    static class TagViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        SquareImageView tagImage;
        TextView tagText;

        TagViewHolder(View parentHolder) {
            super(parentHolder);
            cardView = parentHolder.findViewById(R.id.cardView);
            tagImage = parentHolder.findViewById(R.id.squareImageView);
            tagText = parentHolder.findViewById(R.id.textViewTag);
        }
    }

    TagAdapter2(Activity mActivity, ArrayList items) {
        this.activity = mActivity;
        this.items = items;

    }

    /**
     * The same getTagName value shown on the card is stored as "sp_name" before TopicsQuotes
     * starts. A null value is stored as "null".
     */
    private void openTopicQuotes(int position, View v) {
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) items.get(position)).getTagName()).apply();
        Intent intent = new Intent(activity, TopicsQuotes.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parentHolder = LayoutInflater.from(activity).inflate(R.layout.rv_tag_items, parent, false);
        // Uses the same sizing rule as the author grid: display width divided by
        // calculateColumnCount(activity, 120).
        parentHolder.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 120);
        return new TagViewHolder(parentHolder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TagViewHolder) {
            TagViewHolder viewHolder = (TagViewHolder) holder;

            viewHolder.tagText.setText(((MediaItem) items.get(position)).getTagName());
            // The tap handler keeps this bind's position for openTopicQuotes.
            viewHolder.cardView.setOnClickListener(v -> openTopicQuotes(position, v));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (holder instanceof TagViewHolder) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }


}
