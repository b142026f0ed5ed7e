/*
 * Shows one card per author with a Glide-loaded picture and the author's name, and opens the
 * author screen on tap. onCreateViewHolder fixes each card's width from the display width, and
 * onBindViewHolder fills the card and wires its click. onAuthorClick copies the tapped item's
 * author fields into shared preferences before starting AuthorQuotes, so that screen's inputs
 * travel through preferences rather than Intent extras.
 */
package com.obvalix.statusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a strip of author cards. items holds MediaItem objects and is cast at each use, so
 * any other element type fails with ClassCastException.
 */
public class AuthorAdapter2 extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * Held by reference, not copied, so the caller's later additions or removals change what
     * getItemCount reports.
     */
    private final ArrayList items;

    AuthorAdapter2(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    private void onAuthorClick(int position, View view) {
        // Each value is prefixed with "" so a null getter result is stored as the text "null". The
        // four edits are applied one by one, each with its own asynchronous apply.
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getAuthorId()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) items.get(position)).getAuthorName()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_author_description", "" + ((MediaItem) items.get(position)).getDescription()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_author_image", "" + ((MediaItem) items.get(position)).getImageUrl()).apply();
        // The activity receives no extras; the four preference keys written above carry the
        // author's id, name, description and image.
        Intent intent = new Intent(activity, AuthorQuotes.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_author_items, parent, false);
        // Integer division: a display width of 1080 and a calculateColumnCount result of 4 gives 270
        // px per card. A result of 0 throws ArithmeticException.
        view.getLayoutParams().width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(this.activity, 120);
        return new AuthorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Only an empty payload list reaches the base implementation, which forwards to the
        // two-argument onBindViewHolder. A partial update with payloads leaves the card as it is.
        if (holder instanceof AuthorViewHolder && payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AuthorViewHolder) {
            AuthorViewHolder viewHolder = (AuthorViewHolder) holder;
            // The image name is appended to the fixed base path, so getImageUrl() must return a file
            // name relative to that folder.
            Glide.with(this.activity)
                    .load("https://www.sample-app.example/images".concat("/authors/").concat(((MediaItem) items.get(position)).getImageUrl()))
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .dontAnimate()
                    .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                    .into(viewHolder.imageView);
            viewHolder.textView.setText(((MediaItem) items.get(position)).getAuthorName());
            // The lambda keeps the position from this bind, so a tap reads the list at that index
            // when it happens.
            viewHolder.cardView.setOnClickListener(view -> onAuthorClick(position, view));

        }
    }

    static class AuthorViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        SquareImageView imageView;
        TextView textView;

        /**
         * Looks up the card, square image and name views once per inflated row, so binds avoid
         * repeated findViewById calls.
         */
        AuthorViewHolder(View v) {
            super(v);
            this.cardView = itemView.findViewById(R.id.cardView);
            this.imageView = itemView.findViewById(R.id.squareImageViewAuthor);
            this.textView = itemView.findViewById(R.id.textViewAuthor);
        }
    }
}
