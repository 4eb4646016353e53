/*
 * Answers Facebook's login activity on the user's behalf and runs the main looper until outcomes
 * arrive. logsIn, cancels and fails each take the next activity that was started for a result and
 * feed a result back through the activity's onActivityResult. Each of them must follow exactly one
 * ThirdFB.login. idleUntil is what lets answers posted from other threads reach the listeners in a
 * test.
 */
package com.elvator.gamecenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.elvator.gamecenter.thrid.ThirdFB;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;

/**
 * Test code: plays the user's part in the Facebook login activity that ThirdFB.login starts, and
 * hands the outcome to the activity's onActivityResult, as the system would.
 */
public final class FacebookUser {

    private FacebookUser() {
    }

    /**
     * The game's activity as far as the tests need it: its results go to ThirdFB.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this, the login activity's result would never reach ThirdFB.
            ThirdFB.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void logsIn(Activity activity, String userId, String token) {
        // It hands out the oldest started activity not yet taken, so two logins without an answer
        // in between would pair up wrongly.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginClient.Request request = request(started);
        // The token carries the application id of the request it answers, plus the public_profile
        // and email permissions.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), userId,
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        answer(activity, started, Activity.RESULT_OK, LoginClient.Result.Companion.createTokenResult(request, accessToken));
    }

    public static void cancels(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled login comes back with no intent at all.
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
    }

    public static void fails(Activity activity, String message) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The error comes back with RESULT_OK, as a result inside the intent; ThirdFBTest expects
        // its message in the failed callback.
        answer(activity, started, Activity.RESULT_OK,
                LoginClient.Result.Companion.createErrorResult(request(started), message, null));
    }

    /**
     * Runs the main looper until done holds: the Graph request and the account server answer on
     * other threads and post back to it.
     */
    public static void idleUntil(BooleanSupplier done) {
        // The deadline is ten seconds of wall-clock time, checked between passes of the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass runs every task posted so far; the sleep gives the network threads time to
            // post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the method returns without asserting.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Reaching the deadline with done still false fails the test.
        assertTrue("no outcome within 10 s", done.getAsBoolean());
    }

    private static LoginClient.Request request(ShadowActivity.IntentForResult started) {
        Bundle bundle = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
        // The class loader must be set before getParcelable can rebuild the SDK's Request class
        // from the bundle.
        bundle.setClassLoader(LoginClient.Request.class.getClassLoader());
        return bundle.getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    private static void answer(Activity activity, ShadowActivity.IntentForResult started, int resultCode,
                               LoginClient.Result result) {
        // The login activity's result has to sit under RESULT_KEY for the SDK to find it.
        shadowOf(activity).callOnActivityResult(started.requestCode, resultCode,
                new Intent().putExtra(LoginFragment.RESULT_KEY, result));
    }
}
