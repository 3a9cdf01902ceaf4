/*
 * Static one-line helpers wrapping platform calls: getting the named sRGB color space, building a
 * Locale.LanguageRange, marking a view important for autofill, and a no-op.
 */
package app.platform;

import android.graphics.ColorSpace;

import android.view.View;

import java.util.Locale;

public abstract class PlatformCompat {
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static Locale.LanguageRange createLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void doNothing() {
    }

    public static void makeImportantForAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
