/*
 * Shows authors as fixed-width cards in a RecyclerView and opens AuthorQuotes when one is tapped.
 * onCreateViewHolder sizes each card from the display width, and onBindViewHolder loads the author
 * image with Glide and sets the name. The tap handler copies the tapped author's fields into
 * shared preferences before starting the next activity; the Intent itself carries no extras.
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for authors. It reads the author id, name, description and image from each
 * MediaItem.
 */
public class AuthorAdapter3 extends RecyclerView.Adapter {

    private final Activity activity;
    /**
     * The caller's list is used as it is, so the caller must call a notify method after changing
     * it. Bind and tap both cast each entry to MediaItem.
     */
    private final ArrayList items;

    static class AuthorViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        SquareImageView avatarImage;
        TextView nameText;

        AuthorViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.cardView);
            avatarImage = view.findViewById(R.id.squareImageViewAuthor);
            nameText = view.findViewById(R.id.textViewAuthor);
        }
    }

    AuthorAdapter3(Activity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Writes four keys, each with its own edit and apply, then starts AuthorQuotes without extras.
     * Concatenating with "" turns a null getter result into the string "null". QuoteAdapter also
     * writes "sp_id" and "sp_name", so the latest tap in either adapter decides their values.
     */
    private void openAuthorQuotes(int position, View v) {
        MyUtility.getPrefs(activity).edit().putString("sp_id", "" + ((MediaItem) items.get(position)).getAuthorId()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_name", "" + ((MediaItem) items.get(position)).getAuthorName()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_author_description", "" + ((MediaItem) items.get(position)).getDescription()).apply();
        MyUtility.getPrefs(activity).edit().putString("sp_author_image", "" + ((MediaItem) items.get(position)).getImageUrl()).apply();
        Intent intent = new Intent(activity, AuthorQuotes.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.rv_author_items, parent, false);
        // Card width is the display width divided by calculateColumnCount(activity, 120). For
        // example, 1080 / 3 gives 360 px. A result of 0 would throw ArithmeticException.
        int cardWidth = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity, 120);
        view.getLayoutParams().width = cardWidth;
        return new AuthorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AuthorViewHolder) {
            AuthorViewHolder viewHolder = (AuthorViewHolder) holder;
            // The path from getImageUrl is appended to the authors folder of the image host. A
            // dark gray ColorDrawable fills the view until the image arrives.
            Glide.with(activity).load("https://www.statusmaster.app/images".concat("/authors/").concat(((MediaItem) items.get(position)).getImageUrl())).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).dontAnimate().placeholder(new ColorDrawable(Color.rgb(64, 64, 64))).into(viewHolder.avatarImage);
            viewHolder.nameText.setText(((MediaItem) items.get(position)).getAuthorName());
            // The listener captures the position of this bind and passes it to openAuthorQuotes.
            viewHolder.cardView.setOnClickListener(v -> openAuthorQuotes(position, v));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        if (holder instanceof AuthorViewHolder) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            }
        }
    }

}
