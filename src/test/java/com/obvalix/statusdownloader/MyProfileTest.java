/*
 * Covers MyProfile as opened from the drawer photo of a signed-in user: the header's name, email,
 * likes count and photo, the liked-quotes and liked-facts tabs, reloading them by a pull, opening
 * a row, and renaming through EditProfile. A second test checks that the header takes the
 * FirebaseAuth display name when the stored name is empty. A third checks that a server error
 * shows the reload view on the quotes tab. Emails include System.nanoTime(), so every run uses an
 * address not used before.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.obvalix.statusmaster.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    static String text(MyProfile profile, int id) {
        // Casts to TextView and returns its current text; it is used inside idleUntil lambdas that
        // poll the header.
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The drawer photo, as a signed-in user taps it. */
    static MyProfile openProfile(MainActivity main) {
        main.findViewById(R.id.imageViewPhotoId).performClick();
        // The click only records a start request in the shadow, so the profile is built from that
        // exact intent to keep any extras it carries.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfile.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(MyProfile.class, opened).setup().get();
    }

    @Test
    public void profileShowsUserLikedQuotesAndFactsAndSavesNewName() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        String email = "profile" + System.nanoTime() + "@example.com";
        AppStart.signIn(main, "Ravi Reader", email);

        // The quote to show is chosen through sp_id and sp_name before QuoteDetails is built, here
        // quote 6.
        TestSupport.prefs().edit().putString("sp_id", "6").putString("sp_name", "John Miller").apply();
        QuoteDetails quote = Robolectric.buildActivity(QuoteDetails.class).setup().get();
        // Like is clicked only after the title has loaded.
        TestSupport.idleUntil(() -> ((TextView) quote.findViewById(R.id.textViewTitle)).getText().length() > 0, 60000);
        quote.findViewById(R.id.imageViewLikeUnlike).performClick();
        // A fact, id 4, is liked as well, so the profile should later count two likes.
        FactDetailsTest.open("4", "History").findViewById(R.id.imageViewLikeUnlike).performClick();
        TestSupport.settle(3000);

        MyProfile profile = openProfile(main);
        // Likes must reach "2": one quote and one fact liked above.
        TestSupport.idleUntil(() -> text(profile, R.id.textViewLikes).equals("2") && text(profile, R.id.textViewName).equals("Ravi Reader"), 60000);
        assertEquals(email, text(profile, R.id.textViewEmailId));
        ImageView photo = profile.findViewById(R.id.imageViewPhotoId);
        TestSupport.idleUntil(() -> photo.getDrawable() != null, 60000);

        // Each fragment is reached through its static getInstance() holder and cast to Fragment;
        // requireView() throws if its view is not yet created.
        RecyclerView quotes = ((Fragment) ProfileQuotesFragment.getInstance().get()).requireView().findViewById(R.id.recyclerView);
        RecyclerView facts = ((Fragment) MyProfileFactsFragment.getInstance().get()).requireView().findViewById(R.id.recyclerView);
        // Waits until both lists are filled; the facts tab must hold exactly 2 rows.
        TestSupport.idleUntil(() -> quotes.getAdapter().getItemCount() > 0 && facts.getAdapter().getItemCount() == 2, 60000);
        // a pull loads each page again
        TestSupport.insertsInRange(quotes);
        TestSupport.insertsInRange(facts);
        TestSupport.pull(((Fragment) ProfileQuotesFragment.getInstance().get()).requireView().findViewById(R.id.swipeRefreshLayout));
        TestSupport.pull(((Fragment) MyProfileFactsFragment.getInstance().get()).requireView().findViewById(R.id.swipeRefreshLayout));
        TestSupport.idleUntil(() -> quotes.getAdapter().getItemCount() > 0 && facts.getAdapter().getItemCount() == 2, 60000);
        // Opening row 0 of the quotes stores that quote's id, and "6" matches the quote liked
        // above.
        AppStart.clickRow(quotes, 0, R.id.frameLayout);
        assertEquals(QuoteDetails.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("6", TestSupport.prefs().getString("sp_id", ""));
        AppStart.clickRow(facts, 0, R.id.frameLayout);
        assertEquals(FactDetails.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", TestSupport.prefs().getString("sp_id", ""));

        // The square photo frame opens EditProfile.
        profile.findViewById(R.id.squareFrameLayout).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditProfile.class.getName(), edit.getComponent().getClassName());
        EditProfile editor = Robolectric.buildActivity(EditProfile.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.editTextName);
        assertEquals("Ravi Reader", name.getText().toString());
        name.setText("Ravi R. Reader");
        editor.findViewById(R.id.buttonSave).performClick();
        // Saving must finish the editor, and the new name must reach the profile header, which is
        // still open.
        TestSupport.idleUntil(() -> text(profile, R.id.textViewName).equals("Ravi R. Reader"), 60000);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void headerFallsBackToTheSignedInAccount() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        String email = "nameless" + System.nanoTime() + "@example.com";
        AppStart.signIn(main, "", email); // the server keeps an empty name
        // The display name is set on the account after sign-in, so the header has to read it from
        // FirebaseAuth when the stored name is empty.
        FirebaseAuth.getInstance().getCurrentUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Account Name").build());
        MyProfile profile = openProfile(main);
        TestSupport.idleUntil(() -> text(profile, R.id.textViewName).equals("Account Name"), 60000);
        assertEquals(email, text(profile, R.id.textViewEmailId));
        // A fresh account has liked nothing, so the count shows "0".
        assertEquals("0", text(profile, R.id.textViewLikes));
    }

    @Test
    public void aServerErrorShowsReloadOnTheQuotesTab() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        AppStart.signIn(main, "Ravi Reader", "offline" + System.nanoTime() + "@example.com");
        // try-with-resources limits the 500 answer to this block.
        try (AutoCloseable broken = QuotesSupport.answer(500, "")) {
            openProfile(main);
            View quotes = ((Fragment) ProfileQuotesFragment.getInstance().get()).requireView();
            TestSupport.idleUntil(() -> TestSupport.showsReload(quotes), 60000);
        }
    }
}
