/*
 * Writes the SDK's logs to Android's log under one tag, at info, error or debug level.
 */
package unnamed

import android.util.Log

object LogUtil {
    private const val TAG = "TeltalorSdk"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    fun logError(msg: String) {
        Log.e(TAG, msg)
    }

    fun logDebug(msg: String, throwable: Throwable?) {
        Log.d(TAG, msg, throwable)
    }
}
