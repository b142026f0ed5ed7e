/*
 * Drives the facts tab of a started MainActivity through its list, reload and refresh paths, with
 * the network either serving data, cut off or answering with an error. Each test first seeds the
 * app and opens the tab through factsTab. It then reads the live FactsFragment from
 * FactsFragment.getFragmentRef() and waits on the adapter's row count or the reload panel before
 * asserting anything.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactsFragmentTest {

    /**
     * Switches to the facts tab by clicking its bottom navigation item, then returns the
     * RecyclerView of the fragment instance that getFragmentRef currently holds.
     */
    static RecyclerView factsTab(MainActivity main) {
        main.findViewById(R.id.navigation_facts).performClick();
        return ((FactsFragment) FactsFragment.getFragmentRef().get()).requireView().findViewById(R.id.recyclerView);
    }

    @Test
    public void factsTabPagesWithBannersOpensFactAndRefreshes() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        RecyclerView list = factsTab(main);
        // The first page gives six rows. Of these, index 3 must be view type 2 and index 4 view
        // type 0, so a plain fact row follows the banner.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 6, 60000);
        assertEquals(2, list.getAdapter().getItemViewType(3)); // the medium banner before the 4th fact
        assertEquals(0, list.getAdapter().getItemViewType(4));

        AppStart.layout(list);
        // After a layout pass, scrolling far past the end makes the list ask for more, and the
        // count grows from 6 to 12.
        list.scrollBy(0, 5000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 12, 60000);

        // Tapping row 0's frame opens FactDetails and first stores that row's id and name in
        // preferences, here "12" and "History".
        AppStart.clickRow(list, 0, R.id.frameLayout);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FactDetails.class.getName(), next.getComponent().getClassName());
        assertEquals("12", TestSupport.prefs().getString("sp_id", ""));
        assertEquals("History", TestSupport.prefs().getString("sp_name", ""));

        // A pull on the swipe layout empties the adapter at once, so 0 is asserted before the
        // first page of six comes back.
        TestSupport.pull(((FactsFragment) FactsFragment.getFragmentRef().get()).requireView().findViewById(R.id.swipeRefreshLayout));
        assertEquals(0, list.getAdapter().getItemCount());
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 6, 60000);
    }

    @Test
    public void unreachableServerShowsReloadWhichLoadsFacts() throws Exception {
        AppStart.seed();
        View tab;
        // The offline switch is undone when the try block closes, so the later Reload click
        // reaches the server again; the tab view is kept outside the block for that step.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            RecyclerView list = factsTab(AppStart.main());
            tab = ((FactsFragment) FactsFragment.getFragmentRef().get()).requireView();
            View reload = tab.findViewById(R.id.linearLayoutReload);
            TestSupport.idleUntil(() -> reload.getVisibility() == View.VISIBLE, 60000);
            assertEquals(0, list.getAdapter().getItemCount());
        }
        // Reload hides its panel at once and fetches again.
        tab.findViewById(R.id.buttonReload).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.linearLayoutReload).getVisibility());
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 6, 60000);
    }

    @Test
    public void aServerErrorShowsReload() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        // Every request gets status 500 with an empty body until the block ends; a manual refresh
        // then has to end in the reload panel.
        try (AutoCloseable broken = QuotesSupport.answer(500, "")) {
            factsTab(main);
            View tab = ((FactsFragment) FactsFragment.getFragmentRef().get()).requireView();
            TestSupport.pull(tab.findViewById(R.id.swipeRefreshLayout));
            TestSupport.idleUntil(() -> TestSupport.showsReload(tab), 60000);
        }
    }
}
