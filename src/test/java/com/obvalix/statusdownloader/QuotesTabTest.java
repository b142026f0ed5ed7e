/*
 * Robolectric tests of MainActivity's quotes tab, whose pager holds three list pages, for quotes,
 * authors and topics, each reached through its fragment class's static getInstance. Each test
 * opens the main screen with language "0", taps the quotes navigation item, then polls adapter
 * counts, because the lists fill from the quotes server asynchronously. Quote counts include
 * banner rows: a full page of five quotes gives six rows, with the banner (view type 2) after the
 * third quote, while a shorter last page has no banner. The first page of authors holds six rows
 * and the first page of topics seven.
 */
package com.obvalix.statusdownloader;

import static com.obvalix.statusdownloader.QuotesSupport.ask;
import static com.obvalix.statusdownloader.TestSupport.pull;
import static com.obvalix.statusdownloader.QuotesSupport.row;
import static com.obvalix.statusdownloader.QuotesSupport.scrollToEnd;
import static com.obvalix.statusdownloader.TestSupport.idleUntil;
import static com.obvalix.statusdownloader.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.tabs.TabLayout;
import com.obvalix.statusmaster.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Quotes tab of MainActivity: app.quotes.QuotesFragment with its QUOTES, AUTHORS and TOPICS pages. */
@RunWith(RobolectricTestRunner.class)
public class QuotesTabTest {
    /**
     * Set by openMain, which every test calls first.
     */
    private MainActivity main;

    private void openMain() {
        TestSupport.device();
        // Language "0" chooses the English data for every page.
        prefs().edit().putString("sp_language", "0").apply();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openQuotesTab() throws Exception {
        main.findViewById(R.id.navigation_quotes).performClick();
        // The settle lets the tab's fragments be created and laid out before the tests look them
        // up.
        TestSupport.settle(300);
    }

    private static Fragment page(java.lang.ref.WeakReference ref) {
        // getInstance hands back a weak reference, and the cast assumes it still holds the page.
        return (Fragment) ref.get();
    }

    private static RecyclerView list(Fragment page) {
        // Every page's list has the same id inside its own view.
        return page.getView().findViewById(R.id.recyclerView);
    }

    private static int count(Fragment page) {
        return list(page).getAdapter().getItemCount();
    }

    private static float alpha(TabLayout tabs, int i) {
        // Each tab's custom view carries a title whose alpha marks selection: 1 for the selected
        // tab and 0.7 for the others.
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.textViewTitle).getAlpha();
    }

    @Test
    public void quotesPageLoadsFiveAtATimeWithBannersOpensAQuoteAndRefreshes() throws Exception {
        openMain();
        openQuotesTab();
        Fragment quotes = page(QuotesFragment.getInstance());
        RecyclerView rv = list(quotes);
        TestSupport.insertsInRange(rv);
        // Six rows: five quotes and one banner.
        idleUntil(() -> count(quotes) == 6, 10000);
        QuoteAdapter2 adapter = (QuoteAdapter2) rv.getAdapter();
        // Only position 3 is a banner (type 2); the other positions are type 0.
        for (int i = 0; i < 6; i++) assertEquals(i == 3 ? 2 : 0, adapter.getItemViewType(i));
        // The server's first quote is 17, so its image loads into the first row.
        assertTrue(QuoteDetailsTest.glide(row(rv, 0).findViewById(R.id.squareImageViewAuthor)).contains("/images/quotes/quote17.jpg,"));

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewPager2 pager = main.findViewById(R.id.viewPager2);
        assertEquals(1f, alpha(tabs, 0), 0);
        assertEquals(0.7f, alpha(tabs, 2), 0);
        // Selecting a tab moves the pager and swaps the two alphas.
        tabs.getTabAt(2).select();
        TestSupport.settle(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0.7f, alpha(tabs, 0), 0);
        assertEquals(1f, alpha(tabs, 2), 0);
        tabs.getTabAt(0).select();
        TestSupport.settle(100);
        assertEquals(0, pager.getCurrentItem());

        // scrolling down asks for the next five (next=5): 12 rows, the banner again before the 4th
        scrollToEnd(rv);
        idleUntil(() -> count(quotes) == 12, 10000);
        // Rows 6 to 11 are the second page: quotes at 6, 7 and 8, the banner at 9.
        assertEquals(2, adapter.getItemViewType(9));
        // The second page as the server returns it; its first quote sits in row 6, just after the
        // first page's six rows.
        JSONObject second = ask("type", "selectQuotes", "next", "5", "limit", "5").getJSONObject(0);
        // Earlier starts are cleared so the next read returns the one from this click.
        shadowOf(main).clearNextStartedActivities();
        row(rv, 6).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(QuoteDetails.class.getName(), next.getComponent().getClassName());
        assertEquals(second.getString("quote_id"), prefs().getString("sp_id", ""));
        assertEquals(second.getString("author_name"), prefs().getString("sp_name", ""));

        // A pull empties the list at once, then reloads the first page.
        pull(quotes.getView().findViewById(R.id.swipeRefreshLayout));
        assertEquals(0, count(quotes));
        idleUntil(() -> count(quotes) == 6, 10000);
        // to the end: 17 quotes = 5+5+5+2 quotes and 3 banners; one more scroll gets nothing
        for (int rows : new int[]{12, 18, 20, 20}) {
            scrollToEnd(rv);
            // Counts are read after a fixed pause, because the last step expects no change and no
            // poll could wait for that.
            TestSupport.settle(1500);
            assertEquals(rows, count(quotes));
        }
    }

