/*
 * Reads the chosen player type from the default shared preferences, falling back to STREAM when
 * nothing has been stored yet.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the default shared preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(type);
    }
}
