package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.content.Context;

/**
 * Display helpers for the grid layout manager.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether the column count follows the view's width, as set by the dynamic_columns resource.
     */
    public static boolean useDynamicColumns(Context context) {
        // A resource boolean, so its value can differ by configuration qualifier.
        return context.getResources().getBoolean(R.bool.dynamic_columns);
    }

    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        // In physical pixels, not dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
