/*
 * Replaces one of Typeface's static fields, chosen by name, with a font loaded from the app's
 * assets, so code that reads that static field afterwards gets the asset font.
 */
package jalvevan.teltabex.com.lumifihotel.tools;

import android.content.Context;
import android.graphics.Typeface;

import app.logging.Log2;

import java.lang.reflect.Field;

public final class FontLoader {
    public static void loadFontFromAsset(final Context context, final String fontFamily, final String font) {
        applyFontToTypeface(fontFamily, Typeface.createFromAsset(context.getAssets(), font));
    }

    protected static void applyFontToTypeface(final String targetTypefaceField, final Typeface typeface) {
        try {
            // getDeclaredField only finds fields declared on Typeface itself; a wrong name is
            // logged and the field keeps its value.
            final Field staticField = Typeface.class.getDeclaredField(targetTypefaceField);
            staticField.setAccessible(true);
            // The target is null because the field is static.
            staticField.set(null, typeface);
        } catch (NoSuchFieldException e) {
            Log2.error(e.toString());
        } catch (IllegalAccessException e) {
            Log2.error(e.toString());
        }
    }
}
