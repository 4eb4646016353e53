/*
 * The game center SDK's start. init reads the settings from the manifest meta-data and starts
 * ThirdFB and ThirdGPG. The account calls post their fields to the account server at ServerUrl
 * plus an action, off the main thread, and report its answer to every listener on the main thread.
 */
package com.elvator.gamecenter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.elvator.gamecenter.domain.ErrorCode;
import com.elvator.gamecenter.listener.IElvaTorListener;
import com.elvator.gamecenter.thrid.ThirdFB;
import com.elvator.gamecenter.thrid.ThirdGPG;
import com.elvator.gamecenter.utils.ElvaTorUtil;
import com.elvator.gamecenter.utils.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Every account call builds its URL from serverUrl, so init must run first. Before init, "null" +
 * "login" is not a valid URL; the constructor throws, and the listeners get NETWORK_ERROR.
 */
public class GameCenterSDK {

    private static GameCenterSDK instance;
    /**
     * The one listener list. Callers lock it while they iterate.
     */
    private final List<IElvaTorListener> elvaTorListeners = new ArrayList<>();
    /**
     * A single thread runs the requests one at a time, in the order they were posted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Answers are delivered through the main looper, so listeners are always called on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String serverUrl;
    /**
     * parseBoolean gives false for missing meta-data and for any text other than "true" in any
     * letter case.
     */
    private boolean openPGS;
    /**
     * Account uid from the last login answer, sent with bind, unBind and authAccount.
     */
    private volatile String uid;

    /**
     * Reports one answer of the account server to a listener.
     */
    private interface Outcome {
        void success(IElvaTorListener listener, String data);

        void failed(IElvaTorListener listener, int code, String msg);
    }

