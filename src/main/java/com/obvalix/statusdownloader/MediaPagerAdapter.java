/*
 * Pages through MediaItem files in a ViewPager, one page per item, each holding a zoomable
 * PhotoView loaded by Glide from the item's file path. A play overlay appears only when the path
 * ends in ".mp4"; tapping it opens VideoFullscreen with that path, and tapping the image toggles
 * the toolbar of the hosting PhotoFullscreen. Each page's key object is its own inflated view,
 * which isViewFromObject and destroyItem rely on.
 */
package com.obvalix.statusdownloader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.obvalix.statusmaster.R;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

public class MediaPagerAdapter extends PagerAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final com.bumptech.glide.request.RequestOptions requestOptions;
    private final ArrayList items;

    MediaPagerAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        // The inflater comes from the given context, so pages use that context's theme.
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requestOptions = new com.bumptech.glide.request.RequestOptions();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = this.inflater.inflate(R.layout.image_slider, container, false);
        PhotoView imageView = itemView.findViewById(R.id.photoView);
        ImageView thumbView = itemView.findViewById(R.id.imageViewThumb);
        // Only paths ending in ".mp4" show the overlay; Glide still loads a frame from a video
        // path into the PhotoView.
        thumbView.setVisibility(((MediaItem) items.get(position)).getFilePath().endsWith(".mp4") ? View.VISIBLE : View.GONE);
        Glide.with(context).load(((MediaItem) items.get(position)).getFilePath()).apply(requestOptions).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);
        container.addView(itemView);

        // The position captured here picks which item's path is sent to the video screen.
        thumbView.setOnClickListener(v -> openVideo(position, v));
        imageView.setOnClickListener(v -> openPhoto(v));

        return itemView;
    }

    private void openVideo(int position, View v) {
        Intent intent = new Intent(context, VideoFullscreen.class);
        Bundle bundle = new Bundle();
        bundle.putString("referrer", "Status");
        bundle.putString("url", ((MediaItem) items.get(position)).getFilePath());
        // Always 0; the intent carries a single path rather than a list.
        bundle.putInt("pos", 0);
        bundle.putString("type", "WhatsApp");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The context must be a PhotoFullscreen, or the cast throws ClassCastException on tap.
     */
    private void openPhoto(View view) {
        ((PhotoFullscreen) context).toggleToolbar();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The root of image_slider must be a FrameLayout for this cast to succeed.
        container.removeView((FrameLayout) object);
    }

}
