package com.mivorio.dev603083.app934728;

import android.content.Context;

/**
 * Application-wide values.
 */
final class AppInfo {
    /**
     * Set by MivorioActivity.onCreate, for code that has no context of its own.
     */
    static Context appContext;

    private AppInfo() {
    }

    /**
     * The application label. The colour argument is not used.
     */
    static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The primary colour of the given context's theme, read from the colorPrimary attribute.
     */
    static int getDefaultColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorPrimary);
    }
}
