/*
 * Tests for the fact detail screen, which reads the fact id and tag from preferences and loads the
 * fact from the backend. It shows the fact's text, tags, image and related facts, with speech,
 * like, download and share controls. open is the shared entry: it seeds the preferences as a fact
 * card does, builds the screen and waits until the content layout is visible. Each test first
 * calls AppStart.seed. The like test signs in through AppStart and reopens the screen to read the
 * server's state. The last tests cover an unknown id, a like with no main screen, no network,
 * denied storage permission and a 500 answer.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.obvalix.statusmaster.R;
import java.io.File;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FactDetailsTest {

    /** FactDetails as a fact card opens it (sp_id, sp_name), once the fact has loaded. */
    static FactDetails open(String id, String tag) throws InterruptedException {
        TestSupport.prefs().edit().putString("sp_id", id).putString("sp_name", tag).apply();
        FactDetails details = Robolectric.buildActivity(FactDetails.class).setup().get();
        View content = details.findViewById(R.id.linearLayout);
        // The content layout stays hidden until the fact arrives from the backend, hence the long
        // step-until wait.
        TestSupport.stepUntil(() -> content.getVisibility() == View.VISIBLE, 60000);
        // the fact has come, and with it the list of related facts, which are asked for now
        TestSupport.insertsInRange((RecyclerView) details.findViewById(R.id.recyclerViewRelated));
        return details;
    }

    static String text(FactDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFactInChosenLanguageWithTagsRelatedAndSpeech() throws Exception {
        AppStart.seed();
        FactDetails details = open("3", "Animals");
        assertEquals("Animals Fact", text(details, R.id.textViewAppTitle));
        assertEquals("An octopus has three hearts.", text(details, R.id.textViewTitle));
        assertEquals("Animals", text(details, R.id.textViewTag1));
        assertEquals("Science", text(details, R.id.textViewTag2));
        assertEquals("https://www.facts-backend.example/images/facts/fact3.jpg", AppStart.shown(details.findViewById(R.id.imageView)));

        RecyclerView related = details.findViewById(R.id.recyclerViewRelated);
        TestSupport.idleUntil(() -> related.getAdapter().getItemCount() == 5, 60000);
        // Tapping a related fact stores its id and opens another FactDetails, and the stored id
        // must differ from the current one.
        AppStart.clickRow(related, 0, R.id.frameLayout);
        assertEquals(FactDetails.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertNotEquals("3", TestSupport.prefs().getString("sp_id", ""));

        // A tag tap stores the tag under sp_name and opens the topic list for it.
        details.findViewById(R.id.textViewTag2).performClick();
        assertEquals(TopicsFacts.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Science", TestSupport.prefs().getString("sp_name", ""));

        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is fired by hand with SUCCESS, and English is then the language set
        // for the default setting.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, shadowOf(speech).getCurrentLanguage());
        // The speak button reads out the fact's title text.
        details.findViewById(R.id.imageViewSpeak).performClick();
        assertEquals("An octopus has three hearts.", shadowOf(speech).getLastSpokenText());

        // Language 1 switches both the fact text and the image path to the Hindi versions.
        TestSupport.prefs().edit().putString("sp_language", "1").apply();
        FactDetails hindi = open("3", "Animals");
        assertEquals("ऑक्टोपस के तीन दिल होते हैं।", text(hindi, R.id.textViewTitle));
        assertEquals("https://www.facts-backend.example/images/facts/hindi/fact3.jpg", AppStart.shown(hindi.findViewById(R.id.imageView)));
    }

    @Test
    public void likeAsksToSignInThenTogglesTheServersLike() throws Exception {
        AppStart.seed();
        MainActivity main = AppStart.main();
        FactDetails details = open("5", "Space");
        ImageView heart = details.findViewById(R.id.imageViewLikeUnlike);
        heart.performClick();
        // Signed out, a heart tap starts sign-in for a result from the main screen, not from the
        // details screen.
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A unique email each run means a fresh user whose like starts off.
        AppStart.signIn(main, "Fact Fan", "fan" + System.nanoTime() + "@example.com");
        details = open("5", "Space");
        heart = details.findViewById(R.id.imageViewLikeUnlike);
        assertEquals(R.drawable.heart_unlike, AppStart.shown(heart));
        heart.performClick();
        // The heart flips at once on tap. The settle gives the server time before the screen is
        // reopened to read the stored state back.
        assertEquals(R.drawable.heart_like, AppStart.shown(heart));
        TestSupport.settle(3000);
        details = open("5", "Space"); // the server's like state
        heart = details.findViewById(R.id.imageViewLikeUnlike);
        assertEquals(R.drawable.heart_like, AppStart.shown(heart));
        heart.performClick();
        assertEquals(R.drawable.heart_unlike, AppStart.shown(heart));
        TestSupport.settle(3000);
        assertEquals(R.drawable.heart_unlike, AppStart.shown(open("5", "Space").findViewById(R.id.imageViewLikeUnlike)));
    }

    @Test
    public void downloadSavesFactAndShareSendsIt() throws Exception {
        AppStart.seed();
        FactDetails details = open("3", "Animals");
        details.findViewById(R.id.imageViewDownload).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The download is expected under the fact's image name in the facts download folder.
        File saved = new File(TestSupport.prefs().getString("sp_download_facts_path", ""), "fact3.jpg");
        TextView button = sheet.findViewById(R.id.buttonCancel);
        // Done replaces the cancel text once the download ends, and the wait also needs a
        // non-empty file.
        TestSupport.idleUntil(() -> saved.length() > 0 && button.getText().toString().equals("Done"), 60000);
        assertEquals(details.getString(R.string.download_completed), ((TextView) sheet.findViewById(R.id.textViewDownloadingStatus)).getText().toString());
        button.performClick();
        assertFalse(sheet.isShowing());

        details.findViewById(R.id.imageViewShare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> share.findViewById(R.id.linearLayoutShare).getVisibility() == View.VISIBLE, 60000);
        share.findViewById(R.id.imageViewWhatsApp).performClick();
        // With the chat app's package missing a toast shows. After install, the same tap sends
        // ACTION_SEND_MULTIPLE aimed at that package with a content URI.
        assertEquals("WhatsApp not installed on your device!", ShadowToast.getTextOfLatestToast());
        TestSupport.install("com.whatsapp");
        share.findViewById(R.id.imageViewWhatsApp).performClick();
        Intent sent = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        Uri file = (Uri) sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", file.getScheme());
        share.findViewById(R.id.imageViewOthers).performClick();
        // Others opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(details).getNextStartedActivity().getAction());

        ConnectivityManager cm = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        details.findViewById(R.id.imageViewDownload).performClick();
        // With no active network, download shows the check-connections toast.
        assertEquals(details.getString(R.string.check_connections), ShadowToast.getTextOfLatestToast());
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.imageViewDownload).performClick();
        // With both storage permissions denied, download opens the permission screen instead.
        assertEquals(GrantPermission.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownFactALikeWithNoMainScreenAndAServerErrorLeaveTheScreenWorking() throws Exception {
        AppStart.seed();
        TestSupport.prefs().edit().putString("sp_id", "999").putString("sp_name", "History").apply();
        FactDetails unknown = Robolectric.buildActivity(FactDetails.class).setup().get();
        // A fixed settle is used because the outcome to check is that the content stays hidden.
        TestSupport.settle(3000); // the server's answer has no fact
        assertEquals(View.GONE, unknown.findViewById(R.id.linearLayout).getVisibility());
        // signed out, with no main screen in this process (opened from a notification): a like asks nothing of it
        FirebaseAuth.getInstance().signOut();
        TestSupport.noMainActivity();
        // The test passes here only if the tap does not throw.
        open("3", "Animals").findViewById(R.id.imageViewLikeUnlike).performClick();

        try (AutoCloseable broken = QuotesSupport.answer(500, "")) {
            FactDetails details = Robolectric.buildActivity(FactDetails.class).setup().get();
            // Every request gets a 500, so the new screen shows the reload view instead of
            // content.
            TestSupport.idleUntil(() -> TestSupport.showsReload(details.getWindow().getDecorView()), 60000);
        }
    }
}
