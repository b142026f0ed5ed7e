/*
 * Robolectric tests of the QuoteDetails screen, whose data comes over HTTPS from the quotes server
 * that QuotesSupport also queries directly, so many expected values are read from the server
 * rather than written into the test. Each test seeds shared preferences the way a quote row does,
 * or passes an explicit intent, then waits for the quote layout before touching any views. The
 * screens hand data to one another only through those preferences (sp_id, sp_name, sp_language and
 * the author keys), so each click's preference check has to run before the next click overwrites
 * the same keys. Glide loads are checked through the request tag on the target view, not through
 * pixels.
 */
package com.obvalix.statusdownloader;

import static com.obvalix.statusdownloader.QuotesSupport.ask;
import static com.obvalix.statusdownloader.QuotesSupport.quote;
import static com.obvalix.statusdownloader.TestSupport.app;
import static com.obvalix.statusdownloader.TestSupport.idleUntil;
import static com.obvalix.statusdownloader.TestSupport.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuoteDetailsTest {

    /** As the quote rows open it: the quote id and author name in prefs. */
    private static QuoteDetails open(String language, String id) throws Exception {
        // The author name comes from the server's row for the quote, asked with an empty user id,
        // so sp_name holds exactly what a row would store; apply() is enough here because the
        // in-memory preferences change at once.
        prefs().edit().putString("sp_language", language).putString("sp_id", id)
                .putString("sp_name", quote(id, "").getString("author_name")).apply();
        // setup() takes the activity through create, start and resume; only after that does the
        // test wait for the content.
        QuoteDetails d = Robolectric.buildActivity(QuoteDetails.class).setup().get();
        // The content layout turning visible is the sign that the quote has been bound; checks
        // made before it would read empty views.
        TestSupport.stepUntil(() -> d.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE, 10000);
        // the quote has come, and with it the list of related quotes, which are asked for now
        TestSupport.insertsInRange((RecyclerView) d.findViewById(R.id.recyclerViewRelated));
        return d;
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What Glide was last asked to load into the view. */
    static String glide(View v) {
        // String.valueOf turns a missing tag into "null", so an unloaded view fails the contains
        // checks instead of throwing; callers search for "model=<value>," with the trailing comma,
        // so the whole model value must match and not just its start.
        return String.valueOf(v.getTag(R.id.glide_custom_view_target_tag));
    }

    /**
     * Same as the activity overload, for views inside a bottom sheet or another dialog.
     */
    private static String text(Dialog a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheQuoteInTheLanguageWithTagsRelatedQuotesSpeechAndLinks() throws Exception {
        // Language "0" picks the English title and image; ids are strings because the screen reads
        // them back from preferences.
        QuoteDetails d = open("0", "17");
        JSONObject q = quote("17", "");
        // The app bar shows the author name followed by " Quote".
        assertEquals("Asha Verma Quote", text(d, R.id.textViewAppTitle));
        assertEquals(q.getString("title"), text(d, R.id.textViewTitle));
        assertEquals("Asha Verma", text(d, R.id.textViewAuthorName));
        assertEquals("Happiness", text(d, R.id.textViewTag1));
        assertEquals("Love", text(d, R.id.textViewTag2));
        assertTrue(glide(d.findViewById(R.id.imageViewAuthor)).contains("model=https://www.quotes.example/images/quotes/quote17.jpg,"));
        RecyclerView related = d.findViewById(R.id.recyclerViewRelated);
        // The same request the screen sends for its related list, with both tags and a limit of 5,
        // asked directly so the expected rows and their order are known.
        org.json.JSONArray expected = ask("type", "selectQuotesRelatedByTags", "quote_id", "17", "tag1", "Happiness", "tag2", "Love", "limit", "5");
        // Related rows arrive asynchronously, so the count is polled until it matches.
        idleUntil(() -> related.getAdapter().getItemCount() == expected.length(), 10000);
        // Guards against a pass where both lists are empty and the related checks below prove
        // nothing.
        assertTrue(expected.length() > 0);

        // The activity creates the TextToSpeech; its shadow exposes the init listener, the last
        // spoken text and the language that was set.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS); // the engine is ready
        d.findViewById(R.id.imageViewSpeak).performClick();
        // The spoken line is the title, then " Quote By ", then the author name.
        assertEquals(q.getString("title") + " Quote By Asha Verma", tts.getLastSpokenText());
        assertEquals(Locale.ENGLISH, tts.getCurrentLanguage());
        // Opening a related quote starts a fresh QuoteDetails and hands over its quote id through
        // sp_id, as open() does.
        QuotesSupport.row(related, 0).performClick();
        assertEquals(QuoteDetails.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals(expected.getJSONObject(0).getString("quote_id"), prefs().getString("sp_id", ""));

        // A tag opens TopicsQuotes with the tag name in sp_name, replacing the value set above, so
        // it is checked right away.
        d.findViewById(R.id.textViewTag2).performClick();
        assertEquals(TopicsQuotes.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Love", prefs().getString("sp_name", ""));
        // The author name opens AuthorQuotes and stores the author's id, name, description and
        // image file name.
        d.findViewById(R.id.textViewAuthorName).performClick();
        assertEquals(AuthorQuotes.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", prefs().getString("sp_id", ""));
        assertEquals("Asha Verma", prefs().getString("sp_name", ""));
        assertEquals("Poet", prefs().getString("sp_author_description", ""));
        assertEquals("author1.jpg", prefs().getString("sp_author_image", ""));

        // any other language than "0" is Hindi
        QuoteDetails hindi = open("1", "17");
        // title_hindi replaces title, and the image path gains a hindi folder before the file
        // name.
        assertEquals(q.getString("title_hindi"), text(hindi, R.id.textViewTitle));
        assertTrue(glide(hindi.findViewById(R.id.imageViewAuthor)).contains("/images/quotes/hindi/quote17.jpg,"));
    }

    @Test
    public void upToFourTagsAreShownAndSentForTheRelatedQuotes() throws Exception {
        JSONObject q = quote("4", "");
        // Five comma-separated tags, one more than the screen can show.
        q.put("tags", "Love,Hope,Life,Wisdom,Success");
        // Every request, the quote lookup and the related one alike, gets this single quote;
        // closing the server puts the network back.
        try (QuotesSupport.Canned server = QuotesSupport.answer(200, "{\"jsonResult\":[" + q + "]}")) {
            QuoteDetails d = open("0", "4");
            // The fourth tag view holds the fourth name, so the list is cut after four and not
            // earlier.
            assertEquals("Wisdom", text(d, R.id.textViewTag4));
            // bodies holds the URI and the decoded body of each request, so the related request is
            // found by its type value.
            idleUntil(() -> server.bodies.stream().anyMatch(b -> b.contains("selectQuotesRelatedByTags")), 10000);
            String related = server.bodies.stream().filter(b -> b.contains("selectQuotesRelatedByTags")).findFirst().get();
            // The body is the failure message; the fifth tag must be absent from the parameters
            // sent.
            assertTrue(related, related.contains("tag1=Love") && related.contains("tag4=Wisdom") && !related.contains("Success"));
        }
    }

    @Test
    public void likeAsksToSignInAndThenTogglesTheLikeOnTheServerWhenOnline() throws Exception {
        TestSupport.device();
        // Signed out, the like cannot act directly and has to ask for sign-in first.
        FirebaseAuth.getInstance().signOut();
        // The sign-in request is started through MainActivity, so one has to exist before the like
        // is clicked; its shadow is the one that records the request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        QuoteDetails d = open("0", "12");
        View like = d.findViewById(R.id.imageViewLikeUnlike);
        like.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());

        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        // The sign-in screen runs with the same intent; its form is the first child of the content
        // view, holding name, email and submit in that order.
        ViewGroup form = (ViewGroup) s.findViewById(android.R.id.content);
        form = (ViewGroup) form.getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Liker");
        ((EditText) form.getChildAt(1)).setText("liker" + System.nanoTime() + "@example.com");
        form.getChildAt(2).performClick();
        // The result goes back to MainActivity, the activity that asked for it.
        shadowOf(main).receiveResult(signIn.intent, shadowOf(s).getResultCode(), null);
        // Sign-in has finished once a user id reaches preferences; that id is then used to read
        // the like state as this user sees it.
        idleUntil(() -> !prefs().getString("sp_user_id", "").isEmpty(), 10000);
        String user = prefs().getString("sp_user_id", "");
        // The like count before toggling, compared again after one like and one unlike.
        int likes = quote("12", user).getInt("likes");

        // The first click likes ("1") and the second unlikes ("0"); the heart image swaps at once
        // while the server state is polled.
        for (String state : new String[]{"1", "0"}) {
            like.performClick();
            // Glide's model here is the drawable resource id, so its decimal value appears in the
            // tag.
            int heart = state.equals("1") ? R.drawable.heart_like : R.drawable.heart_unlike;
            assertTrue(glide(like).contains("model=" + heart + ","));
            idleUntil(() -> state.equals(quote("12", user).optString("like_unlike")), 10000);
            TestSupport.settle(300);
        }
        // One like followed by one unlike leaves the count where it began.
        assertEquals(likes, quote("12", user).getInt("likes"));

        // With no active network the like shows only a toast, and the server state is still "0" a
        // second later.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        like.performClick();
        assertEquals(app().getString(R.string.check_connections), ShadowToast.getTextOfLatestToast());
        TestSupport.settle(1000);
        assertEquals("0", quote("12", user).getString("like_unlike"));
    }

    @Test
    public void downloadSavesTheImageOfTheLanguageAndShareOffersTheApps() throws Exception {
        TestSupport.device();
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Status Master/Quotes");
        // The download folder is taken from this preference.
        prefs().edit().putString("sp_download_quotes_path", folder.getPath()).apply();
        JSONObject before = quote("3", "");
        File saved = new File(folder, "quote3.jpg");
        // Hindi first, then English; both save as quote3.jpg in the same folder, so the file is
        // deleted before each round and its presence proves a fresh write.
        for (String language : new String[]{"1", "0"}) {
            saved.delete();
            QuoteDetails d = open(language, "3");
            d.findViewById(R.id.imageViewDownload).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            // The expected bytes are fetched straight from the server for that language's image.
            byte[] image = QuotesSupport.image(language.equals("0") ? "/quotes/quote3.jpg" : "/quotes/hindi/quote3.jpg");
            // The length check waits for the whole file, not just the first bytes written.
            idleUntil(() -> saved.exists() && saved.length() == image.length, 10000);
            assertArrayEquals(image, Files.readAllBytes(saved.toPath()));
            // The status text and button change about two seconds after the save, so the test
            // waits past that.
            TestSupport.settle(2100);
            assertEquals("Download completed", text(sheet, R.id.textViewDownloadingStatus));
            assertEquals("Done", ((Button) sheet.findViewById(R.id.buttonCancel)).getText().toString());
            // Done closes the sheet, and another dialog shows in its place; the rate-us dialog is
            // tested below.
            sheet.findViewById(R.id.buttonCancel).performClick();
            assertFalse(sheet.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing());
        }
        // One download is recorded on the server per round, two in all.
        idleUntil(() -> quote("3", "").optInt("downloads") == before.optInt("downloads") + 2, 10000);

        // With this package installed, its share icon sends to it directly; the other named app
        // stays uninstalled to test the toast.
        TestSupport.install("com.whatsapp");
        QuoteDetails d = open("0", "3");
        d.findViewById(R.id.imageViewShare).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // the image comes over the network; the apps show 2 s after it has been saved
        idleUntil(() -> sheet.findViewById(R.id.linearLayoutShare).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Share the quote with", text(sheet, R.id.textViewDownloadingStatus));
        sheet.findViewById(R.id.imageViewWhatsApp).performClick();
        // The send is ACTION_SEND_MULTIPLE aimed at the installed package, its text ends with the
        // store link built from the app's own package name, and the image goes as a content Uri of
        // the app's FileProvider.
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + d.getPackageName()));
        Uri uri = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals(app().getString(R.string.file_provider_authority), uri.getAuthority());
        // An app that is not installed gives a toast instead of starting anything.
        sheet.findViewById(R.id.imageViewFacebook).performClick();
        assertEquals("Facebook not installed on your device!", ShadowToast.getTextOfLatestToast());
        // Others opens the system chooser.
        sheet.findViewById(R.id.imageViewOthers).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
        // The server's share count is expected one above its value before this sheet.
        idleUntil(() -> quote("3", "").optInt("shares") == before.optInt("shares") + 1, 10000);

        // without the storage permission the permission screen opens; offline only a toast
        shadowOf(app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Without READ_MEDIA_IMAGES the download opens GrantPermission instead of the sheet.
        d.findViewById(R.id.imageViewDownload).performClick();
        assertEquals(GrantPermission.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // Permission back and network gone, so the click can fail only on the connection check.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The latest dialog before the click, compared afterwards to prove that no new sheet
        // opened.
        Dialog last = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.imageViewDownload).performClick();
        assertEquals(app().getString(R.string.check_connections), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == last);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterADownloadsDoneTheRateUsDialogShowsWholeAndRateUsOpensTheStore() throws Exception {
        TestSupport.device();
        prefs().edit().putString("sp_download_quotes_path",
                new File(Environment.getExternalStorageDirectory(), "Pictures/Status Master/Quotes").getPath()).apply();
        QuoteDetails d = open("0", "5");
        d.findViewById(R.id.imageViewDownload).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Done appears once the download has finished.
        idleUntil(() -> text(sheet, R.id.buttonCancel).equals("Done"), 10000);
        sheet.findViewById(R.id.buttonCancel).performClick();
        // Closing the sheet brings up the rate-us dialog.
        Dialog rate = ShadowDialog.getLatestDialog();
        TestSupport.settle(100);
        View button = rate.findViewById(R.id.buttonRateUs);
        assertTrue(button.getHeight() > 0);
        button.performClick();
        assertFalse(rate.isShowing());
        // Rate us closes the dialog and opens a market URI with the app's own package name.
        assertEquals(Uri.parse("market://details?id=" + d.getPackageName()), shadowOf(d).getNextStartedActivity().getData());
    }

    @Test
    public void openedFromANotificationItShowsItsQuoteAfterAReloadAndBackReturnsToMain() throws Exception {
        // sp_id is "1" here while the intent carries "9", so a screen showing quote 9 proves the
        // notification extras win over stored preferences; sp_fcm_quotes starts at "1" and back
        // must reset it to "0".
        prefs().edit().putString("sp_id", "1").putString("sp_fcm_quotes", "1").putString("sp_language", "0").apply();
        // The referrer extra names the messaging service, the entry path under test; CLEAR_TASK
        // leaves no other activity in the task.
        Intent intent = new Intent(app(), QuoteDetails.class).putExtra("referrer", "MyFirebaseMessagingService")
                .putExtra("sp_id", "9").putExtra("sp_name", "Maria Lopez").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        QuoteDetails d;
        // The first load happens while every connection fails, so the screen shows Reload instead
        // of the quote.
        try (AutoCloseable offline = QuotesSupport.offline()) {
            d = Robolectric.buildActivity(QuoteDetails.class, intent).setup().get();
            idleUntil(() -> d.findViewById(R.id.linearLayoutReload).getVisibility() == View.VISIBLE, 10000);
        }
        // With the network back, Reload loads quote 9 under the name from the extras.
        d.findViewById(R.id.buttonReload).performClick();
        idleUntil(() -> d.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Maria Lopez Quote", text(d, R.id.textViewAppTitle));
        assertEquals(quote("9", "").getString("title"), text(d, R.id.textViewTitle));
        // signed out, with no main screen in this process: the like asks nothing of it
        FirebaseAuth.getInstance().signOut();
        TestSupport.noMainActivity();
        // The click must not throw even though no sign-in can be started.
        d.findViewById(R.id.imageViewLikeUnlike).performClick();
        // Back starts MainActivity with exactly CLEAR_TOP and SINGLE_TOP and finishes this screen.
        d.findViewById(R.id.imageViewBack).performClick();
        assertEquals("0", prefs().getString("sp_fcm_quotes", ""));
        Intent main = shadowOf(d).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(d.isFinishing());
    }
}
