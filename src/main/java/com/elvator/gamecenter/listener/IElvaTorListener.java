package com.elvator.gamecenter.listener;

/**
 * The game's callbacks for the game center's outcomes. data is the JSON text of the server's
 * answer; source is the value the game passed with the request.
 */
public interface IElvaTorListener {

    void loginSuccess(String data, int source);

    void loginFailed(int code, String msg, int source);

    void loginCancel(int source);

    void bindSuccess(String data, int source);

    void bindFailed(int code, String msg, int source);

    void cancelBind(int source);

    void unBindSuccess(String data, int source);

    void unBindFailed(int code, String msg, int source);

    void cancelUnBind(int source);

    void verifySuccess(String data);

    void verifyFailed(int code, String msg);

    void verifyCancel();

    void loadFriendsSuccess(String data);

    void loadFriendsFailed(int code, String msg);
}
