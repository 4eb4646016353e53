package com.star.sdk.data.utils

import android.util.Log

/**
 *
 * @Description: SDK日志; with clearAll the whole message is logged, in pieces logcat keeps whole
 */
object WCommonUtil {
    private const val TAG = "StarSdkData"
    private const val PIECE = 3000

    fun wLogD(msg: String) {
        Log.d(TAG, msg)
    }

    fun wLogW(msg: String, clearAll: Boolean = false) {
        if (clearAll) msg.chunked(PIECE).forEach { Log.w(TAG, it) } else Log.w(TAG, msg)
    }

    fun wLogE(msg: String, clearAll: Boolean = false) {
        if (clearAll) msg.chunked(PIECE).forEach { Log.e(TAG, it) } else Log.e(TAG, msg)
    }
}
