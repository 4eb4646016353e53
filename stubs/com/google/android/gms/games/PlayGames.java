/*
 * Stand-in for the Play Games services SDK (com.google.android.gms:play-services-games-v2), which
 * no registry here serves, with only the members ThirdGPG calls. It signs in the player the device
 * has, set with setDevicePlayer as the device's Play Games account would be; with none set, the
 * sign-in is not authenticated. Its results are real Tasks of play-services-tasks.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayGames {

    private static Player devicePlayer;

    /**
     * Sets the player signed in on the device; a null id leaves the device without one.
     */
    public static void setDevicePlayer(final String playerId, final String displayName) {
        devicePlayer = playerId == null ? null : new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> signIn() {
                return Tasks.forResult(new AuthenticationResult(devicePlayer != null));
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient() {
            @Override
            public Task<Player> getCurrentPlayer() {
                return devicePlayer == null
                        ? Tasks.<Player>forException(new IllegalStateException("no player signed in"))
                        : Tasks.forResult(devicePlayer);
            }
        };
    }
}
