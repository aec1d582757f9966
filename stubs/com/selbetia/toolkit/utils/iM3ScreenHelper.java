// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.utils;

import android.content.Context;

/**
 * Screen measures.
 */
public final class iM3ScreenHelper {

    private iM3ScreenHelper() {
    }

    /** Density-independent pixels to pixels on this screen, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
