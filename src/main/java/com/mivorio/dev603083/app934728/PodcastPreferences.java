package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings shared by the screens.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * "PLAYER_TYPE" in the shared audio preferences, STREAM when not set.
     */
    static PlayerType getPlayerType(Context context) {
        // This is the same preferences file that AudioActivity uses.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev603083.app934728.AudioActivity",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
