package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to, for example the style named by
     * R.attr.toolbar_theme; 0 when the attribute is unset or not a reference.
     */
    static int resolveAttributeResId(Context context, int attr) {
        // Resolved against the context's theme; the TypedArray must be recycled even if reading
        // throws, hence the finally.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context is wrapped, not changed, so the theme reaches only views inflated through the
     * returned context.
     */
    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * android:textColorPrimary of the (themed) context.
     */
    static int getPrimaryTextColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at 50 % alpha, used for the inactive shuffle and repeat indicators.
     */
    static int getInactiveColor(Context themed, int color) {
        // Keeps RGB and replaces any alpha with 0x80, e.g. 0xFF336699 gives 0x80336699. The
        // context is not read.
        return (color & 0x00FFFFFF) | 0x80000000;
    }

    /**
     * The colour a theme attribute resolves to; for a colour state list its default colour. 0
     * when the attribute is unset.
     */
    static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
