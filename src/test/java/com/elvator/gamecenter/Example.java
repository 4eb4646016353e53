/*
 * Runs one whole round on Robolectric. The account server starts on a local port and a game
 * activity registers itself as listener. A Facebook login is answered by FacebookUser, and then
 * screen-touch rows are written to SQLiteDB and read back. Outcomes are printed and also kept in a
 * static list, which the test polls to know when the login has been answered.
 */
package com.elvator.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.gamecenter.listener.IElvaTorListener;
import com.elvator.gamecenter.server.GameAccountServer;
import com.elvator.gamecenter.thrid.ThirdFB;
import com.star.sdk.data.bean.DataReportBean;
import com.star.sdk.data.sqlite.SQLiteDB;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a game's activity logs in with Facebook through the game center, then keeps a few
 * analytics rows. Run it with `mvn -q test -Dtest=Example`; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * It is static because the activity instance adds to it while the test method, in another
     * object, waits on it.
     */
    private static final List<String> outcomes = new ArrayList<>();

    /** The game's activity: it starts the game center, listens, and hands results to ThirdFB. */
    public static class GameActivity extends Activity implements IElvaTorListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // init runs before the listener is added, so nothing reads GameCenterSDK's settings
            // before they are set from the manifest.
            super.onCreate(savedInstanceState);
            GameCenterSDK.getInstance().init(this);
            GameCenterSDK.getInstance().getElvaTorListeners().add(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // The Facebook login activity returns its result here, and ThirdFB needs it to finish
            // the login.
            ThirdFB.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        private void print(String outcome) {
            System.out.println("game center: " + outcome);
            outcomes.add(outcome);
        }

        @Override public void loginSuccess(String data, int source) { print("loginSuccess " + data); }
        @Override public void loginFailed(int code, String msg, int source) { print("loginFailed " + code + " " + msg); }
        @Override public void loginCancel(int source) { print("loginCancel"); }
        @Override public void bindSuccess(String data, int source) { print("bindSuccess " + data); }
        @Override public void bindFailed(int code, String msg, int source) { print("bindFailed " + code + " " + msg); }
        @Override public void cancelBind(int source) { print("cancelBind"); }
        @Override public void unBindSuccess(String data, int source) { print("unBindSuccess " + data); }
        @Override public void unBindFailed(int code, String msg, int source) { print("unBindFailed " + code + " " + msg); }
        @Override public void cancelUnBind(int source) { print("cancelUnBind"); }
        @Override public void verifySuccess(String data) { print("verifySuccess " + data); }
        @Override public void verifyFailed(int code, String msg) { print("verifyFailed " + code + " " + msg); }
        @Override public void verifyCancel() { print("verifyCancel"); }
        @Override public void loadFriendsSuccess(String data) { print("loadFriendsSuccess " + data); }
        @Override public void loadFriendsFailed(int code, String msg) { print("loadFriendsFailed " + code + " " + msg); }
    }

    @Test
    public void run() throws Exception {
        // The port matches the one GameCenterTestCase gives for the manifest's ServerUrl, so
        // GameCenterSDK's posts reach this server.
        GameAccountServer server = new GameAccountServer(18473);
        server.start();
        try {
            // Permission is granted before the activity is built, so the SDK's network calls are
            // allowed from the start.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

            System.out.println("Facebook login (type 3); the user logs in as fb-user-1");
            // Type 3 is a plain login, and source 0 is handed back unchanged in the callbacks.
            ThirdFB.getInstance().login(activity, 3, 0);
            FacebookUser.logsIn(activity, "fb-user-1", "fb-token-1");
            // The Graph request and the account server answer on other threads, so the main looper
            // is run until the first outcome arrives.
            FacebookUser.idleUntil(() -> !outcomes.isEmpty());

            SQLiteDB db = SQLiteDB.Companion.getInstance(activity);
            // Rows are saved out of clickRnk order so that the ordered read below shows the
            // sorting. Each data holds clickRnk times ten; clickRnk 3 saves {"x":30}, so every
            // printed row shows where it came from.
            for (long clickRnk : new long[]{3, 1, 5, 2, 4}) {
                db.saveEventScreenTouch(new DataReportBean("{\"x\":" + clickRnk * 10 + "}", "fb-user-1", 0),
                        clickRnk, "touch-config");
            }
            System.out.println("analytics rows in clickRnk order:");
            // The Kotlin function type returns Unit, so the Java lambda has to return
            // Unit.INSTANCE.
            db.processScreenEventData("touch-config", bean -> {
                System.out.println("  " + bean);
                return Unit.INSTANCE;
            });
            System.out.println("deleted " + db.deleteEventScreenTouch(2, 4, "touch-config") + " rows (clickRnk 2 to 4); left:");
            for (DataReportBean bean : db.queryAllScreenEventData("touch-config")) {
                System.out.println("  " + bean);
            }
        } finally {
            // Stopping the server in finally frees the port even when a step above throws.
            server.stop();
        }
    }
}
