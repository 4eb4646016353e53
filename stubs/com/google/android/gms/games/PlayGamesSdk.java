/*
 * Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games-v2), which
 * no registry here serves; see PlayGames.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {

    /**
     * The stand-in has nothing to set up: PlayGames answers from the device's player.
     */
    public static void initialize(Context context) {
    }
}
