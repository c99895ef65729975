package com.mivorio.dev603083.app934728;

/**
 * Receives the result of a RemoteInfoTask on the UI thread.
 */
interface InfoLoaderListener {
    /**
     * Called once per lookup; info is never null (ShoutcastInfo.empty() when the lookup failed).
     */
    void onInfoLoaded(ShoutcastInfo info);

    /**
     * Called before onInfoLoaded when the lookup failed; RemoteInfoTask passes the stream URL and -1.
     */
    default void onError(String url, int code) {
    }
}
