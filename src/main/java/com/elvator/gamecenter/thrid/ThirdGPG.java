/*
 * Bridges the game SDK to Play Games services. ThirdFB hands it the Facebook account with
 * setThirdParam, then login signs the player in to Play Games, reads the current player and logs
 * in to the game center with the kept account, the player id standing as the user id.
 */
package com.elvator.gamecenter.thrid;

import android.app.Activity;

import com.elvator.gamecenter.GameCenterSDK;
import com.elvator.gamecenter.domain.ErrorCode;
import com.elvator.gamecenter.listener.IElvaTorListener;
import com.elvator.gamecenter.utils.Logger;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class ThirdGPG {

    private static ThirdGPG instance;
    /**
     * Set by init; the sign-in and player clients are taken for it.
     */
    private Activity mActivity;
    private String thirdToken;
    private String thirdName;
    private int thirdType;
    private String thirdAuthToken;

    public static synchronized ThirdGPG getInstance() {
        if (instance == null) {
            instance = new ThirdGPG();
        }
        return instance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        PlayGamesSdk.initialize(activity);
    }

    /**
     * Keeps the third-party account that login carries to the game center.
     */
    public void setThirdParam(String token, String thirdName, int thirdType, String authenticationToken) {
        this.thirdToken = token;
        this.thirdName = thirdName;
        this.thirdType = thirdType;
        this.thirdAuthToken = authenticationToken;
    }

    public void login(int type, final int source) {
        Logger.d("ThirdGPG login, type=" + type + ", third=" + thirdName);
        PlayGames.getGamesSignInClient(mActivity).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                if (!task.isSuccessful() || !task.getResult().isAuthenticated()) {
                    loginFailed("Play Games sign-in failed", source);
                    return;
                }
                PlayGames.getPlayersClient(mActivity).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        if (!task.isSuccessful()) {
                            loginFailed("Play Games player not read", source);
                            return;
                        }
                        Player player = task.getResult();
                        GameCenterSDK.getInstance().switchAccount(thirdToken, thirdAuthToken, "", player.getPlayerId(),
                                thirdType, player.getDisplayName(), "", source);
                    }
                });
            }
        });
    }

    private void loginFailed(String msg, int source) {
        Logger.d(msg);
        List<IElvaTorListener> list = GameCenterSDK.getInstance().getElvaTorListeners();
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).loginFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code, msg, source);
            }
        }
    }
}
