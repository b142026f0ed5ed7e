/*
 * Backs an image slider with a private list of MediaItem objects, one slide per item.
 * onCreateViewHolder inflates a slide layout into a SliderImageHolder. onBindViewHolder passes
 * that holder and its position to loadImage, which has Glide fill the holder's ImageView with a
 * cross-fade.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvalix.statusmaster.R;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;

/**
 * Slider adapter that owns its item list. Every change to the list is followed by notifyDataSetChanged().
 */
public class SliderAdapter extends SliderViewAdapter {

    private final Activity activity;

    private final ArrayList<MediaItem> items = new ArrayList<>();


    public SliderAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SliderViewAdapter.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates no other holder type.
        loadImage((SliderImageHolder) holder, position);
    }

    public void addItem(MediaItem item) {
        this.items.add(item);

        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();

        notifyDataSetChanged();
    }


    public void loadImage(SliderImageHolder holder, int pos) {

        // Glide loads whatever the item's getCount() returns as its source and shows a dark grey
        // (64, 64, 64) drawable until it arrives. Binding the request to the activity ties it to
        // that activity's lifecycle.
        com.bumptech.glide.Glide.with(activity)
                .load(items.get(pos).getCount()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .placeholder(new ColorDrawable(Color.rgb(64, 64, 64))).into(holder.image);
    }

    @Override
    public SliderImageHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout is inflated without a parent, so layout_ attributes on its root are not
        // applied against the slider.
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.rv_slider_items, null);
        return new SliderImageHolder(view);
    }

    static class SliderImageHolder extends SliderViewAdapter.ViewHolder {

        ImageView image;
        View rootView;

        public SliderImageHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.imageView);
            this.rootView = itemView;
        }
    }
}
