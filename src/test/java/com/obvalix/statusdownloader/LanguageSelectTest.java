package com.obvalix.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectTest {

    /** The drawables the sample slider's adapter holds, in order. */
    private static int firstSlide(LanguageSelect a) throws Exception {
        SliderView slider = a.findViewById(R.id.imageSliderQuotes);
        SliderAdapter adapter = (SliderAdapter) ((ViewPager) slider.getChildAt(0)).getAdapter();
        Field f = SliderAdapter.class.getDeclaredField("items");
        f.setAccessible(true);
        List<?> items = (List<?>) f.get(adapter);
        assertEquals(5, items.size());
        return ((MediaItem) items.get(0)).getCount();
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
        assertEquals("", TestSupport.prefs().getString("sp_language", null));

        a.findViewById(R.id.buttonContinue).performClick();
        assertEquals("1", TestSupport.prefs().getString("sp_language", null));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void englishStoresZeroAndBackKeepsTheStoredLanguage() {
        TestSupport.prefs().edit().putString("sp_language", "1").apply();
        LanguageSelect a = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewCheckBoxHindi).getVisibility());
        a.findViewById(R.id.cardViewEnglish).performClick();
        a.findViewById(R.id.imageViewBack).performClick();
        assertTrue(a.isFinishing());
        assertEquals("1", TestSupport.prefs().getString("sp_language", null));

        LanguageSelect b = Robolectric.buildActivity(LanguageSelect.class).setup().get();
        b.findViewById(R.id.cardViewEnglish).performClick();
        b.findViewById(R.id.buttonContinue).performClick();
        assertEquals("0", TestSupport.prefs().getString("sp_language", null));
    }
}
