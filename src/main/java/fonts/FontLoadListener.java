package fonts;

import android.graphics.Typeface;

/**
 * Told when a font has loaded.
 */
public interface FontLoadListener {
    void onFontLoaded(Typeface typeface);
}
