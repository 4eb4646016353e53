/*
 * Checks ThirdFB through the listener calls that GameCenterTestCase records, with its account
 * server started fresh for each test. Logins are answered by FacebookUser, and nextCall waits for
 * the callback that the login outcome or the server's answer produces. The sharing, purchase and
 * friend-message tests instead look at the intent the activity started, the SDK's log or an SDK
 * flag. A Facebook app is installed only for the photo test, and the versions the SDK cached for
 * it are cleared when that test ends.
 */
package com.elvator.gamecenter.thrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.ComponentName;

import com.elvator.gamecenter.FacebookUser;
import com.elvator.gamecenter.GameCenterSDK;
import com.elvator.gamecenter.GameCenterTestCase;
import com.elvator.gamecenter.domain.ErrorCode;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

public class ThirdFBTest extends GameCenterTestCase {

    /**
     * Each login must be answered before the next starts, because FacebookUser takes the oldest
     * started activity. The first login, as "friend", gets uid u1 and the second, as user1, gets
     * u2. The bind, verify and unbind that follow expect u2 because GameCenterSDK sends the uid
     * kept from the last successful login.
     */
    @Test
    public void eachLoginTypeEndsInTheAccountServersAnswer() {
        login(3, "friend", "tokF");
        assertEquals(List.of("loginSuccess", account("u1", "friend"), 3), nextCall());
        login(3, "user1", "tok1");
        assertEquals(List.of("loginSuccess", account("u2", "user1"), 3), nextCall());
        login(1, "user2", "tok2");
        assertEquals(List.of("bindSuccess", account("u2", "user2"), 1), nextCall());
        login(4, "user2", "tok2");
        assertEquals(List.of("verifySuccess", account("u2", "user2")), nextCall());
        login(2, "user2", "tok2");
        assertEquals(List.of("unBindSuccess", account("u2", "user2"), 2), nextCall());
        // Type 10 expects a list holding the account of "friend", the user who logged in first.
        login(10, "user1", "tok1");
        assertEquals(List.of("loadFriendsSuccess", "[" + account("u1", "friend") + "]"), nextCall());
        // Type 5 replays the stored token of the last login, without Play Games or the dialog.
        ThirdFB.getInstance().login(activity, 5, 5);
        assertEquals(List.of("loginSuccess", account("u2", "user1"), 5), nextCall());
        // Type 5 leaves no login activity behind for a later FacebookUser call to pick up.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void loginWithoutAppIdReportsParamsNotFound() throws Exception {
        // Clearing the singleton makes getInstance build a new ThirdFB, so the init below runs
        // again without the application id.
        Field instance = ThirdFB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        setMetaData("com.facebook.sdk.ApplicationId", null);
        GameCenterSDK.getInstance().init(activity);
        // Only types 1, 2, 3 and 7 are expected to report; types 4, 5 and 10 produce no listener
        // call at all.
        for (int type : new int[]{1, 2, 3, 4, 5, 7, 10}) {
            ThirdFB.getInstance().login(activity, type, type);
        }
        int code = ErrorCode.Server.PARAMS_NOT_FOUND.code;
        assertEquals(List.of(List.of("bindFailed", code, "params is not found", 1),
                List.of("unBindFailed", code, "params is not found", 2),
                List.of("loginFailed", code, "params is not found", 3),
                List.of("loginFailed", code, "params is not found", 7)), calls);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledAndFailedLoginsReachEachTypesCallback() {
        int code = ErrorCode.Server.THIRD_AUTH_ERROR.code;
        // Each row pairs a type with its cancel callback and its failed callback; type 7 reports
        // through the same login callbacks as type 3.
        for (Object[] row : new Object[][]{{1, "cancelBind", "bindFailed"}, {2, "cancelUnBind", "unBindFailed"},
                {3, "loginCancel", "loginFailed"}, {7, "loginCancel", "loginFailed"}}) {
            int type = (int) row[0];
            ThirdFB.getInstance().login(activity, type, type);
            FacebookUser.cancels(activity);
            assertEquals(List.of(row[1], type), nextCall());
            ThirdFB.getInstance().login(activity, type, type);
            FacebookUser.fails(activity, "denied");
            // A failed Facebook login is expected to carry the Facebook message unchanged, with
            // THIRD_AUTH_ERROR as its code.
            assertEquals(List.of(row[2], code, "denied", type), nextCall());
        }
        ThirdFB.getInstance().login(activity, 4, 4);
        FacebookUser.cancels(activity);
        assertEquals(List.of("verifyCancel"), nextCall());
        // Type 4's callbacks take no source, so it is checked outside the table.
        ThirdFB.getInstance().login(activity, 4, 4);
        FacebookUser.fails(activity, "denied");
        assertEquals(List.of("verifyFailed", code, "denied"), nextCall());
    }

    @Test
    public void refusedAndUnreachableServerReachTheFailedCallback() {
        login(3, "user1", "tok1");
        assertEquals("loginSuccess", nextCall().get(0));
        login(2, "stranger", "tokS");
        // The refusal comes from the server's own code and msg, passed through unchanged by
        // GameCenterSDK.post.
        assertEquals(List.of("unBindFailed", ErrorCode.Server.ACCOUNT_NOT_BOUND.code, "not bound to this account", 2),
                nextCall());
        // With the server stopped, the connection throws, and post reports NETWORK_ERROR with the
        // exception's message. That message varies, so only the name and code are compared.
        server.stop();
        login(3, "user1", "tok1");
        assertEquals(List.of("loginFailed", ErrorCode.Server.NETWORK_ERROR.code), nextCall().subList(0, 2));
    }

    @Test
    public void shareLinkOpensTheShareDialogWithTheLink() {
        ThirdFB.getInstance().share(activity, "https://example.com/game");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is compared as a fixed number that the share dialog is expected to use.
        assertEquals(64207, started.requestCode);
        assertTrue(started.intent.getExtras().toString().contains("https://example.com/game"));
    }

    @Test
    public void sharePhotoHandsThePhotoToTheFacebookApp() throws Exception {
        // Without an installed Facebook app, a photo share has nowhere to go, so the app's
        // provider and platform activity are registered first.
        installFacebookApp();
        try {
            File photo = new File(activity.getCacheDir(), "photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ThirdFB.getInstance().sharePhoto(activity, photo.getPath());
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY, started.intent.getAction());
            assertEquals("com.facebook.katana", started.intent.getPackage());
            String extras = started.intent.getExtras().toString();
            // The photo is expected to reach the app as a content URI of the SDK's content
            // provider, not as a file path.
            assertTrue(extras, extras.contains("content://com.facebook.app.FacebookContentProvider1234567890/"));
        } finally {
            // The SDK keeps the versions it read from FacebookAppProvider on each of its app-info
            // objects. Setting them back to null stops later tests in the same process from seeing
            // an app that no longer exists.
            Field appInfos = NativeProtocol.class.getDeclaredField("facebookAppInfoList");
            appInfos.setAccessible(true);
            Field versions = NativeProtocol.NativeAppInfo.class.getDeclaredField("availableVersions");
            versions.setAccessible(true);
            for (Object appInfo : (List<?>) appInfos.get(null)) {
                versions.set(appInfo, null);
            }
        }
    }

    @Test
    public void purchaseLogsThePurchaseEventAndAutoLoggingTurnsOff() {
        // Debug mode plus the APP_EVENTS behavior make the SDK write each logged event to its log
        // tag, which ShadowLog captures here.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ThirdFB.getInstance().purchase("USD", "gem_100", 0.99, "100 gems", "1700000000000");
        String logged = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                .map(log -> log.msg).collect(Collectors.joining("\n"));
        // Every argument passed to purchase, and the transaction-date parameter name, must appear
        // somewhere in the logged event.
        for (String part : new String[]{"fb_mobile_purchase", "USD", "gem_100", "0.99", "100 gems", "fb_transaction_date"}) {
            assertTrue(logged, logged.contains(part));
        }
        ThirdFB.getInstance().setAutoLogAppEventsEnabled(false);
        assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
    }

    @Test
    public void shareContentToFriendOpensTheSendDialogUrl() {
        // An empty friend id and a null content are both expected to open nothing, which the null
        // check below confirms.
        ThirdFB.getInstance().shareContentToFriend(activity, "", new ThirdFB.ShareContent("t", "m", "l"));
        ThirdFB.getInstance().shareContentToFriend(activity, "friend1", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ThirdFB.getInstance().shareContentToFriend(activity, "friend1", new ThirdFB.ShareContent("Come play",
                "A gift for you", "https://example.com/game", "https://example.com/gift.png"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertNull(opened.getPackage());
        // With the four-argument ShareContent, the title becomes name and the message becomes
        // description. Every value is percent-encoded, with spaces as %20 rather than plus signs;
        // "A gift for you" becomes "A%20gift%20for%20you".
        assertEquals("https://www.facebook.com/dialog/send?app_id=1234567890"
                + "&redirect_uri=https%3A%2F%2Fwww.facebook.com%2F&to=friend1&link=https%3A%2F%2Fexample.com%2Fgame"
                + "&description=A%20gift%20for%20you&name=Come%20play&picture=https%3A%2F%2Fexample.com%2Fgift.png",
                opened.getDataString());
    }

    /**
     * Stands in for the Facebook app on the device (the device's part, test code only): its
     * protocol versions provider and its platform activity.
     */
    private void installFacebookApp() {
        // The Facebook SDK's signature check accepts an app with no real signature when the build
        // brand starts with "generic" and the host app is debuggable.
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = "com.facebook.katana";
        provider.name = FacebookAppProvider.class.getName();
        provider.authority = "com.facebook.katana.provider.PlatformProvider";
        // The provider answers the SDK's version query, and the platform activity with its intent
        // filter is what the photo intent resolves to.
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.setupContentProvider(FacebookAppProvider.class, provider.authority);
        ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        IntentFilter filter = new IntentFilter(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(platform);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(platform, filter);
    }

    /** The Facebook app's protocol versions, as its provider answers them. */
    public static class FacebookAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row in a single "version" column makes the SDK see exactly one supported
            // protocol version.
            MatrixCursor cursor = new MatrixCursor(new String[]{"version"});
            cursor.addRow(new Object[]{NativeProtocol.PROTOCOL_VERSION_20140204});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used; the other provider operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
