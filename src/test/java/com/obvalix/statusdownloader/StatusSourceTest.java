/*
 * Robolectric tests of how MainActivity picks its status source. They cover the access banner
 * shown until a folder is granted, the drawer rows per app with status counts, and the Storage
 * Access Framework tree grant. connect() walks Connect, the permission sheet's Grant and the
 * picker launch; pick() answers that picker with RESULT_OK and a tree URI. A wrong folder leaves
 * no persisted grant and an empty stored path, while the right one persists the grant, stores its
 * URI string, hides the banner and loads the strip. Choosing another drawer row empties the strip
 * and asks for that app's folder again; going back reuses the earlier grant.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obvalix.statusmaster.R;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Status source (MainActivity): the drawer's apps and counts, the access banner and the SAF folder grant. */
@RunWith(RobolectricTestRunner.class)
public class StatusSourceTest {
    /**
     * Document id of the second app's statuses folder on the primary volume, in the form tree()
     * and buildDocumentUri take.
     */
    private static final String BUSINESS = "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses";

    @Before
    public void setUp() throws Exception {
        // Twelve statuses and seeded preferences, but no folder grant, so the banner shows.
        StatusFixture.setUp();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String count(MainActivity main, int row) {
        // getChildAt only finds rows that are laid out; a hidden badge reads as "", so "" means no
        // count is shown.
        View v = ((ListView) main.findViewById(R.id.listViewMenuModes)).getChildAt(row).findViewById(R.id.textViewCount);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** Connect, the permission sheet's Grant, and the picker: what it opens at and what it returns. */
    private static Intent connect(MainActivity main) {
        main.findViewById(R.id.buttonConnect).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGrant).performClick();
        // The picker is started for a result, and the captured intent is what receiveResult
        // answers.
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        return picker.intent;
    }

    private static void pick(MainActivity main, Intent picker, String documentId) {
        // Plays the picker's OK, returning the tree URI built from the document id.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(StatusFixture.tree(documentId)));
    }

    @Test
    public void grantingTheStatusesFolderLoadsIt() throws Exception {
        MainActivity main = StatusFixture.main();
        TestSupport.settle(500);
        View banner = main.findViewById(R.id.linearLayoutAuthWhatsApp);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("WhatsApp Status", text(main.getWindow().getDecorView(), R.id.textViewAuthWhatsApp));
        assertEquals("WhatsApp", text(((ListView) main.findViewById(R.id.listViewMenuModes)).getChildAt(0), R.id.textView));

        Intent picker = connect(main);
        // The picker opens at the statuses folder, given as a document URI (not a tree URI) in
        // EXTRA_INITIAL_URI.
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", StatusFixture.WHATSAPP),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // another folder: a toast, no grant, nothing stored
        pick(main, picker, "primary:DCIM");
        assertEquals("Please Select Correct Directory", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());
        // Empty string, not null: the key is present but blank after the rejected pick.
        assertEquals("", TestSupport.prefs().getString("sp_whatsApp_path", null));
        assertEquals(View.VISIBLE, banner.getVisibility());

        pick(main, connect(main), StatusFixture.WHATSAPP);
        Uri tree = StatusFixture.tree(StatusFixture.WHATSAPP);
        assertEquals(tree, main.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), TestSupport.prefs().getString("sp_whatsApp_path", null));
        assertEquals(View.GONE, banner.getVisibility());
        StatusFixture.strip(main);
        // The drawer counts all 12 statuses even though the strip holds 10 tiles.
        assertEquals("12", count(main, 0));
    }

    @Test
    public void businessInTheDrawerSwitchesTheSource() throws Exception {
        // The first row's grant exists before launch, so its strip loads at start.
        StatusFixture.granted();
        TestSupport.install("com.whatsapp.w4b");
        StatusFixture.statuses(new File(android.os.Environment.getExternalStorageDirectory(),
                "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"), 5);
        MainActivity main = StatusFixture.main();
        RecyclerView strip = StatusFixture.strip(main);
        assertEquals("12", count(main, 0));
        // The second app's row shows no count before its folder is granted.
        assertEquals("", count(main, 1));
        ListView modes = main.findViewById(R.id.listViewMenuModes);

        // performItemClick(view, position, id) selects the second row.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        TestSupport.settle(500);
        // With no grant for the new app, the strip empties at once.
        assertEquals(0, strip.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutAuthWhatsApp).getVisibility());
        assertEquals("WhatsApp Business Status", text(main.getWindow().getDecorView(), R.id.textViewAuthWhatsApp));
        Intent picker = connect(main);
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", BUSINESS),
                picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        pick(main, picker, BUSINESS);
        assertEquals(StatusFixture.tree(BUSINESS).toString(), TestSupport.prefs().getString("sp_whatsApp_path", null));
        // Five statuses are fewer than the strip's 10 tiles, so all five show.
        TestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 5, 30000);
        assertEquals("5", count(main, 1));

        // back to WhatsApp: its grant is found again
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        // Back on the first row, 12 statuses fill 10 tiles, and the stored path returns to the
        // first tree without any picker.
        TestSupport.idleUntil(() -> strip.getAdapter().getItemCount() == 10, 30000);
        assertEquals(StatusFixture.tree(StatusFixture.WHATSAPP).toString(), TestSupport.prefs().getString("sp_whatsApp_path", null));
    }
}
