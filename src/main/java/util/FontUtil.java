/*
 * Swaps a named static Typeface field for a face loaded from the assets, through reflection. Any
 * failure, such as a wrong field name or a missing asset, is only logged and the old face stays.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's default faces (e.g. "SANS_SERIF") with a font from the assets, so
 * every view drawn with that face uses it.
 */
public class FontUtil {

    public static void applyFont(Context context, String typefaceField, String assetPath) {
        try {
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            field.set(null, Typeface.createFromAsset(context.getAssets(), assetPath));
        } catch (Exception e) {
            Log.e("FontUtil", "Cannot set " + typefaceField + ": " + e);
        }
    }
}
