/*
 * Drives the facts screen for the tag stored under "sp_name" from first load to leaving it. The
 * test opens TopicsFacts, waits on real threads for the totals, and then waits for the first page
 * of rows. It scrolls to load the last fact and the related-tags row, then clicks a related tag.
 * That click should start TopicsFacts again with the clicked tag written back to "sp_name".
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicsFactsTest {

    @Test
    public void topicShowsTotalsPagesFactsThenRelatedTagsOpenTopic() throws Exception {
        AppStart.seed();
        TestSupport.prefs().edit().putString("sp_name", "Science").apply();
        TopicsFacts topic = Robolectric.buildActivity(TopicsFacts.class).setup().get();
        RecyclerView list = topic.findViewById(R.id.recyclerView);
        // The check is registered before any reply arrives, so every insert notice is checked from
        // the first page on, including those of the related-tags list once its row attaches.
        TestSupport.insertsInRange(list);
        assertEquals("Science Facts", ((TextView) topic.findViewById(R.id.textViewAppTitle)).getText().toString());
        assertEquals("Science", ((TextView) topic.findViewById(R.id.textViewName)).getText().toString());
        TextView total = topic.findViewById(R.id.textViewFacts);
        // The count arrives from the network on another thread, so it is polled with a timeout
        // instead of being asserted at once.
        TestSupport.idleUntil(() -> total.getText().toString().equals("6"), 60000);
        assertTrue(((TextView) topic.findViewById(R.id.textViewViews)).getText().toString().matches("\\d+"));

        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 7, 60000); // 5 facts, a small and a medium banner
        // The two banner rows sit at positions 1 and 4 and are told apart by their view types; the
        // remaining five rows are facts.
        assertEquals(3, list.getAdapter().getItemViewType(1));
        assertEquals(2, list.getAdapter().getItemViewType(4));
        // The list is laid out before scrolling so it has measured rows; a 5000-pixel scroll runs
        // past the end and asks for the next page.
        AppStart.layout(list);
        list.scrollBy(0, 5000);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 9, 60000); // the 6th fact, then the related tags
        // 7 rows, plus the sixth fact, plus the related-tags row make 9, and the related-tags row
        // is last at index 8 with type 4.
        assertEquals(4, list.getAdapter().getItemViewType(8));

        AppStart.layout(list);
        list.scrollToPosition(8);
        AppStart.layout(list);
        // findViewHolderForAdapterPosition only finds attached rows, so row 8 is scrolled into
        // view and laid out first.
        RecyclerView tags = list.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.recyclerViewRelated);
        TestSupport.idleUntil(() -> tags.getAdapter().getItemCount() == 4, 60000);
        AppStart.clickRow(tags, 0, R.id.cardView);
        // The click starts the same screen class again rather than updating this one.
        assertEquals(TopicsFacts.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Nature", TestSupport.prefs().getString("sp_name", ""));
    }
}
