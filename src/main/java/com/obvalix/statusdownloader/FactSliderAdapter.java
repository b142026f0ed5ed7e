/*
 * Feeds fact images to an auto image slider. Each item's image name is appended to a fixed remote
 * path and loaded with Glide, with a dark grey placeholder and a cross-fade. The "sp_language"
 * preference picks the path: "/facts/" for "0" and "/facts/hindi/" for any other value. Tapping a
 * slide writes the fact id and the first tag to shared preferences under "sp_id" and "sp_name",
 * then opens FactDetails without an animation.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvalix.statusmaster.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * Items belong to this adapter and change only through addItem and clearItems. Each of these calls
 * notifyDataSetChanged() straight after the change.
 */
public class FactSliderAdapter extends SliderViewAdapter {

    private final Activity activity;
    private final ArrayList items = new ArrayList<>();

    public FactSliderAdapter(Activity activity) {
        this.activity = activity;
    }

    static class FactSliderViewHolder extends ViewHolder {

        View root;
        ImageView image;

        public FactSliderViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView);
            root = itemView;
        }
    }

    private void openDetails(int position, View v) {
        // Writing "" + value turns the id into text, so a null id is stored as the text "null".
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getFactId()).apply();

        // The first tag is used as the name
        String[] tags = ((MediaItem) items.get(position)).getTags().split(",");
        String tag = "";
        // split drops trailing empty strings, so a tags value of "," yields an empty array and the
        // name stays empty. A value of "love,life" gives "love".
        if (tags.length > 0) {
            tag = tag + tags[0];
        }

        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + tag).apply();

        Intent intent = new Intent(activity, FactDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Called from onBindViewHolder for every slide. Each call starts a fresh Glide load into the
     * holder's image and replaces the click listener.
     */
    public void bindItem(FactSliderViewHolder holder, int position) {
        MediaItem item = (MediaItem) items.get(position);

        if (MyUtility.getPrefs(activity).getString("sp_language", "").equals("0")) {
            com.bumptech.glide.Glide.with(activity)
                    .load("https://www.photoquotes.example/images".concat("/facts/").concat(item.getImageUrl()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                    .into(holder.image);
        } else {
            com.bumptech.glide.Glide.with(activity)
                    .load("https://www.photoquotes.example/images".concat("/facts/hindi/").concat(item.getImageUrl()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                    .into(holder.image);

        }
        // The listener captures the position at bind time and indexes items when tapped, so the
        // list must still hold that position then.
        holder.root.setOnClickListener(view -> openDetails(position, view));
    }

    @Override
    public FactSliderViewHolder onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_slider_items, null);
        return new FactSliderViewHolder(inflate);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        bindItem((FactSliderViewHolder) viewHolder, position);
    }

    public void addItem(MediaItem item) {
        this.items.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

}
