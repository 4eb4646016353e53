/*
 * Reads one entry of the application's manifest meta-data and hands it back as text, so settings
 * such as a server address or a boolean flag can be read the same way. Failures are logged and
 * come back as null.
 */
package com.elvator.gamecenter.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ElvaTorUtil {

    /**
     * The application's meta-data value as text, whatever its type; null when it is absent.
     */
    public static String readMetaDataFromApplication(Context context, String key) {
        try {
            // GET_META_DATA is required, because without it the returned ApplicationInfo carries
            // no metaData bundle.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all, and that case is
            // treated like a missing key.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            // String.valueOf turns a manifest boolean true into "true", which GameCenterSDK.init
            // then reads with parseBoolean.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package name is not expected to fail, but if it does, the
            // caller gets null just as for a missing key.
            Logger.d("readMetaDataFromApplication, e=" + e.getMessage());
            return null;
        }
    }
}
