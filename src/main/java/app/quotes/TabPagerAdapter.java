/*
 * Supplies the pager's three pages and the custom views for their tabs. The item count comes from
 * the titles array. createFragment maps positions 0, 1 and 2 to the statusdownloader
 * QuotesFragment, AuthorsFragment and TopicsFragment. createTabView labels a tab_item view with
 * the title at the same index, so the two orderings must stay aligned.
 */
package app.quotes;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.obvalix.statusmaster.R;
import com.obvalix.statusdownloader.AuthorsFragment;
import com.obvalix.statusdownloader.TopicsFragment;

public class TabPagerAdapter extends FragmentStateAdapter {
    /**
     * Kept so that createTabView can inflate tab views.
     */
    private final FragmentActivity activity;
    private final String[] titles;

    TabPagerAdapter(FragmentActivity activity) {
        super(activity);
        this.titles = new String[]{"QUOTES", "AUTHORS", "TOPICS"};
        this.activity = activity;
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new com.obvalix.statusdownloader.QuotesFragment();
        }
        if (position != 1) {
            if (position != 2) {
                return new com.obvalix.statusdownloader.QuotesFragment();
            }
            return new TopicsFragment();
        }
        return new AuthorsFragment();
    }

    @Override
    public int getItemCount() {
        return this.titles.length;
    }

    /**
     * The position must be 0 to 2, or the titles lookup throws. Only the title text is set, and
     * the view is inflated with no parent until setCustomView takes it.
     */
    View createTabView(int position) {
        View customView = View.inflate(this.activity, R.layout.tab_item, null);
        TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(this.titles[position]);
        return customView;
    }
}