    /**
     * Being synchronized stops two threads that call it at once from making two instances.
     */
    public static synchronized GameCenterSDK getInstance() {
        if (instance == null) {
            instance = new GameCenterSDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        serverUrl = ElvaTorUtil.readMetaDataFromApplication(activity, "com.elvator.gamecenter.ServerUrl");
        openPGS = Boolean.parseBoolean(ElvaTorUtil.readMetaDataFromApplication(activity, "com.elvator.gamecenter.OpenPGS"));
        // Both services receive the same activity; ThirdGPG keeps it to sign in later.
        ThirdFB.getInstance().init(activity);
        ThirdGPG.getInstance().init(activity);
    }

    /**
     * The list itself is returned, not a copy, so adding or removing should hold its lock as
     * post's delivery does.
     */
    public List<IElvaTorListener> getElvaTorListeners() {
        return elvaTorListeners;
    }

    public boolean isOpenPGS() {
        return openPGS;
    }

    /**
     * The uid is left out, because form drops a null value, and only a successful answer to this
     * action stores a new uid.
     */
    public void switchAccount(String token, String authToken, String email, String userId, int thirdType,
                              String name, String picture, final int source) {
        post("login", accountForm(null, token, authToken, email, userId, thirdType, name, picture), new Outcome() {
            @Override
            public void success(IElvaTorListener listener, String data) {
                listener.loginSuccess(data, source);
            }

            @Override
            public void failed(IElvaTorListener listener, int code, String msg) {
                listener.loginFailed(code, msg, source);
            }
        });
    }

    public void bind(String token, String authToken, String email, String userId, int thirdType,
                     String name, String picture, final int source) {
        // uid is read when bind is called, not when the request runs, so a bind made before the
        // login answer arrives sends the previous uid. Before any login it is null and no uid
        // field is sent.
        post("bind", accountForm(uid, token, authToken, email, userId, thirdType, name, picture), new Outcome() {
            @Override
            public void success(IElvaTorListener listener, String data) {
                listener.bindSuccess(data, source);
            }

            @Override
            public void failed(IElvaTorListener listener, int code, String msg) {
                listener.bindFailed(code, msg, source);
            }
        });
    }

    public void unBind(String token, String authToken, String email, String userId, int thirdType,
                       String name, String picture, final int source) {
        post("unbind", accountForm(uid, token, authToken, email, userId, thirdType, name, picture), new Outcome() {
            @Override
            public void success(IElvaTorListener listener, String data) {
                listener.unBindSuccess(data, source);
            }

            @Override
            public void failed(IElvaTorListener listener, int code, String msg) {
                listener.unBindFailed(code, msg, source);
            }
        });
    }

    /**
     * The verify callbacks take no source, so none is passed through.
     */
    public void authAccount(String token, String authToken, String email, String userId, int thirdType,
                            String name, String picture) {
        post("auth", accountForm(uid, token, authToken, email, userId, thirdType, name, picture), new Outcome() {
            @Override
            public void success(IElvaTorListener listener, String data) {
                listener.verifySuccess(data);
            }

            @Override
            public void failed(IElvaTorListener listener, int code, String msg) {
                listener.verifyFailed(code, msg);
            }
        });
    }

    public void loadFaceBookFriends(String token) {
        post("friends", form("token", token), new Outcome() {
            @Override
            public void success(IElvaTorListener listener, String data) {
                listener.loadFriendsSuccess(data);
            }

            @Override
            public void failed(IElvaTorListener listener, int code, String msg) {
                listener.loadFriendsFailed(code, msg);
            }
        });
    }

    private String accountForm(String uid, String token, String authToken, String email, String userId,
                               int thirdType, String name, String picture) {
        // thirdType is always sent, as decimal text; 1 gives "thirdType=1".
        return form("uid", uid, "token", token, "authToken", authToken, "email", email, "userId", userId,
                "thirdType", String.valueOf(thirdType), "name", name, "picture", picture);
    }

    /**
     * Form-encodes name and value pairs; a null value is left out.
     */
    private String form(String... pairs) {
        // form("uid", null, "token", "a b") gives "token=a+b". The null pair is skipped, no "&"
        // leads, and URLEncoder writes a space as "+".
        StringBuilder body = new StringBuilder();
        try {
            // Pairs are read two at a time, so an odd count makes pairs[i + 1] throw on the last
            // name.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    body.append(body.length() == 0 ? "" : "&").append(pairs[i]).append('=')
                            .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always present on the platform, so this is never expected to happen.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }

    /**
     * Posts body to ServerUrl + action off the main thread. The answer is JSON {"code", "msg",
     * "data"}, code 0 meaning success; a server that cannot be reached gives NETWORK_ERROR.
     */
    private void post(final String action, final String body, final Outcome outcome) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                String data = "";
                try {
                    // The action is appended directly, so ServerUrl must end with a slash; "api" +
                    // "login" would become "apilogin".
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + action).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Closing the stream sends the whole body before the answer is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    JSONObject answer;
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        // The "\A" delimiter makes next() return the whole body as one token. An
                        // empty body throws, and is reported as NETWORK_ERROR.
                        answer = new JSONObject(in.useDelimiter("\\A").next());
                    }
                    // A missing code makes getInt throw, and a status that is not 2xx makes
                    // getInputStream throw, so either ends as NETWORK_ERROR.
                    code = answer.getInt("code");
                    msg = answer.optString("msg");
                    // optString gives the text of a data object or array, which is what listeners
                    // receive; a missing field gives "".
                    data = answer.optString("data");
                    if (code == 0 && "login".equals(action)) {
                        // A code 0 login whose data has no uid throws here, so it is reported as
                        // NETWORK_ERROR and not as a success.
                        uid = answer.getJSONObject("data").getString("uid");
                    }
                } catch (Exception e) {
                    Logger.d(action + " failed, e=" + e);
                    code = ErrorCode.Server.NETWORK_ERROR.code;
                    // String.valueOf turns a null message into "null", so listeners never receive
                    // a null msg.
                    msg = String.valueOf(e.getMessage());
                }
                // Final copies are needed for the inner Runnable to capture the results.
                final int resultCode = code;
                final String resultMsg = msg;
                final String resultData = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every listener gets the same answer in list order. With no listeners
                        // registered, the answer is dropped.
                        synchronized (elvaTorListeners) {
                            for (int i = 0; i < elvaTorListeners.size(); i++) {
                                if (resultCode == 0) {
                                    outcome.success(elvaTorListeners.get(i), resultData);
                                } else {
                                    outcome.failed(elvaTorListeners.get(i), resultCode, resultMsg);
                                }
                            }
                        }
                    }
                });
            }
        });
    }
}
