package com.elvator.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.elvator.gamecenter.listener.IElvaTorListener;
import com.elvator.gamecenter.server.GameAccountServer;
import com.elvator.gamecenter.thrid.ThirdFB;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the account-server stand-in and the game center as a game does, and records every
 * listener call as its method name followed by its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCenterTestCase {

    /** The port of the manifest's ServerUrl. */
    private static final int PORT = 18473;
    protected final List<List<Object>> calls = new ArrayList<>();
    protected GameAccountServer server;
    protected Activity activity;

    @Before
    public void startGameCenter() throws Exception {
        server = new GameAccountServer(PORT);
        server.start();
        activity = Robolectric.buildActivity(FacebookUser.GameActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        GameCenterSDK.getInstance().init(activity);
        GameCenterSDK.getInstance().getElvaTorListeners().add((IElvaTorListener) Proxy.newProxyInstance(
                IElvaTorListener.class.getClassLoader(), new Class<?>[]{IElvaTorListener.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(List.of(method.getName()));
                    call.addAll(Arrays.asList(args == null ? new Object[0] : args));
                    calls.add(call);
                    return null;
                }));
    }

    @After
    public void stopGameCenter() {
        GameCenterSDK.getInstance().getElvaTorListeners().clear();
        server.stop();
    }

    /** Waits for the next listener call. */
    protected List<Object> nextCall() {
        FacebookUser.idleUntil(() -> !calls.isEmpty());
        return calls.remove(0);
    }

    /** Logs in to Facebook with type, the type standing as source too, as userId with token. */
    protected void login(int type, String userId, String token) {
        ThirdFB.getInstance().login(activity, type, type);
        FacebookUser.logsIn(activity, userId, token);
    }

    /** The account as the stand-in answers it, with Facebook's thirdType. */
    protected static String account(String uid, String userId) {
        return "{\"uid\":\"" + uid + "\",\"thirdType\":\"1\",\"userId\":\"" + userId + "\"}";
    }

    /** Changes the application's meta-data; a null value removes it. */
    protected void setMetaData(String key, String value) {
        android.os.Bundle metaData = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }
}
