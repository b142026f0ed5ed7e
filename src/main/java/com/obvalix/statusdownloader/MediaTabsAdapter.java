/*
 * Supplies the two pages of a ViewPager2, photos at position 0 and videos at position 1, and
 * builds a matching custom tab view for each title. The page count comes from tabTitles, so adding
 * a page needs both a new title and a new case in createFragment.
 */
package com.obvalix.statusdownloader;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.obvalix.statusmaster.R;

public class MediaTabsAdapter extends FragmentStateAdapter {
    private final String[] tabTitles = { "PHOTOS", "VIDEOS" };
    private final FragmentActivity activity ;

    MediaTabsAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.activity = fragmentActivity ;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new PhotoFragment() ;
            case 1:
                return new VideoFragment() ;
            // Positions beyond the two tabs fall back to the photo page.
            default:
                return new PhotoFragment() ;
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.length;
    }

    View createTabView(int position) {
        View view = View.inflate(activity, R.layout.tab_item, null);
        TextView tab = view.findViewById(R.id.textViewTitle);
        // A position outside 0..1 throws ArrayIndexOutOfBoundsException here.
        tab.setText(tabTitles[position]);
        return view;
    }
}
