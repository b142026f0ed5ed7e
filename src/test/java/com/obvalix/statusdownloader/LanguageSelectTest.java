/*
 * Drives LanguageSelect, where tapping the English or Hindi card moves the check mark and swaps
 * the sample slider's slides. Only Continue writes the choice to "sp_language" ("0" English, "1"
 * Hindi) and opens MainActivity, while Back leaves the stored value alone. Slides are checked two
 * ways: by reading the slider adapter's private list through reflection, and by drawing the
 * visible page with native graphics and sampling one pixel.
 */
package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.obvalix.statusmaster.R;
import com.smarteist.autoimageslider.SliderView;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectTest {

    /** The drawables the sample slider's adapter holds, in order. */
    private static int firstSlide(LanguageSelect a) throws Exception {
        // Reads the adapter's private items field by reflection, requires exactly five entries,
        // and returns getCount of the first one, which the tests compare with the expected quote
        // drawable id.
        SliderView slider = a.findViewById(R.id.imageSliderQuotes);
        SliderAdapter adapter = (SliderAdapter) ((ViewPager) slider.getChildAt(0)).getAdapter();
        Field f = SliderAdapter.class.getDeclaredField("items");
        f.setAccessible(true);
        List<?> items = (List<?>) f.get(adapter);
        assertEquals(5, items.size());
        return ((MediaItem) items.get(0)).getCount();
    }

    /** The colour that the slider's page on screen shows at the left of its middle (0: no page there). */
    private static int shown(SliderView slider) throws InterruptedException {
        ViewPager pager = (ViewPager) slider.getChildAt(0);
        int[] at = new int[2];
        int[] page = new int[2];
        // The page on screen is the pager child whose left edge sits at the same screen x as the
        // slider itself.
        slider.getLocationOnScreen(at);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            v.getLocationOnScreen(page);
            if (page[0] == at[0]) {
                Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(bm)); // starts Glide's crossfade, which the next frame ends
                TestSupport.settle(500);
                v.draw(new Canvas(bm));
                // Samples one twelfth of the way across at half height; for a 1080 by 600 page
                // that is pixel (90, 300).
                return bm.getPixel(v.getWidth() / 12, v.getHeight() / 2);
            }
        }
        return 0;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sliderShowsItsPageOfTheCheckedLanguage() throws Exception {
        // An empty stored language makes the screen check English.
        TestSupport.prefs().edit().putString("sp_language", "").apply();
        // NATIVE graphics mode lets drawing produce real pixels, which shown() depends on.
        LanguageSelect a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        SliderView slider = a.findViewById(R.id.imageSliderQuotes);
        // the auto cycle moves on by two pages; the English samples are blue, the Hindi ones orange
        TestSupport.settle(4500);
        assertEquals(0xFF1565C0, shown(slider));
        a.findViewById(R.id.cardViewHindi).performClick();
        TestSupport.settle(4500);
        assertEquals(0xFFE65100, shown(slider));
    }

    @Test
    public void hindiCardChecksItAndContinueStoresHindi() throws Exception {
        TestSupport.prefs().edit().putString("sp_language", "").apply();
        LanguageSelect a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewCheckBoxEnglish).getVisibility());
        assertEquals(R.drawable.john_ray_english_quote, firstSlide(a));

        a.findViewById(R.id.cardViewHindi).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewCheckBoxHindi).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imageViewCheckBoxEnglish).getVisibility());
        assertEquals(R.drawable.john_ray_hindi_quote, firstSlide(a));
        // Checking a card alone stores nothing; the preference is still the empty string.
        assertEquals("", TestSupport.prefs().getString("sp_language", null));

        a.findViewById(R.id.buttonContinue).performClick();
        // Continue stores "1" for Hindi, opens MainActivity and finishes this screen.
        assertEquals("1", TestSupport.prefs().getString("sp_language", null));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void englishStoresZeroAndBackKeepsTheStoredLanguage() {
        // A stored "1" makes the screen open with Hindi checked.
        TestSupport.prefs().edit().putString("sp_language", "1").apply();
        LanguageSelect a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewCheckBoxHindi).getVisibility());
        a.findViewById(R.id.cardViewEnglish).performClick();
        // Back finishes the screen without storing the English choice just tapped.
        a.findViewById(R.id.imageViewBack).performClick();
        assertTrue(a.isFinishing());
        assertEquals("1", TestSupport.prefs().getString("sp_language", null));

        // A fresh screen starts from the stored Hindi again; English plus Continue stores "0".
        LanguageSelect b = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        b.findViewById(R.id.cardViewEnglish).performClick();
        b.findViewById(R.id.buttonContinue).performClick();
        assertEquals("0", TestSupport.prefs().getString("sp_language", null));
    }
}
