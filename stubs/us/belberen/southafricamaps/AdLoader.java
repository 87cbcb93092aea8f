/*
 * Stand-in for the ad network, which this app doesn't link and which is not rebuilt here: there is
 * no banner to show, so the ad layout is hidden, and no next ad to load.
 */
package us.belberen.southafricamaps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    // Shows the screen's banner in its ad layout: with no banner, the layout is hidden
    public static void configureAdLayout(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    // Lets the loader go on to its next ad: there is none
    public static void refresh() {
    }
}
