/*
 * Tests the quotes screen for a topic: paging, stats, the related-topics row that ends paging, and
 * a topic too small to fill the first page. The helper open() writes the language and the tag into
 * the preferences and then builds TopicsQuotes. Expected stats and related-tag counts are fetched
 * with QuotesSupport.ask from the same requests the screen makes, so only quote counts are fixed
 * in the test. Rows are found with QuotesSupport.row, and scrollToEnd triggers the next page.
 */
package com.obvalix.statusdownloader;

import static com.obvalix.statusdownloader.QuotesSupport.ask;
import static com.obvalix.statusdownloader.QuotesSupport.row;
import static com.obvalix.statusdownloader.QuotesSupport.scrollToEnd;
import static com.obvalix.statusdownloader.TestSupport.idleUntil;
import static com.obvalix.statusdownloader.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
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
public class TopicsQuotesTest {
    private static TopicsQuotes open(String tag) {
        // apply() updates the in-memory preferences at once, so the values are readable when
        // setup() creates the activity on the next line.
        prefs().edit().putString("sp_language", "0").putString("sp_name", tag).apply();
        return Robolectric.buildActivity(TopicsQuotes.class).setup().get();
    }

    private static String text(TopicsQuotes t, int id) {
        return ((TextView) t.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTopicsStatsAndPagedQuotesThenTheRelatedTopics() throws Exception {
        TopicsQuotes t = open("Life");
        RecyclerView rv = t.findViewById(R.id.recyclerView);
        TestSupport.insertsInRange(rv);
        QuoteAdapter2 adapter = (QuoteAdapter2) rv.getAdapter();
        idleUntil(() -> adapter.getItemCount() == 7, 10000);
        // Five type-0 rows are quotes, and the types 3 and 2 at 1 and 4 are the other row kinds: 5
        // of Life's 7 quotes plus 2 gives 7 rows.
        int[] types = {0, 3, 0, 0, 2, 0, 0};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], adapter.getItemViewType(i));
        // The view count is read from the backend, not written into the test, so it holds whatever
        // the data says.
        JSONObject stats = ask("type", "selectTopicDetails", "tag", "Life").getJSONObject(0);
        // "7" is the topic's quote total, which the screen fills from its own request.
        idleUntil(() -> text(t, R.id.textViewQuotes).equals("7"), 10000);
        assertEquals(stats.getString("total_views"), text(t, R.id.textViewViews));
        assertEquals("Life Quotes", text(t, R.id.textViewAppTitle));
        assertEquals("Life", text(t, R.id.textViewName));

        // the second page has 2 of the 7: paging ends with the related topics row
        scrollToEnd(rv);
        // 7 rows plus the last 2 quotes plus the related row give 10, with the related row (type
        // 5) last at index 9.
        idleUntil(() -> adapter.getItemCount() == 10 && adapter.getItemViewType(9) == 5, 10000);
        RecyclerView related = row(rv, 9).findViewById(R.id.recyclerViewRelated);
        // The expected row count comes from the same request with paging at 0 and a limit of 10.
        int expected = ask("type", "selectTagsRelated", "category", "Life", "next", "0", "limit", "10").length();
        idleUntil(() -> related.getAdapter().getItemCount() == expected, 10000);
        // The tag text is read before the click, because the click starts a new screen and
        // overwrites "sp_name".
        String tag = ((TextView) row(related, 0).findViewById(R.id.textViewTag)).getText().toString();
        row(related, 0).findViewById(R.id.cardView).performClick();
        assertEquals(TopicsQuotes.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertEquals(tag, prefs().getString("sp_name", ""));
        // After the related row, further scrolling must load nothing: real and app time pass, and
        // the count stays at 10.
        scrollToEnd(rv);
        TestSupport.settle(1500);
        assertEquals(10, adapter.getItemCount());

        // a page of 4 (Wisdom has 4 quotes) still asks for the next one before the related row
        TopicsQuotes w = open("Wisdom");
        RecyclerView wrv = w.findViewById(R.id.recyclerView);
        // 4 quotes plus 2 other rows make 6; the settle and the check on the next lines show that
        // nothing more is requested until the list is scrolled.
        idleUntil(() -> wrv.getAdapter().getItemCount() == 6, 10000);
        TestSupport.settle(500);
        assertEquals(6, wrv.getAdapter().getItemCount());
        scrollToEnd(wrv);
        // The next page brings no quotes, only the related row at index 6.
        idleUntil(() -> wrv.getAdapter().getItemCount() == 7 && wrv.getAdapter().getItemViewType(6) == 5, 10000);
    }
}
