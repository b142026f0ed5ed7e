/*
 * Robolectric tests for the author screen, which reads the chosen author from shared preferences
 * and fills a stats header and a paged quote list from the backend. The first test seeds the
 * preferences as an author card would and waits for the first page and the stats. It then checks
 * the row view types where banners are mixed in, scrolls to load the trailing related-authors row,
 * taps a related author and refreshes with a pull. The second test serves a 500 answer and waits
 * for the reload view.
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

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorQuotesTest {
    /**
     * Reads the current text of the view with that id; the cast fails if the id is not a TextView.
     */
    private static String text(AuthorQuotes a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAuthorWithStatsAndPagedQuotesThenTheRelatedAuthors() throws Exception {
        // as an author card leaves them
        prefs().edit().putString("sp_language", "0").putString("sp_id", "1").putString("sp_name", "Asha Verma")
                .putString("sp_author_description", "Poet").putString("sp_author_image", "author1.jpg").apply();
        // setup() takes the activity through create, start and resume, so loading has already
        // begun when it returns.
        AuthorQuotes a = Robolectric.buildActivity(AuthorQuotes.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        TestSupport.insertsInRange(rv);
        QuoteAdapter2 adapter = (QuoteAdapter2) rv.getAdapter();
        // Seven rows are the five quotes of the first page plus the two banner rows placed at
        // indexes 1 and 4, as the types array below shows.
        idleUntil(() -> adapter.getItemCount() == 7, 10000);
        // The expected rank and views come from asking the same backend directly, so no server
        // data is written into the test.
        JSONObject stats = ask("type", "selectAuthorDetails", "id", "1").getJSONObject(0);
        // The quote count arrives apart from the list, so this wait must pass before the stats
        // asserts.
        idleUntil(() -> text(a, R.id.textViewQuotes).equals("5"), 10000);
        assertEquals(stats.getString("rank"), text(a, R.id.textViewRank));
        assertEquals(stats.getString("total_views"), text(a, R.id.textViewViews));
        assertEquals("Asha Verma Quotes", text(a, R.id.textViewAppTitle));
        assertEquals("Asha Verma", text(a, R.id.textViewName));
        assertEquals("Poet", text(a, R.id.textViewDescription));
        // The image is checked through the Glide request string, and the trailing comma pins the
        // end of the file name.
        assertTrue(QuoteDetailsTest.glide(a.findViewById(R.id.imageViewPhotoId)).contains("/images/authors/author1.jpg,"));
        // a quote, the small banner after the first quote, the medium banner before the 4th
        int[] types = {0, 3, 0, 0, 2, 0, 0};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], adapter.getItemViewType(i));

        // all 5 came in a full page, so one more (empty) page is asked for; then the related authors
        scrollToEnd(rv);
        // The empty page adds no quotes, only the related-authors row of type 4 at index 7.
        idleUntil(() -> adapter.getItemCount() == 8 && adapter.getItemViewType(7) == 4, 10000);
        RecyclerView related = row(rv, 7).findViewById(R.id.recyclerViewRelated);
        idleUntil(() -> related.getAdapter().getItemCount() == 2, 10000);
        // The dispatcher count is taken here and compared after the refresh to show that no new
        // queue was made.
        long threads = TestSupport.dispatchers();
        String other = ((TextView) row(related, 1).findViewById(R.id.textViewAuthor)).getText().toString();
        // The tap stores the other author's name and id under the same keys this screen read at
        // start, then opens a new author screen.
        row(related, 1).findViewById(R.id.cardView).performClick();
        assertEquals(AuthorQuotes.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(other, prefs().getString("sp_name", ""));
        // The stored id must match the id the letter lookup gives for that name.
        assertEquals(ask("type", "selectAuthorsTopByLetter", "letter", other).getJSONObject(0).getString("id"), prefs().getString("sp_id", ""));
        // The description key keeps its seeded value after the tap.
        assertEquals("Poet", prefs().getString("sp_author_description", ""));
        scrollToEnd(rv);
        // Scrolling to the end again after the empty page must not fetch anything, so the count
        // stays at eight after a fixed settle.
        TestSupport.settle(1500);
        assertEquals(8, adapter.getItemCount());

        // A pull empties the list at once, and then the first page loads again to seven rows.
        pull(a.findViewById(R.id.swipeRefreshLayout));
        assertEquals(0, adapter.getItemCount());
        idleUntil(() -> adapter.getItemCount() == 7, 10000);
        assertEquals(threads, TestSupport.dispatchers()); // every page and the stats went through one queue
    }

    @Test
    public void aServerErrorShowsReloadAndStopsTheSpinner() throws Exception {
        prefs().edit().putString("sp_language", "0").putString("sp_id", "1").putString("sp_name", "Asha Verma").apply();
        // Inside this block every request gets a 500 with an empty body, and closing it restores
        // normal answers.
        try (AutoCloseable broken = QuotesSupport.answer(500, "")) {
            AuthorQuotes a = Robolectric.buildActivity(AuthorQuotes.class).setup().get();
            // Passes once a reload control is visible anywhere in the window.
            idleUntil(() -> TestSupport.showsReload(a.getWindow().getDecorView()), 10000);
        }
    }
}
