/*
 * Shows quotes in a RecyclerView as fixed-width cards. Each bound item loads its image with Glide
 * from a remote path chosen by the "sp_language" preference and fills in its view count. Tapping
 * the card stores the quote id and author name in shared preferences before opening QuoteDetails.
 * The adapter keeps a reference to the list it was given, not a copy, so the caller changes the
 * items and then notifies the adapter. The view-count label is made visible once the image has
 * loaded, and binding with a non-empty payload does nothing.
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

import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import com.bumptech.glide.load.engine.GlideException;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class QuoteAdapter3 extends RecyclerView.Adapter {

    private final Activity activity;
    private final ArrayList quotes;


    QuoteAdapter3(Activity activity, ArrayList quotes) {
        this.activity = activity;
        this.quotes = quotes;
    }

    static class QuoteViewHolder extends RecyclerView.ViewHolder {

        FrameLayout frame;
        SquareImageView authorImage;
        TextView title, author, views;

        QuoteViewHolder(View itemView) {
            super(itemView);
            frame = itemView.findViewById(R.id.frameLayout);
            authorImage = itemView.findViewById(R.id.squareImageViewAuthor);
            title = itemView.findViewById(R.id.textViewTitle);
            author = itemView.findViewById(R.id.textViewAuthor);
            views = itemView.findViewById(R.id.textViewViews);
        }
    }

    /**
     * position comes from the bind that set the click listener, so it indexes quotes as they stood
     * then. The id and author name at that index are saved before QuoteDetails starts.
     */
    private void openDetails(int position, View v) {
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) quotes.get(position)).getQuoteId()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) quotes.get(position)).getAuthorName()).apply();

        Intent intent = new Intent(activity, QuoteDetails.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return quotes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates QuoteViewHolder, so this check passes for every
        // holder of this adapter.
        if (holder instanceof QuoteViewHolder) {
            QuoteViewHolder quoteViewHolder = (QuoteViewHolder) holder;

            if (MyUtility.getPrefs(activity).getString("sp_language", "").equals("0")) {
                // Both language branches build the same request and differ only in the path
                // segment.
                com.bumptech.glide.Glide.with(activity)
                        .load("https://www.photoquotes.example/images".concat("/quotes/").concat(((MediaItem) quotes.get(position)).getImageUrl()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return showView((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure as usual, and the
                                // view count keeps whatever visibility it already had.
                                return false;
                            }

                            public boolean showView(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                // Runs only when the image is ready. Returning false still lets
                                // Glide put the image into the target with the cross-fade.
                                quoteViewHolder.views.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(quoteViewHolder.authorImage);
            } else {
                // Any language value other than "0" loads from the hindi subfolder of the quotes
                // path.
                com.bumptech.glide.Glide.with(activity)
                        .load("https://www.photoquotes.example/images".concat("/quotes/hindi/").concat(((MediaItem) quotes.get(position)).getImageUrl()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                        .addListener(new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                return showView((Drawable) resource, model, target, dataSource, isFirstResource);
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }

                            public boolean showView(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                quoteViewHolder.views.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(quoteViewHolder.authorImage);
            }

            // The count text is set right away, before the image load finishes; only its
            // visibility waits for the listener.
            quoteViewHolder.views.setText(((MediaItem) quotes.get(position)).getViews());
            quoteViewHolder.frame.setOnClickListener(v -> openDetails(position, v));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // With payloads, for example from notifyItemChanged(position, payload), nothing is
        // rebound. With none, super forwards to the two-argument onBindViewHolder for a full bind.
        if (holder instanceof QuoteViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, so the view has layout params that can
        // be resized below.
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_quote_items, parent, false);
        // The item width is the display width divided by calculateColumnCount, using integer
        // division. For example, 1080 / 3 = 360 and 1080 / 7 = 154. A result of 0 from
        // calculateColumnCount would throw ArithmeticException.
        view.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 160);
        return new QuoteViewHolder(view);
    }

}
