/*
 * Supplies ViewPager2 with two fragment pages, a quotes page and a notifications page, under the
 * tab labels QUOTES and FACTS. The page count comes from titles, so titles, the createFragment
 * cases and getTabView must stay in step.
 */
package com.obvalix.statusdownloader;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.obvalix.statusmaster.R;

public class QuotesFactsPagerAdapterAlt extends FragmentStateAdapter {
    private final FragmentActivity activity;
    private final String[] titles = new String[]{"QUOTES", "FACTS"};

    QuotesFactsPagerAdapterAlt(@NonNull FragmentActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            // Any position other than 1 falls through to the quotes page.
            default:
            case 0:
                return new QuotesFragment2();
            case 1:
                return new NotificationsFragment();
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * position must be 0 or 1, since the title is read from titles by index.
     */
    View getTabView(int position) {
        View tabView = View.inflate(activity, R.layout.tab_item, null);
        TextView title = tabView.findViewById(R.id.textViewTitle);
        title.setText(titles[position]);
        return tabView;
    }
}
