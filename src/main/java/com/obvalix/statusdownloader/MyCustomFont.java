/*
 * Replaces the platform's default, monospace, serif and sans-serif typefaces with a bundled Nunito
 * font as the application starts, before any activity inflates views. For each field name,
 * onCreate has the nested helper load the font asset and write it into that static Typeface field
 * by reflection; a missing or inaccessible field only prints a stack trace.
 */
package com.obvalix.statusdownloader;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class MyCustomFont extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MyCustomFont.TypefaceOverrider.overrideTypeface(this, "DEFAULT");
        MyCustomFont.TypefaceOverrider.overrideTypeface(this, "MONOSPACE");
        MyCustomFont.TypefaceOverrider.overrideTypeface(this, "SERIF");
        MyCustomFont.TypefaceOverrider.overrideTypeface(this, "SANS_SERIF");
    }

    private abstract static class TypefaceOverrider {
        // Replaces one of Typeface's static default fields via reflection
        private static void setTypefaceField(String fieldName, Typeface typeface) {
            try {
                Field field = Typeface.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The target is null because these fields are static.
                field.set(null, typeface);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

        }

        private static void overrideTypeface(Context context, String fieldName) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/nunito_regular.ttf");
            setTypefaceField(fieldName, typeface);
        }
    }
}
