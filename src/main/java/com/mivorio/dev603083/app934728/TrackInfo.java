package com.mivorio.dev603083.app934728;

/**
 * Tags read from an audio file; a missing tag is an empty string.
 */
final class TrackInfo {
    /**
     * Fields start empty, so readers need no null checks.
     */
    String title = "";
    String album = "";
    String artist = "";
    String year = "";
}
