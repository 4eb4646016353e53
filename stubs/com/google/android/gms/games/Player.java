/*
 * Stand-in for the Play Games services SDK's Player; see PlayGames.
 */
package com.google.android.gms.games;

public interface Player {

    String getPlayerId();

    String getDisplayName();
}
