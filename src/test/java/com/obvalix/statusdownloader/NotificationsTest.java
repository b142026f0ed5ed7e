/*
 * Tests the Notifications screen, opened by the bell on MainActivity, with a quotes tab and a
 * facts tab. Opening it resets the sp_fcm_facts flag; both lists then fill from the server. Rows
 * show a title and a time-ago date, and tapping a row stores its id and name in the prefs before
 * starting the details screen. Other tests cover the reload view after an unreachable server or a
 * 500 answer, and closing the screen while answers are still pending.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static View page(Object fragmentRef) {
        return ((Fragment) fragmentRef).requireView();
    }

    static String rowText(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row with no bound holder, so the
        // list is laid out, scrolled to the row and laid out again before the text is read.
        AppStart.layout(list);
        list.scrollToPosition(position);
        AppStart.layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void bellOpensQuotesAndFactsOfTheNotificationsAndTapOpensThem() throws Exception {
        AppStart.seed();
        // A pending fact flag is set first, so the bell click can be seen resetting it to "0".
        TestSupport.prefs().edit().putString("sp_fcm_facts", "1").apply();
        MainActivity main = AppStart.main();
        main.findViewById(R.id.imageViewNotifications).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Notifications.class.getName(), opened.getComponent().getClassName());
        assertEquals("0", TestSupport.prefs().getString("sp_fcm_facts", ""));

        Notifications screen = Robolectric.buildActivity(Notifications.class, opened).setup().get();
        RecyclerView quotes = page(QuotesFragment2.getInstance().get()).findViewById(R.id.recyclerView);
        RecyclerView facts = page(NotificationsFragment.getInstance().get()).findViewById(R.id.recyclerView);
        // Exact row counts, banner rows included, for the seeded server data.
        TestSupport.idleUntil(() -> quotes.getAdapter().getItemCount() == 19 && facts.getAdapter().getItemCount() == 14, 60000);

        // newest first, a banner before every ten; the date as "time ago"
        assertEquals("Sealed honey does not spoil.", rowText(facts, 1, R.id.textViewTitle));
        // the date that the server gave the fact, as the screen reads it
        String dated = QuotesSupport.ask("type", "selectFactsById", "id", "2", "user_id", "").getJSONObject(0).getString("date");
        // The server date is parsed as dd-MM-yyyy in the US locale and passed through the same
        // MyUtility.getTimeAgo the screen uses, so the assertion does not depend on today's date.
        long date = new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(dated).getTime();
        assertEquals(MyUtility.getTimeAgo(screen, date), rowText(facts, 2, R.id.textViewDate));
        AppStart.clickRow(facts, 2, R.id.frameLayout);
        assertEquals(FactDetails.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Row 2 is fact 2; its id and its name "Space" are stored for FactDetails.
        assertEquals("2", TestSupport.prefs().getString("sp_id", ""));
        assertEquals("Space", TestSupport.prefs().getString("sp_name", ""));

        assertEquals("Every morning is a new page; write it well.", rowText(quotes, 1, R.id.textViewTitle));
        AppStart.clickRow(quotes, 1, R.id.frameLayout);
        assertEquals(QuoteDetails.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", TestSupport.prefs().getString("sp_id", ""));
    }

    @Test
    public void reloadAfterUnreachableServerReloadsBothTabs() throws Exception {
        AppStart.seed();
        View quotesPage;
        View factsPage;
        // Closing offline at the end of the block lets the later reload reach the server.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            Robolectric.buildActivity(Notifications.class).setup();
            quotesPage = page(QuotesFragment2.getInstance().get());
            factsPage = page(NotificationsFragment.getInstance().get());
            View q = quotesPage.findViewById(R.id.linearLayoutReload);
            View f = factsPage.findViewById(R.id.linearLayoutReload);
            TestSupport.idleUntil(() -> q.getVisibility() == View.VISIBLE && f.getVisibility() == View.VISIBLE, 60000);
        }
        RecyclerView quotes = quotesPage.findViewById(R.id.recyclerView);
        RecyclerView facts = factsPage.findViewById(R.id.recyclerView);
        TestSupport.insertsInRange(quotes);
        TestSupport.insertsInRange(facts);
        // One reload click on the facts tab must refill both tabs and hide the quotes tab's reload
        // view too.
        factsPage.findViewById(R.id.buttonReload).performClick();
        TestSupport.idleUntil(() -> quotes.getAdapter().getItemCount() == 19 && facts.getAdapter().getItemCount() == 14, 60000);
        assertEquals(View.GONE, quotesPage.findViewById(R.id.linearLayoutReload).getVisibility());
    }

    @Test
    public void aServerErrorShowsReloadAndAnAnswerAfterTheScreenClosedIsDropped() throws Exception {
        AppStart.seed();
        try (AutoCloseable broken = QuotesSupport.answer(500, "")) {
            Robolectric.buildActivity(Notifications.class).setup();
            View facts = page(NotificationsFragment.getInstance().get());
            TestSupport.idleUntil(() -> TestSupport.showsReload(facts), 60000);
        }
        // the screen closes while both tabs wait for their answers
        Robolectric.buildActivity(Notifications.class).setup().pause().stop().destroy();
        TestSupport.settle(3000);
    }
}
