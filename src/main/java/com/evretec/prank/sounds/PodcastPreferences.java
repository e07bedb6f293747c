package com.evretec.prank.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the default preferences under "player_type"; STREAM when none is
     * kept.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that is not a PlayerType.
        return PlayerType.valueOf(name);
    }
}
