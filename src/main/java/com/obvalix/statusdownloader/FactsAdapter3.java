/*
 * Shows fact images as a RecyclerView grid of cells, each set to a share of the display width.
 * Binding loads the item's image with Glide from one of two remote folders, chosen by the
 * "sp_language" preference. It shows a gray placeholder while loading and reveals the views label
 * once the image is ready. Tapping a cell stores the item's fact id and first tag in preferences,
 * then starts FactDetails. The payload overload of onBindViewHolder forwards to a full bind only
 * when no payloads arrive.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.RequestListener;

public class FactsAdapter3 extends RecyclerView.Adapter{

    /**
     * Raw list whose elements are cast to MediaItem at every access, so an element of any other
     * type throws ClassCastException at bind or click time, not when the adapter is built.
     */
    private final ArrayList items;
    /**
     * One Activity serves as the Glide lifecycle owner, the inflater source, the preferences
     * context and the launcher for FactDetails.
     */
    private final Activity activity;

    /**
     * Caches the three child views, looked up once per inflated cell, so each rebind sets them
     * without searching the view tree again.
     */
    static class FactHolder extends RecyclerView.ViewHolder{
        SquareImageView image;
        TextView viewsText;
        FrameLayout frame;

        FactHolder(View v){
            super(v);
            frame = itemView.findViewById(R.id.frameLayout);
            image = itemView.findViewById(R.id.squareImageView);
            viewsText = itemView.findViewById(R.id.textViewViews);
        }
    }

    FactsAdapter3(Activity activity, ArrayList items){
        this.activity = activity;
        this.items = items;
    }

    /**
     * Stores the fact id and first tag with two separate apply() calls before starting FactDetails
     * with no transition animation; the view argument is not read.
     */
    private void openFact(int position, View view){
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getFactId()).apply();
        // The guard matters because split can return an empty array: "a,b" gives tag "a", but ","
        // splits to zero elements, so the tag stays "".
        String[] tags = ((MediaItem) items.get(position)).getTags().split(",");
        String tag = "";
        if(tags.length > 0){
            tag += tags[0];
        }
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + tag).apply();
        Intent intent = new Intent(activity, FactDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the root view layout params from the
        // parent, so getLayoutParams() below is not null.
        View v = LayoutInflater.from(activity).inflate(R.layout.rv_fact_items, parent, false);
        // Cell width is the display width divided by calculateColumnCount(activity, 160), using
        // integer division. If that call returns 3, a 1080 px display gives 360 px. A return of 0
        // would throw ArithmeticException.
        int imageWidth = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 160);
        // Only the width is overwritten; the height keeps whatever the inflated layout declares.
        v.getLayoutParams().width = imageWidth;
        return new FactHolder(v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        // onCreateViewHolder only ever returns FactHolder, so this check passes for every holder
        // this adapter creates.
        if(viewHolder instanceof FactHolder){
            final FactHolder holder = (FactHolder)viewHolder;
            // Only the exact value "0" picks the default folder; any other value, including the ""
            // default for a missing key, loads from the hindi subfolder.
            if(MyUtility.getPrefs(activity).getString("sp_language", "").equals("0")){
                com.bumptech.glide.Glide.with(activity)
                        .load("https://www.appsite.example/images".concat("/facts/").concat(((MediaItem) items.get(position)).getImageUrl()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                // The label becomes visible only after a successful load;
                                // returning false lets Glide go on to set the resource on the
                                // target itself.
                                holder.viewsText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(holder.image);
            }else{
                com.bumptech.glide.Glide.with(activity)
                        .load("https://www.appsite.example/images".concat("/facts/hindi/").concat(((MediaItem) items.get(position)).getImageUrl()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide, and the views
                                // label keeps its current visibility.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                holder.viewsText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(holder.image);
            }

            holder.viewsText.setText(((MediaItem) items.get(position)).getViews());
            // The listener is replaced on every bind and captures the position this bind received.
            holder.frame.setOnClickListener(view -> openFact(position, view));
        }
    }

    /**
     * With non-empty payloads nothing is rebound, so partial-change notifications leave the cell
     * as it is; empty payloads reach the default, which calls the two-argument full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position, @NonNull List payloads) {
        if(viewHolder instanceof FactHolder){
            if(payloads.isEmpty()){
                super.onBindViewHolder(viewHolder, position, payloads);
            }
        }
    }
}
