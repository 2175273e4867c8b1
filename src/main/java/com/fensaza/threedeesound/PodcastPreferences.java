/*
 * Reads the player type from the default shared preferences under the key player_type.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM when none is chosen. */
    public static PlayerType getPlayerType(final Context context) {
        // The stored string must match a PlayerType constant's name exactly, or valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name()));
    }
}
