/*
 * Shows tag names as text cards in a row of fixed-width cards and opens TopicsFacts when one is
 * tapped. The tapped tag name is handed over through the sp_name preference, the same key the
 * author cards write, and no Intent extras are set.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for text-only tag cards, sized the same way as the author cards. items must hold
 * MediaItem objects.
 */
public class TagAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    private final ArrayList items;

    /**
     * The list is kept by reference, so getItemCount follows the caller's list as it changes.
     */
    TagAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    private void onTagClick(int position, View view) {
        // A null tag name is stored as the text "null" because of the "" prefix.
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) items.get(position)).getTagName()).apply();
        Intent intent = new Intent(activity, TopicsFacts.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_tag_items, parent, false);
        // Card width is the display width divided by calculateColumnCount(…, 120) using integer
        // division. A zero divisor throws ArithmeticException.
        view.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(this.activity, 120);
        return new TagViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Binds with a non-empty payload list do nothing; only full binds go through the base
        // method to the two-argument onBindViewHolder.
        if (holder instanceof TagViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TagViewHolder) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            viewHolder.textView.setText(((MediaItem) items.get(position)).getTagName());
            // The click lambda captures this bind's position and reads the list at that index on
            // tap.
            viewHolder.cardView.setOnClickListener(view -> onTagClick(position, view));
        }
    }

    static class TagViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        SquareImageView imageView;
        TextView textView;

        /**
         * The three child views are resolved once, when the row is created.
         */
        TagViewHolder(View v) {
            super(v);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.imageView = itemView.findViewById(R.id.squareImageView);
            this.textView = itemView.findViewById(R.id.textViewTag);
        }
    }
}
