/*
 * The context argument is never read, so the result does not depend on it.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;

/**
 * Player settings of the screens. There is no choice of player, so the type is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
