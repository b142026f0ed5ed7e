/*
 * Shows quotes as fixed-width image cards in a RecyclerView and opens QuoteDetails on tap. Binding
 * picks an image folder from the "sp_language" preference, loads the image with Glide, and keeps
 * the views count hidden until that image is ready. A tap writes the quote id and author name to
 * shared preferences and starts QuoteDetails with no Intent extras.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.RequestListener;

public class QuoteAdapter extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * The caller's list is used as it is. Every entry must be a MediaItem, because bind and tap
     * both cast it.
     */
    private final ArrayList items;

    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        FrameLayout frameLayout;
        SquareImageView quoteImage;
        TextView titleText, authorText, viewsText;

        QuoteViewHolder(View parentHolder) {
            super(parentHolder);
            frameLayout = parentHolder.findViewById(R.id.frameLayout);
            quoteImage = parentHolder.findViewById(R.id.squareImageViewAuthor);
            titleText = parentHolder.findViewById(R.id.textViewTitle);
            authorText = parentHolder.findViewById(R.id.textViewAuthor);
            viewsText = parentHolder.findViewById(R.id.textViewViews);
        }
    }

    QuoteAdapter(Activity mActivity, ArrayList items) {
        this.activity = mActivity;
        this.items = items;

    }

    /**
     * Stores the quote id under "sp_id" and the author name under "sp_name". AuthorAdapter3 writes
     * the same keys, so the stored values come from the last tap in either adapter. A null getter
     * result is stored as "null".
     */
    private void openQuoteDetails(int position, View v) {
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getQuoteId()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) items.get(position)).getAuthorName()).apply();
        Intent intent = new Intent(activity, QuoteDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parentHolder = LayoutInflater.from(activity).inflate(R.layout.rv_quote_items, parent, false);
        // Card width is the display width divided by calculateColumnCount(activity, 160), where
        // the author and tag grids pass 120. For example, 1080 px with a count of 2 gives 540 px
        // cards.
        parentHolder.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 160);
        return new QuoteViewHolder(parentHolder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuoteViewHolder) {
            QuoteViewHolder viewHolder = (QuoteViewHolder) holder;
            // Hidden on every bind so a recycled holder does not show the previous quote's count
            // before the new image is ready.
            viewHolder.viewsText.setVisibility(View.INVISIBLE);

            // Language "0" uses the default image set, anything else the Hindi one
            if (MyUtility.getPrefs(activity).getString("sp_language", "").equals("0"))
                Glide.with(activity).load("https://www.statusmaster.app/images".concat("/quotes/").concat(((MediaItem) items.get(position)).getImageUrl()))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                // Returning false lets Glide go on with its own failure handling,
                                // and the views count stays hidden.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, @NonNull Object model, com.bumptech.glide.request.target.Target target, @NonNull com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // viewsText becomes visible only here; each bind hides it first.
                                viewHolder.viewsText.setVisibility(View.VISIBLE);
                                // Returning false lets Glide put the image into the target as
                                // usual.
                                return false;
                            }
                        })
                        .into(viewHolder.quoteImage);
            else
                Glide.with(activity).load("https://www.statusmaster.app/images".concat("/quotes/hindi/").concat(((MediaItem) items.get(position)).getImageUrl()))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener() {
                            // Same listener as in the default branch: the views count stays hidden
                            // on failure and appears once the image is ready.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, @NonNull Object model, com.bumptech.glide.request.target.Target target, @NonNull com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                                viewHolder.viewsText.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(viewHolder.quoteImage);
            // The text is set right after the load starts; visibility alone decides when it shows.
            viewHolder.viewsText.setText(((MediaItem) items.get(position)).getViews());
            // The bind position captured here picks the item that openQuoteDetails reads.
            viewHolder.frameLayout.setOnClickListener(v -> openQuoteDetails(position, v));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (holder instanceof QuoteViewHolder) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

}
