package us.belberen.southafricamaps;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Reads colours from an activity's theme.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    // The theme's primary colour, which the toolbar shows
    public static int getThemeColor(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
