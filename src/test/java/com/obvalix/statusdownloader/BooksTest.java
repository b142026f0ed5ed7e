/*
 * Tests for the book search screen, which is opened by an explicit intent to its declared class.
 * The first test follows the default author query, a typed search, a pull-to-refresh, and an
 * offline pull that shows reload. It ends with a reload served by a canned answer. The second test
 * serves thirty books per request and checks the paging parameters in the requested paths.
 */
package com.obvalix.statusdownloader;

import static com.obvalix.statusdownloader.TestSupport.pull;
import static com.obvalix.statusdownloader.QuotesSupport.row;
import static com.obvalix.statusdownloader.QuotesSupport.scrollToEnd;
import static com.obvalix.statusdownloader.TestSupport.app;
import static com.obvalix.statusdownloader.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Books: nothing in the app opens it; it is started by an intent to the declared activity. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    /**
     * Resolving the intent first proves the manifest declares the activity; resolveActivity gives
     * null when nothing matches.
     */
    private static Books start() {
        Intent intent = new Intent().setClassName(app(), "com.obvalix.statusdownloader.Books");
        assertTrue(app().getPackageManager().resolveActivity(intent, 0) != null);
        return Robolectric.buildActivity(Books.class, intent).setup().get();
    }

    /**
     * Reads the title text of the row at index i.
     */
    private static String title(RecyclerView rv, int i) throws Exception {
        return ((TextView) row(rv, i).findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void searchesAuthorFirstThenTheTypedTextAndRefreshes() throws Exception {
        Books b = start();
        RecyclerView rv = b.findViewById(R.id.recyclerView);
        // With no typed text the search runs on the author query, which returns four results here.
        idleUntil(() -> rv.getAdapter().getItemCount() == 4, 10000);
        long threads = TestSupport.dispatchers();
        for (int i = 0; i < 4; i++) assertTrue(title(rv, i).contains("Author"));
        // The cover is checked through the Glide request's model string.
        assertTrue(QuoteDetailsTest.glide(row(rv, 0).findViewById(R.id.squareImageView)).contains("model=https://www.googleapis.com/books/thumbs/book"));
        ((EditText) b.findViewById(R.id.editTextSearchView)).setText(" Ravi ");
        idleUntil(() -> rv.getAdapter().getItemCount() == 2, 10000);
        assertEquals("Letters to a Young Author", title(rv, 0));
        pull(b.findViewById(R.id.swipeRefreshLayout));
        // A pull clears the rows before the same search comes back with two.
        assertEquals(0, rv.getAdapter().getItemCount());
        idleUntil(() -> rv.getAdapter().getItemCount() == 2, 10000);
        // Inside this block network requests fail, so a pull ends with the reload layout shown.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            pull(b.findViewById(R.id.swipeRefreshLayout));
            idleUntil(() -> b.findViewById(R.id.linearLayoutReload).getVisibility() == View.VISIBLE, 10000);
        }
        // Reload refetches this list; a book without imageLinks is kept, and so are the ones after it.
        try (QuotesSupport.Canned server = QuotesSupport.answer(200, "{\"items\":[{\"volumeInfo\":{\"title\":\"No cover\"}},"
                + "{\"volumeInfo\":{\"title\":\"Cover\",\"imageLinks\":{\"thumbnail\":\"https://www.googleapis.com/books/thumbs/book1.jpg\"}}}]}")) {
            // Reload fetches the same list again. The canned reply has two items, the first with
            // no imageLinks, and both must appear in order.
            b.findViewById(R.id.buttonReload).performClick();
            idleUntil(() -> rv.getAdapter().getItemCount() == 2, 10000);
            assertEquals("No cover", title(rv, 0));
        }
        // The dispatcher count is the same as after the first load, across search, refresh,
        // offline and reload.
        assertEquals(threads, TestSupport.dispatchers());
    }

    @Test
    public void asksForThirtyAtATimeFromTheCountAlreadyShown() throws Exception {
        // Thirty items make one full page, so reaching the end asks for the next one.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            items.append(i > 0 ? "," : "").append("{\"volumeInfo\":{\"title\":\"Book ").append(i)
                    .append("\",\"imageLinks\":{\"thumbnail\":\"https://www.googleapis.com/books/thumbs/book1.jpg\"}}}");
        }
        try (QuotesSupport.Canned server = QuotesSupport.answer(200, "{\"items\":[" + items + "]}")) {
            Books b = start();
            RecyclerView rv = b.findViewById(R.id.recyclerView);
            idleUntil(() -> rv.getAdapter().getItemCount() == 30, 10000);
            scrollToEnd(rv);
            // The canned server sends the same thirty again, so the second page brings the total
            // to sixty.
            idleUntil(() -> rv.getAdapter().getItemCount() == 60, 10000);
            // bodies records the request paths. The first starts at index 0, and a later one
            // starts at 30, the count already shown, with maxResults 30 both times.
            assertTrue(server.bodies.get(0), server.bodies.get(0).startsWith("/books/v1/volumes?q=author&download=epub&startIndex=0&maxResults=30"));
            assertTrue(server.bodies.stream().anyMatch(r -> r.startsWith("/books/v1/volumes?q=author&download=epub&startIndex=30&maxResults=30")));
        }
    }
}
