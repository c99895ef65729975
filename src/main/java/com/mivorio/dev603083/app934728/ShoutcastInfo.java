package com.mivorio.dev603083.app934728;

/**
 * Listener and bitrate figures of a Shoutcast stream, as read from its 7.html page.
 */
final class ShoutcastInfo {
    /**
     * One instance for all callers, so empty() can be compared with ==.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int status;             // not 0 = stream online
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The shared instance that stands for "no info"; callers compare with it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        // songTitle can be assigned null directly; readers still get a non-null string.
        return songTitle != null ? songTitle : "";
    }
}
