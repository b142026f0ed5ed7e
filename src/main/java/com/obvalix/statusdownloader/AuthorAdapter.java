/*
 * Feeds a RecyclerView with author cards plus a loading row, and asks its owner for more data as
 * the user scrolls down. Each non-null element of items is a MediaItem shown as an image and a
 * name. A null element is a placeholder that renders as an indeterminate progress bar. A scroll
 * listener installed in the constructor calls the FinishListener once when the end is near, then
 * sets loading, which blocks further calls until the owner calls resetLoading. Tapping a card
 * stores that author's fields in shared preferences and opens the AuthorQuotes screen.
 */
package com.obvalix.statusdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalix.statusmaster.R;

import java.util.ArrayList;
import java.util.List;

public class AuthorAdapter extends RecyclerView.Adapter {

    private final Activity activity ;
    /**
     * Held by reference, not copied, so rows the caller appends (including a null progress
     * placeholder) appear once the adapter is notified.
     */
    private final ArrayList items ;
    /**
     * Number of rows from the end at which the next page is requested.
     */
    private final int loadThreshold = 5 ;
    private int totalItemCount ;
    private FinishListener loadMoreListener ;
    private int lastVisiblePosition ;
    /**
     * True from the moment a load is requested until resetLoading is called; while true, scrolling
     * never calls the listener again.
     */
    private boolean loading ;
    private final int viewTypeItem = 0 ;
    private final int viewTypeProgress = 1 ;

    AuthorAdapter(Activity activity , ArrayList items , RecyclerView recyclerView){
        this.activity = activity ;
        this.items = items ;

        // The listener is attached only for a LinearLayoutManager or a subclass such as
        // GridLayoutManager; with any other layout manager, no loads are ever requested.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled (@NonNull RecyclerView recyclerView , int dx , int dy) {
                    super.onScrolled(recyclerView , dx , dy) ;

                    // Only downward scrolls are checked, so scrolling back up never triggers a
                    // load.
                    if(dy > 0) {
                        totalItemCount = linearLayoutManager.getItemCount() ;
                        lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition() ;

                        // With 20 items and row 15 as the last visible one, 15 + 5 = 20 ≤ 20
                        // triggers a load; at row 14, 19 < 20 does not.
                        if (!loading && totalItemCount <= (lastVisiblePosition + loadThreshold)) {
                            if(loadMoreListener != null) {
                                loadMoreListener.onFinished() ;
                            }
                            // Set even when no listener is registered, so a listener added later
                            // only fires after resetLoading.
                            loading = true ;
                        }
                    }
                }
            }) ;
        }
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder , @SuppressLint ("RecyclerView") int position , @NonNull List payloads) {
        // With payloads, author rows are not rebound and keep their current content; only a full
        // bind (empty payloads) goes through the two-argument overload.
        if(holder instanceof AuthorViewHolder) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder , position , payloads) ;
            }
        }
    }

    @Override
    public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder , @SuppressLint ("RecyclerView") int position) {
        if (holder instanceof AuthorViewHolder) {
            AuthorViewHolder authorHolder = (AuthorViewHolder) holder ;

            // The image address is a fixed base, then "/authors/", then the item's image name; a
            // dark grey placeholder shows until Glide has loaded it.
            com.bumptech.glide.Glide.with(activity)
                .load("https://www.vendor.example/images".concat("/authors/").concat(((MediaItem) items.get(position)).getImageUrl()))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .dontAnimate()
                .placeholder(new ColorDrawable(Color.rgb(64, 64, 64)))
                .into(authorHolder.authorImage);

            authorHolder.authorName.setText(((MediaItem) items.get(position)).getAuthorName()) ;

            // The click uses the position captured at this bind, which indexes items when the card
            // is tapped.
            authorHolder.card.setOnClickListener(v -> openAuthorQuotes(position, v));

        }
        else if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder ;
            // Progress rows have no data, so binding only keeps the spinner indeterminate.
            progressViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup viewGroup , int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity) ;
        View view ;
        switch (viewType) {
            case viewTypeItem:
                view = layoutInflater.inflate(R.layout.rv_author_items, viewGroup , false);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // The cell width is the display width divided by calculateColumnCount. A zero result
                // would throw ArithmeticException.
                layoutParams.width = MyUtility.getSystemDisplayWidth() / MyUtility.calculateColumnCount(activity,120) ;

                return new AuthorViewHolder(view);

            case viewTypeProgress:
                view = layoutInflater.inflate(R.layout.data_progressbar, viewGroup , false);
                return new ProgressViewHolder(view);

            default:
                // Only the two view types returned by getItemViewType are handled; any other type
                // gives null.
                return null;
        }
    }

    /**
     * Hands the selected author to the next screen through four shared-preference keys rather than
     * intent extras. Each value is concatenated onto "", so a null field is stored as the text
     * "null". Each key is written with its own edit and apply.
     */
    private void openAuthorQuotes(int position , View view){
        MyUtility.getPrefs(activity).edit().putString("sp_id" , "" + ((MediaItem) items.get(position)).getAuthorId()).apply() ;
        MyUtility.getPrefs(activity).edit().putString("sp_name" , "" + ((MediaItem) items.get(position)).getAuthorName()).apply() ;
        MyUtility.getPrefs(activity).edit().putString("sp_author_description" , "" + ((MediaItem) items.get(position)).getDescription()).apply() ;
        MyUtility.getPrefs(activity).edit().putString("sp_author_image" , "" + ((MediaItem) items.get(position)).getImageUrl()).apply() ;

        Intent intent = new Intent(activity, AuthorQuotes.class) ;
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent) ;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType (int position) {
        // A null entry marks the loading row appended while a page is being fetched.
        return items.get(position) == null ? viewTypeProgress : viewTypeItem ;
    }

    /**
     * The owner must call this after a page arrives (or fails), or no further loads are requested.
     */
    void resetLoading () {
        loading = false ;
    }

    void setLoadMoreListener (FinishListener listener) {
        loadMoreListener = listener ;
    }

    static class AuthorViewHolder extends RecyclerView.ViewHolder {
        SquareImageView authorImage ;
        CardView card ;
        TextView authorName ;

        AuthorViewHolder(View itemView) {
            super(itemView) ;

            card = itemView.findViewById(R.id.cardView) ;
            authorImage = itemView.findViewById(R.id.squareImageViewAuthor) ;
            authorName = itemView.findViewById(R.id.textViewAuthor) ;
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar progressBar ;
        ProgressViewHolder(View itemView) {
            super(itemView) ;
            progressBar = itemView.findViewById(R.id.progressBar1) ;
        }
    }
}
