package com.mivorio.dev603083.app934728;

/**
 * Where the screens take their audio from. Only streaming exists.
 */
enum PlayerType {
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
