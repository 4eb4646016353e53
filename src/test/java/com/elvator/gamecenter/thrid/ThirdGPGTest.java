/*
 * Checks that sign-in follows the device's Play Games player. With a player set, both the first
 * login and a ThirdFB login made after OpenPGS is turned on succeed with that player's account and
 * carry their own request code. With no player, both fail with THIRD_AUTH_ERROR.
 */
package com.elvator.gamecenter.thrid;

import static org.junit.Assert.assertEquals;

import com.elvator.gamecenter.GameCenterSDK;
import com.elvator.gamecenter.GameCenterTestCase;
import com.elvator.gamecenter.domain.ErrorCode;
import com.google.android.gms.games.PlayGames;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ThirdGPGTest extends GameCenterTestCase {

    /**
     * PlayGames holds the device player in a static field, so it is cleared after each test to
     * keep it from reaching the next one.
     */
    @After
    public void leaveTheDeviceWithoutPlayer() {
        PlayGames.setDevicePlayer(null, null);
    }

    /** Turns OpenPGS on, as a game's manifest would, and starts the game center again. */
    private void openPlayGames() {
        setMetaData("com.elvator.gamecenter.OpenPGS", "true");
        GameCenterSDK.getInstance().init(activity);
    }

    @Test
    public void playGamesLoginCarriesTheFacebookAccount() {
        PlayGames.setDevicePlayer("g-player-1", "Player One");
        login(7, "user1", "tok1");
        assertEquals(List.of("loginSuccess", account("u1", "g-player-1"), 7), nextCall());
        openPlayGames();
        ThirdFB.getInstance().login(activity, 5, 5);
        // The uid u1 and the player id are the same as after the first login; only the request
        // code changes, to 5 here.
        assertEquals(List.of("loginSuccess", account("u1", "g-player-1"), 5), nextCall());
    }

    @Test
    public void playGamesLoginWithoutPlayerFails() {
        int code = ErrorCode.Server.THIRD_AUTH_ERROR.code;
        login(7, "user1", "tok1");
        assertEquals(List.of("loginFailed", code, "Play Games sign-in failed", 7), nextCall());
        openPlayGames();
        ThirdFB.getInstance().login(activity, 5, 5);
        assertEquals(List.of("loginFailed", code, "Play Games sign-in failed", 5), nextCall());
    }
}