    @Test
    public void authorsAndTopicsFilterByTheTypedLettersAndOpenTheirQuotes() throws Exception {
        openMain();
        openQuotesTab();
        Fragment authors = page(AuthorsFragment.getInstance());
        idleUntil(() -> count(authors) == 6, 10000);
        ((EditText) authors.getView().findViewById(R.id.editTextSearchView)).setText(" a");
        assertEquals(0, count(authors));
        idleUntil(() -> count(authors) == 2, 10000);
        View card = row(list(authors), 1);
        String name = ((TextView) card.findViewById(R.id.textViewAuthor)).getText().toString();
        // Either of the two may be second, so both are accepted.
        assertTrue(name, name.equals("Asha Verma") || name.equals("Arjun Mehta"));
        card.findViewById(R.id.cardView).performClick();
        assertEquals(AuthorQuotes.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The author row is looked up with the full name as the letter, to check the four values
        // stored for AuthorQuotes.
        JSONObject author = ask("type", "selectAuthorsTopByLetter", "letter", name).getJSONObject(0);
        assertEquals(author.getString("id"), prefs().getString("sp_id", ""));
        assertEquals(name, prefs().getString("sp_name", ""));
        assertEquals(author.getString("description"), prefs().getString("sp_author_description", ""));
        assertEquals(author.getString("image"), prefs().getString("sp_author_image", ""));

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        Fragment topics = page(TopicsFragment.getInstance());
        idleUntil(() -> count(topics) == 7, 10000);
        TestSupport.insertsInRange(list(topics));
        ((EditText) topics.getView().findViewById(R.id.editTextSearchView)).setText("H");
        idleUntil(() -> count(topics) == 2, 10000);
        View tag = row(list(topics), 0);
        String topic = ((TextView) tag.findViewById(R.id.textViewTag)).getText().toString();
        assertTrue(topic, topic.equals("Hope") || topic.equals("Happiness"));
        tag.findViewById(R.id.cardView).performClick();
        assertEquals(TopicsQuotes.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(topic, prefs().getString("sp_name", ""));
    }

    @Test
    public void aConnectionErrorShowsReloadWhichReloadsAllThreePagesAndAnEmptyAnswerShowsTheEmptyText() throws Exception {
        openMain();
        Fragment[] pages = new Fragment[3];
        // All three pages load while every connection fails.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            openQuotesTab();
            pages[0] = page(QuotesFragment.getInstance());
            pages[1] = page(AuthorsFragment.getInstance());
            pages[2] = page(TopicsFragment.getInstance());
            for (Fragment p : pages) {
                View reload = p.getView().findViewById(R.id.linearLayoutReload);
                idleUntil(() -> reload.getVisibility() == View.VISIBLE, 10000);
                // The spinner has to stop as well as Reload appearing.
                assertEquals(false, ((SwipeRefreshLayout) p.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
            }
        }
        // Reload on one page reloads all three pages.
        pages[0].getView().findViewById(R.id.buttonReload).performClick();
        idleUntil(() -> count(pages[0]) == 6 && count(pages[1]) == 6 && count(pages[2]) == 7, 10000);
        for (Fragment p : pages) assertEquals(View.GONE, p.getView().findViewById(R.id.linearLayoutReload).getVisibility());

        View empty = pages[0].getView().findViewById(R.id.nestedScrollViewEmpty);
        SwipeRefreshLayout swipe = pages[0].getView().findViewById(R.id.swipeRefreshLayout);
        // A successful answer with no rows shows the empty view.
        try (AutoCloseable server = QuotesSupport.answer(200, "{\"jsonResult\":[]}")) {
            pull(swipe);
            idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000);
        }
        assertEquals("No quotes found.", ((TextView) pages[0].getView().findViewById(R.id.textViewEmpty)).getText().toString());
        assertEquals(false, swipe.isRefreshing());
        // any other error (here HTTP 500) shows the reload button and stops the spinner too
        try (AutoCloseable server = QuotesSupport.answer(500, "")) {
            pull(swipe);
            idleUntil(() -> TestSupport.showsReload(pages[0].getView()), 10000);
        }
    }

    @Test
    public void reloadGetsTheNextPageThatFailedAndLeavesFullListsWhole() throws Exception {
        openMain();
        openQuotesTab();
        Fragment quotes = page(QuotesFragment.getInstance());
        Fragment authors = page(AuthorsFragment.getInstance());
        Fragment topics = page(TopicsFragment.getInstance());
        idleUntil(() -> count(quotes) == 6 && count(authors) == 6 && count(topics) == 7, 10000);
        // the next quotes fail to come: Reload gets them, and the 6 authors and 7 topics stay
        View reload = quotes.getView().findViewById(R.id.linearLayoutReload);
        // Only the next page of quotes fails; the first page stays on screen.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            scrollToEnd(list(quotes));
            idleUntil(() -> reload.getVisibility() == View.VISIBLE, 10000);
        }
        quotes.getView().findViewById(R.id.buttonReload).performClick();
        // A fixed wait, since some of the counts checked must stay unchanged.
        TestSupport.settle(2000);
        assertEquals(12, count(quotes));
        assertEquals(6, count(authors));
        assertEquals(7, count(topics));
        // the authors fail to come: Reload keeps the 12 quote rows and adds the next page to them
        View authorsReload = authors.getView().findViewById(R.id.linearLayoutReload);
        try (AutoCloseable offline = QuotesSupport.offline()) {
            pull(authors.getView().findViewById(R.id.swipeRefreshLayout));
            idleUntil(() -> authorsReload.getVisibility() == View.VISIBLE, 10000);
        }
        authors.getView().findViewById(R.id.buttonReload).performClick();
        TestSupport.settle(2000);
        assertEquals(18, count(quotes));
        assertEquals(6, count(authors));
    }
}
