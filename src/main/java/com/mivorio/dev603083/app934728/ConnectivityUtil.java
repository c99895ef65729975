package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the cache code.
 */
final class ConnectivityUtil {
    /**
     * Not instantiable; all members are static.
     */
    private ConnectivityUtil() {
    }

    /**
     * True when the active network is connected. Before any screen has set AppInfo.appContext
     * there is no way to ask, and the network is assumed to be there.
     */
    static boolean isAvailable() {
        Context context = AppInfo.appContext;
        if (context == null) {
            return true;
        }
        // Only the application context set by the screens is used here.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        return info != null && info.isConnected();
    }

    static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as readable, because only reading is checked here.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
