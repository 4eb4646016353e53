/*
 * Sends debug messages to the platform log under one shared tag.
 */
package com.elvator.gamecenter.utils;

import android.util.Log;

public class Logger {

    private static final String TAG = "ElvaTor";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
